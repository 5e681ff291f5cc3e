/*
 * Runs the paste as a progress job. initTaskInfo sums the count and size of all sources for the
 * progress bar, then execute pastes each source into the folder that was current when the dialog
 * was made. paste recurses through folders; for a cut within one store it tries a rename first,
 * and otherwise copies file by file, deleting each source of a cut once it is copied. Progress
 * flows from the copy routines through onProgress to the current file. An abort stops the loop and
 * deletes a partly written file. Clipboard contents and mode are copied at construction, and a
 * finished cut empties the clipboard.
 */
package com.draravel.fm.dialog;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.NetworkFileWrapper;
import com.draravel.fm.model.ShellWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies or moves the clipboard's files into the current folder. A move within one file system or
 * server is a rename; otherwise the file is copied and its source deleted.
 */
public class PasteDialog extends AbstractProgressDialog implements ProgressListener {

	/**
	 * Passed by PasteAction when the user chose to override the one file of that name.
	 */
	public static final int OVERRIDE_EXISTING = 10;

	private List<IFileWrapper> sources = new ArrayList<IFileWrapper>();
	private boolean cut;
	private IFileWrapper folder;
	/**
	 * When set, it replaces the name of each top-level source; children inside a folder keep their
	 * own names.
	 */
	private String newName;

	/**
	 * The file that progress deltas count against; copy sets it before any bytes move.
	 */
	private IFileWrapper current;
	private OnAbortListener onAbortListener;

	public PasteDialog(FileManager fileManager) {
		super(fileManager);
		sources.addAll(Clipboard.getInstance().getContents());
		cut = Clipboard.getInstance().getMode() == Clipboard.CUT;
		folder = fileManager.getCurrentFolder();
	}

	/**
	 * @param newName the name the one file of the clipboard gets
	 */
	public PasteDialog(FileManager fileManager, String newName) {
		this(fileManager);
		this.newName = newName;
	}

	public PasteDialog(FileManager fileManager, int state) {
		this(fileManager);
		// OVERRIDE_EXISTING becomes the override-all state, so the existing target is overwritten
		// without a prompt; any other value is taken as the state unchanged.
		this.state = state == OVERRIDE_EXISTING ? STAT_OVERRIDE_ALL : state;
	}

	@Override
	protected int getTitleRes() {
		return R.string.paste;
	}

	@Override
	protected FileHelper.TaskInfo initTaskInfo() {
		FileHelper.TaskInfo info = new FileHelper.TaskInfo();
		for (IFileWrapper source : sources) {
			FileHelper.getTaskInfo(source, info, this);
		}
		return info;
	}

	@Override
	protected void execute() {
		try {
			for (IFileWrapper source : sources) {
				// Checked between sources, so an abort takes effect after the current source.
				if (isAbort())
					break;
				paste(source, folder, newName == null ? source.getName() : newName);
			}
		} catch (Throwable e) {
			// Any error ends the whole paste and leaves the files done so far in place; it is
			// logged and shown as a toast.
			Log.e("com.draravel.fm", "Error when pasting into " + folder.getPath(), e);
			signalToast(fileManager.getString(R.string.operation_failed));
		}
	}

	/**
	 * @return true when the source is wholly copied or moved
	 */
	private boolean paste(IFileWrapper source, IFileWrapper parent, String name) throws IOException {
		IFileWrapper target = parent.getFile(fileManager, name);
		String sourcePath = source.getPath();
		// Nothing is pasted onto itself, and no folder into itself.
		if (target.getPath().equals(sourcePath) || target.getPath().startsWith(sourcePath + "/")) {
			// For example, pasting /a into /a/b gives the target /a/b/a, which starts with "/a/",
			// so it is refused.
			return false;
		}

		// The rename is tried only for a cut whose target is free and on the same store; if the
		// rename fails, the code falls through to copy and delete. A successful rename is reported
		// as one whole file of the source's length.
		boolean moved = cut && !target.exists() && sameStore(source, target) && source.renameTo(target);
		if (moved) {
			signalFileStart(source);
			signalFileFinish(source.length());
			return true;
		}

		if (source.isDirectory()) {
			// An existing folder is merged into rather than replaced.
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("Can not create folder " + target.getPath());
			}
			boolean done = true;
			IFileWrapper[] children = source.listFiles();
			if (children != null) {
				for (IFileWrapper child : children) {
					if (isAbort())
						return false;
					// &= keeps going after a failed child, but the result is then false, so a cut
					// does not delete a folder whose contents were not all moved.
					done &= paste(child, target, child.getName());
				}
			}
			// A cut deletes the source folder only after every child succeeded.
			return done && (!cut || source.delete());
		}

		signalFileStart(source);
		// signalFileExists is reached only when no "all" state was chosen; state is read again on
		// the next check, so whatever it leaves there decides whether this file is copied.
		if (target.exists() && state != STAT_OVERRIDE_ALL && state != STAT_SKIP_ALL) {
			signalFileExists(source);
		}
		boolean done = false;
		// Copied when the target is free or an override state is set; a skip leaves done false, so
		// a cut keeps its source.
		if (!target.exists() || state == STAT_OVERRIDE || state == STAT_OVERRIDE_ALL) {
			copy(source, target);
			done = !isAbort() && (!cut || source.delete());
		}
		// Reported for skipped files too, so progress still reaches the total summed in
		// initTaskInfo.
		signalFileFinish(source.length());
		return done;
	}

	private void copy(IFileWrapper source, IFileWrapper target) throws IOException {
		current = source;
		InputStream in = null;
		try {
			// A server copies within itself where it can.
			if (target instanceof NetworkFileWrapper) {
				((NetworkFileWrapper) target).copyFrom(source, Constants.NET_INTERVAL, this);
			} else {
				in = source.openInputStream();
				// Remote targets report progress at NET_INTERVAL, local ones at INTERVAL.
				target.saveFile(in, source.length(), PropertiesHelper.isRemoteFile(target) ? Constants.NET_INTERVAL : Constants.INTERVAL, this);
			}
		} catch (IOException e) {
			// A root folder that the program can not write to is written through the shell.
			if (!(target instanceof ShellWrapper) || !ShellHelper.INSTANCE.copyFileByShell(source, target))
				throw e;
		} finally {
			// Closed whatever happened; the network branch opens no stream here.
			if (in != null)
				in.close();
		}

		// An aborted copy leaves a partial target, which is deleted. Otherwise the source's
		// modification time is kept, and a local target is announced to the media scanner.
		if (isAbort()) {
			target.delete();
		} else {
			target.setLastModified(source.lastModified());
			if (target.getContent() instanceof File) {
				FileHelper.sendMediaScanBroadcast((File) target.getContent(), fileManager);
			}
		}
	}

	/**
	 * Same kind of wrapper on the same server; all local files count as one store.
	 */
	private static boolean sameStore(IFileWrapper a, IFileWrapper b) {
		// For example, two local paths parse with no scheme or authority and so match; two server
		// paths match only when their scheme and authority are the same.
		Uri first = Uri.parse(a.getPath());
		Uri second = Uri.parse(b.getPath());
		return a.getClass() == b.getClass() && TextUtils.equals(first.getScheme(), second.getScheme())
				&& TextUtils.equals(first.getAuthority(), second.getAuthority());
	}

	@Override
	protected void finish() {
		// Only a cut that ran to the end empties the clipboard; an aborted cut keeps it, so it can
		// be pasted again.
		if (cut && !isAbort()) {
			Clipboard.getInstance().clear();
		}
		super.finish();
	}

	@Override
	public void abort() {
		// The listener set through setOnAbortListener is told, so that it can stop its own work.
		super.abort();
		if (onAbortListener != null) {
			onAbortListener.onAbort();
		}
	}

	@Override
	public void onProgress(long delta) {
		// Deltas are counted against whichever file copy set last.
		signalFileOnGoing(current, delta);
	}

	@Override
	public boolean isAborted() {
		return isAbort();
	}

	@Override
	public void setOnAbortListener(OnAbortListener listener) {
		this.onAbortListener = listener;
	}
}
