package com.draravel.fm.dialog;

import android.util.Log;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.model.IFileWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Writes the files, and the folders with all they hold, into a new zip archive. An aborted or
 * failed archive is deleted.
 */
public class ZipDialog extends AbstractProgressDialog {

	private List<IFileWrapper> files = new ArrayList<IFileWrapper>();
	private IFileWrapper zip;

	public ZipDialog(FileManager fileManager, Collection<IFileWrapper> files, IFileWrapper zip) {
		super(fileManager);
		// A copy, since the selection is cleared when the selection mode ends.
		this.files.addAll(files);
		this.zip = zip;
	}

	public ZipDialog(FileManager fileManager, IFileWrapper file, IFileWrapper zip) {
		// Zips a single item by wrapping it in a one-element list.
		this(fileManager, Collections.singletonList(file), zip);
	}

	@Override
	protected int getTitleRes() {
		return R.string.zipFiles;
	}

	@Override
	protected FileHelper.TaskInfo initTaskInfo() {
		FileHelper.TaskInfo info = new FileHelper.TaskInfo();
		for (IFileWrapper file : files) {
			// Each top-level item adds its counts into the same info object.
			FileHelper.getTaskInfo(file, info, this);
		}
		return info;
	}

	@Override
	protected void execute() {
		boolean failed = false;
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(zip.openOutputStream()));
			for (IFileWrapper file : files) {
				// Top-level items start at the archive root, with an empty prefix.
				add(out, file, "");
			}
			out.finish();
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when zipping to " + zip.getPath(), e);
			signalToast(fileManager.getString(R.string.operation_failed));
			failed = true;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				failed = true;
			}
		}

		if (failed || isAbort()) {
			zip.delete();
		} else if (zip.getContent() instanceof File) {
			FileHelper.sendMediaScanBroadcast((File) zip.getContent(), fileManager);
		}
	}

	private void add(ZipOutputStream out, IFileWrapper file, String parent) throws IOException, ZipException {
		if (isAbort())
			return;

		String name = parent + file.getName();
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		// The entry data comes from streams handed to write rather than from files that zip4j
		// opens itself, which is why putNextEntry gets null.
		parameters.setSourceExternalStream(true);

		if (file.isDirectory()) {
			// The folder's own entry keeps it when it is empty.
			parameters.setFileNameInZip(name + "/");
			out.putNextEntry(null, parameters);
			out.closeEntry();
			IFileWrapper[] children = file.listFiles();
			// A folder that cannot be listed is stored as an empty folder entry.
			if (children != null) {
				for (IFileWrapper child : children) {
					// Names nest by prefix: a folder docs holding a.txt gives the entries docs/
					// and docs/a.txt.
					add(out, child, name + "/");
				}
			}
			return;
		}

		signalFileStart(file);
		parameters.setFileNameInZip(name);
		out.putNextEntry(null, parameters);
		InputStream in = file.openInputStream();
		try {
			byte[] buffer = new byte[Constants.BSIZE];
			int count;
			// An abort stops the copy partway through a file; the entry is still closed, and
			// execute then deletes the archive.
			while ((count = in.read(buffer)) != -1 && !isAbort()) {
				out.write(buffer, 0, count);
				signalFileOnGoing(file, count);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
		// Reports the file's full length, even when the loop stopped early.
		signalFileFinish(file.length());
	}
}
