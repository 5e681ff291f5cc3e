/*
 * Extracts a ZIP or RAR archive into a target folder as a progress dialog task. initTaskInfo opens
 * the archive once, choosing the format by a .zip suffix, and wraps it behind CompressFile and
 * EntryWrapper so one loop serves both formats. That first pass totals the file count and size,
 * and execute walks the entries again to write them. When the archive needs a password, the worker
 * thread waits on the shared lock while the UI thread shows a PasswordDialog, and opening is
 * retried with the typed password. Each entry path is checked to stay inside the target folder.
 */
package com.draravel.fm.dialog;

import android.os.Message;
import android.util.Log;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.model.CompressFileWrapper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.RarFileWrapper;
import com.draravel.fm.model.ZipFileWrapper;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.unzip.UnzipEngine;
import net.lingala.zip4j.util.Zip4jUtil;

public class ExtractDialog extends AbstractProgressDialog {

	/**
	 * Handler message code that asks the UI thread to show the password dialog.
	 */
	private static final int MSG_PASSWORD = 21;

	private File zipFile;
	private String path;

	/**
	 * Set in initTaskInfo and reused by execute; it stays null when the archive could not be
	 * opened.
	 */
	private CompressFile compressFile;

	/**
	 * The worker reads this after it wakes to get the typed password; it is null when the dialog
	 * could not be shown.
	 */
	private PasswordDialog passwordDialog;

	public ExtractDialog(FileManager fileManager, String path, File zipFile) {
		super(fileManager);
		this.path = path;
		this.zipFile = zipFile;
	}

	/**
	 * Format-neutral view of one archive entry; getContent returns the library header that the
	 * matching CompressFile needs for extract.
	 */
	private interface EntryWrapper {
		String getName();

		long getSize();

		long lastModified();

		boolean isDirectory();

		Object getContent();
	}

	/**
	 * Iterator over an opened archive, plus extraction; resetIterator must be called before
	 * hasNext or next, and again for each new pass.
	 */
	private interface CompressFile {
		void resetIterator() throws IOException;

		boolean hasNext();

		EntryWrapper next();

		void extract(EntryWrapper entry, IFileWrapper to) throws IOException;
	}

	private class ZipEntryWrapper implements EntryWrapper {

		private net.lingala.zip4j.model.FileHeader entry;

		ZipEntryWrapper(net.lingala.zip4j.model.FileHeader entry) {
			this.entry = entry;
		}

		public String getName() {
			return entry.getFileName();
		}

		public long getSize() {
			return entry.getUncompressedSize();
		}

		public boolean isDirectory() {
			return entry.isDirectory();
		}

		public long lastModified() {
			// ZIP headers store a DOS-format date and time, which is converted here to Java epoch
			// milliseconds.
			return Zip4jUtil.dosToJavaTme(entry.getLastModFileTime());
		}

		@Override
		public net.lingala.zip4j.model.FileHeader getContent() {
			return entry;
		}

	}

	private class ZipWrapper implements CompressFile {

		ZipFile file;
		Iterator<?> entries;

		ZipWrapper(ZipFile file) {
			this.file = file;
		}

		public void resetIterator() throws IOException {
			try {
				entries = file.getFileHeaders().iterator();
			} catch (ZipException e) {
				// Wraps the library error as the IOException the interface declares, keeping it as
				// the cause.
				throw (IOException) new IOException("Error when read zip file headers for file: " + file.getFile().getPath()).initCause(e);
			}
		}

		public boolean hasNext() {
			return entries.hasNext();
		}

		public EntryWrapper next() {
			net.lingala.zip4j.model.FileHeader entry = (net.lingala.zip4j.model.FileHeader) entries.next();
			return new ZipEntryWrapper(entry);
		}

		@Override
		public void extract(final EntryWrapper entry, final IFileWrapper to) throws IOException {
			ZipModel zipModel = ZipFileWrapper.getZipModel(file);
			net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) entry.getContent();
			try {
				UnzipEngine unzipEngine = new UnzipEngine(zipModel, fileHeader);
				OutputStream fos = to.openOutputStream();

				BufferedOutputStream dest = new BufferedOutputStream(fos, Constants.BSIZE);
				// The callback reports each written chunk size, so progress moves within a large
				// entry and not only after it.
				ZipFileWrapper.unzipFile(unzipEngine, dest, new de.innosystec.unrar.CallBack() {

					@Override
					public void callBack(int size) {
						signalFileOnGoing(new FileAdapter(entry), size);
					}
				});
			} catch (ZipException e) {
				throw (IOException) new IOException("Error when extracting ZIP file " + entry.getName() + ": ").initCause(e);
			}

		}

	}

	private class RAREntryWrapper implements EntryWrapper {

		private FileHeader entry;

		RAREntryWrapper(FileHeader entry) {
			this.entry = entry;
		}

		public String getName() {
			return RarFileWrapper.getName(entry);
		}

		public long getSize() {
			return entry.getFullUnpackSize();
		}

		public long lastModified() {
			// Falls back to 0 when the header has no readable modification time.
			long time = 0;
			try {
				time = entry.getMTime().getTime();
			} catch (Throwable e) {
				// ignore
			}
			return time;
		}

		public boolean isDirectory() {
			return entry.isDirectory();
		}

		@Override
		public FileHeader getContent() {
			return entry;
		}

	}

	private class RARWrapper implements CompressFile {

		Archive file;
		Iterator<FileHeader> entries;

		RARWrapper(Archive file) {
			this.file = file;
		}

		public void resetIterator() {
			entries = file.getFileHeaders().iterator();
		}

		public boolean hasNext() {
			return entries.hasNext();
		}

		public EntryWrapper next() {
			FileHeader entry = entries.next();
			return new RAREntryWrapper(entry);
		}

		@Override
		public void extract(final EntryWrapper entry, IFileWrapper to) throws IOException {
			FileHeader header = (FileHeader) entry.getContent();
			OutputStream out = null;
			// Set only on OutOfMemoryError, so the finally block can request a collection after
			// the stream is closed.
			boolean releaseMemory = false;
			try {
				out = new BufferedOutputStream(to.openOutputStream());
				RarFileWrapper.extractFile(file, header, out, new de.innosystec.unrar.CallBack() {

					@Override
					public void callBack(int size) {
						signalFileOnGoing(new FileAdapter(entry), size);
					}
				});
			} catch (RarException e) {
				throw new IOException("Error when extracting RAR file " + entry.getName() + ": " + e.getMessage());
			} catch (java.lang.OutOfMemoryError e) {
				releaseMemory = true;
				throw new IOException("Error when extracting RAR file " + entry.getName() + ": OutOfMemory");
			} finally {
				if (out != null)
					out.close();
				if (releaseMemory)
					System.gc();
			}
		}

	}

	/**
	 * Describes an archive entry to the progress reporting. It has no backing file, and
	 * directories never reach it because execute handles them separately.
	 */
	public class FileAdapter extends FileWrapper {

		private EntryWrapper entry;

		public FileAdapter(EntryWrapper entry) {
			super(null);
			this.entry = entry;
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public String getName() {
			return entry.getName();
		}

		@Override
		public long length() {
			return entry.getSize();
		}
	}

	@Override
	protected int getTitleRes() {
		return R.string.extractFiles;
	}

	@Override
	protected FileHelper.TaskInfo initTaskInfo() {
		FileHelper.TaskInfo info = new FileHelper.TaskInfo();

		try {
			// Opening may block on a password prompt; a null password makes it look for a password
			// stored for this file first.
			compressFile = generateEncryptedArchive(zipFile, null, zipFile.getName().toLowerCase(Locale.US).endsWith(".zip"));
			if (compressFile != null)
				compressFile.resetIterator();

			// Totals only files, so directory entries add nothing to the count or length used for
			// progress.
			while (compressFile.hasNext()) {
				EntryWrapper entry = compressFile.next();
				if (!entry.isDirectory()) {
					info.length += entry.getSize();
					info.size++;
				}
			}
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when parsing zip file: " + zipFile.getName(), e);
		}

		return info;
	}

	@Override
	protected void handleSpecialMessage(Message msg) {
		if (msg.what == MSG_PASSWORD) {
			try {
				passwordDialog = new PasswordDialog(getContext(), new FileWrapper(zipFile), lock);
				passwordDialog.show();
			} catch (Throwable e) {
				// With no dialog to answer, the waiting worker goes on without a password
				passwordDialog = null;
				synchronized (lock) {
					lock.notify();
				}
			}
		}
	}

	@Override
	protected void execute() {
		Throwable exception = null;
		try {
			if (compressFile == null) {
				signalToast(fileManager.getString(R.string.operation_failed));
			} else {
				// Starts a second pass, because initTaskInfo already ran the iterator to its end.
				compressFile.resetIterator();

				IFileWrapper root = FileHelper.toFile(getContext(), path);
				if (!root.exists())
					root.mkdirs();

				// With an empty path, entries resolve relative to it directly; otherwise a slash
				// joins them. For example, path /sdcard/out and entry a/b.txt give
				// /sdcard/out/a/b.txt.
				String parent = path.length() == 0 ? "" : (path + "/");

				while (compressFile.hasNext() && !isAbort()) {
					EntryWrapper entry = compressFile.next();
					String entryPath = resolveEntryPath(parent, entry.getName());
					if (entry.isDirectory()) {
						FileHelper.toFile(getContext(), entryPath).mkdirs();
						continue;
					}

					final FileAdapter adapter = new FileAdapter(entry);
					signalFileStart(adapter);

					IFileWrapper to = FileHelper.toFile(getContext(), entryPath);
					// Asks only when no "for all" choice has been made; the answer sets state,
					// which the next test reads.
					if (to.exists() && state != STAT_SKIP_ALL && state != STAT_OVERRIDE_ALL) {
						signalFileExists(adapter);
					}

					// Writes when the target is absent or the choice is to override; with skip or
					// skip-all, an existing file is left as it is.
					if (!to.exists() || state == STAT_OVERRIDE || state == STAT_OVERRIDE_ALL) {
						if (!to.isDirectory()) {
							IFileWrapper parentFile = to.getParentFile();
							if (parentFile != null && !parentFile.exists())
								parentFile.mkdirs();

							if (!to.exists())
								to.createNewFile();
						}

						compressFile.extract(entry, to);

						// Keeps the archive's timestamp instead of the extraction time.
						to.setLastModified(entry.lastModified());

						// A file cut short by abort is removed rather than left partial.
						if (isAbort()) {
							to.delete();
						}
					}

					// Only plain java.io.File targets are announced to the media scanner; this
					// also runs for skipped files that already exist.
					if (to.getContent() instanceof File && to.exists()) {
						FileHelper.sendMediaScanBroadcast((File) to.getContent(), fileManager);
					}

					// Also called for skipped files, so the processed total still reaches the one
					// computed in initTaskInfo.
					signalFileFinish(entry.getSize());
				}
			}
		} catch (Throwable e) {
			exception = e;
		}

		// An opened RAR archive keeps its file open until closed
		if (compressFile instanceof RARWrapper) {
			try {
				((RARWrapper) compressFile).file.close();
			} catch (IOException e) {
			}
		}

		// Any failure, including an entry rejected by resolveEntryPath, ends the whole extraction
		// and shows a single failure toast.
		if (exception != null) {
			Log.e("com.draravel.fm", "Error during extracting file: " + zipFile.getName(), exception);
			signalToast(fileManager.getString(R.string.operation_failed));
		}
	}

	/**
	 * Rejects names that would land outside the target folder by counting path depth: .. steps up,
	 * and empty or . segments are ignored. For example, a/./b/../c goes 1, 2, 1, 2 and is
	 * accepted, while a/../../b goes 1, 0, -1 and throws. A leading slash is refused only with an
	 * empty parent; with a parent it becomes a doubled separator under that parent.
	 */
	private static String resolveEntryPath(String parent, String name) throws IOException {
		if (parent.length() == 0 && name.startsWith("/"))
			throw new IOException("Entry is outside of the target folder: " + name);
		int depth = 0;
		for (String segment : name.split("/")) {
			if (segment.equals("..")) {
				if (--depth < 0)
					throw new IOException("Entry is outside of the target folder: " + name);
			} else if (segment.length() > 0 && !segment.equals(".")) {
				depth++;
			}
		}
		return parent + name;
	}

	/**
	 * Tries the password and returns a wrapper when the archive opens. On WRONG_PASSWORD it blocks
	 * for the user's input and calls itself with the new password, so each wrong entry prompts
	 * again. A cancelled or missing answer aborts and dismisses the dialog, and any other status
	 * returns null.
	 */
	private CompressFile generateEncryptedArchive(File file, String password, boolean isZip) {
		// Ends the retry chain once the task has been aborted.
		if (isAbort())
			return null;

		if (password == null) {
			password = CompressFileWrapper.getPasswordFromFile(file);
		}

		CompressFileWrapper.Status status;
		if (isZip) {
			CompressFileWrapper.CompressStatus<ZipFile> result = ZipFileWrapper.testPassword(file, password);
			if (result.status == CompressFileWrapper.Status.OK) {
				return new ZipWrapper(result.content);
			}
			status = result.status;
		} else {
			CompressFileWrapper.CompressStatus<Archive> result = RarFileWrapper.testPassword(file, password);
			if (result.status == CompressFileWrapper.Status.OK) {
				return new RARWrapper(result.content);
			}
			status = result.status;
		}

		if (status == CompressFileWrapper.Status.WRONG_PASSWORD) {
			signalPassword();
			if (passwordDialog != null && passwordDialog.getPassword() != null) {
				return (generateEncryptedArchive(file, passwordDialog.getPassword(), isZip));
			} else {
				abort();
				dismiss();
			}
		}

		return null;
	}

	/**
	 * Blocks the worker thread until lock is notified; the password dialog is built with that
	 * same lock. The message is sent holding it, so a notify cannot come before the wait.
	 */
	private void signalPassword() {
		Message msg = new Message();
		msg.what = MSG_PASSWORD;
		synchronized (lock) {
			handler.sendMessage(msg);
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
		}
	}
}
