/*
 * Gives the wrapper types defaults that treat a file as local: a child is found by appending '/'
 * and its name to this path, only folders can be compressed, and there is no permission string,
 * thumbnail or known child count. saveFile copies a stream through openOutputStream and reports
 * progress in batches. copyToCacheFolder makes a local copy in the background and hands it to a
 * callback.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.ProgressTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defaults shared by the wrappers: a local folder can hold a zip, has no permission string and
 * gets its content through openOutputStream().
 */
public abstract class BaseFileWrapper implements IFileWrapper {

	public BaseFileWrapper() {
	}

	@Override
	public boolean checkExist(Context context, String name) {
		return getFile(context, name).exists();
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		// For example, a folder at /sdcard asked for b.txt asks FileHelper for /sdcard/b.txt.
		return FileHelper.toFile(context, getPath() + "/" + name);
	}

	@Override
	public String getPermission() {
		return null;
	}

	@Override
	public boolean validateIntegrity() {
		return true;
	}

	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {
		return null;
	}

	@Override
	public boolean supportCompress() {
		return isDirectory();
	}

	@Override
	public int getChildrenSize() {
		// -1 stands for an unknown count.
		return -1;
	}

	@Override
	public void setLastModified(long lastModified) {
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener)
			throws IOException {
		if (in == null) {
			throw new IOException("Error when save file to " + getName() + ", input stream is null!");
		}

		OutputStream out = openOutputStream();
		try {
			int count;
			int chunks = 0;
			long sizeWritten = 0;
			byte[] buffer = new byte[Constants.BSIZE];
			while ((count = in.read(buffer)) != -1) {
				// An abort stops the reading, but what was written so far is still flushed and
				// kept.
				if (listener != null && listener.isAborted()) {
					break;
				}

				out.write(buffer, 0, count);
				chunks++;
				sizeWritten += count;

				// onProgress receives the bytes written since the last report, not a running
				// total. With refreshInterval 4 and ten full reads of BSIZE bytes, it gets 4 x
				// BSIZE twice, then 2 x BSIZE after the loop. A refreshInterval of 0 or less never
				// matches, since chunks is at least 1 here, so only the single final report is
				// made.
				if (chunks == refreshInterval) {
					chunks = 0;
					if (listener != null) {
						listener.onProgress(sizeWritten);
					}
					sizeWritten = 0;
				}
			}

			if (sizeWritten != 0 && listener != null) {
				listener.onProgress(sizeWritten);
			}
			out.flush();
		} finally {
			// Closing in finally releases the output even when a read or a write throws.
			out.close();
		}
	}

	/**
	 * Copies this file into the cache folder off the UI thread behind a cancelable spinner, then
	 * tells callBack where the copy lies; a cancelled or failed copy calls onCanceled() instead.
	 */
	protected void copyToCacheFolder(Context context, final CallBack callBack) {
		new ProgressTask<Void, File>(context, true) {
			@Override
			protected File doInBackground(Void... params) {
				File folder = FileHelper.getCacheFolder();
				folder.mkdirs();
				// Named after this file, so a later copy of another file with the same name
				// replaces it.
				File local = new File(folder, getName());
				try {
					InputStream in = openInputStream();
					OutputStream out = new FileOutputStream(local);
					try {
						byte[] buffer = new byte[Constants.BSIZE];
						int len;
						while ((len = in.read(buffer)) != -1 && !isCancelled()) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
						in.close();
					}
					// A copy cut short by cancellation is not handed out; it falls through and is
					// deleted.
					if (!isCancelled()) {
						return local;
					}
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when copy to local file: " + getPath(), e);
				}
				// Reached on cancellation or on an IOException; the partial file is removed, and
				// null tells doPostExecute that the copy failed.
				local.delete();
				return null;
			}

			@Override
			protected void doPostExecute(File local) {
				if (local != null) {
					callBack.callBack(Uri.fromFile(local), local);
				} else {
					callBack.onCanceled();
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				callBack.onCanceled();
			}
		}.execute();
	}
}
