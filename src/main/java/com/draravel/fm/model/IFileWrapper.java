/*
 * Defines the contract every storage backend fulfils, so the rest of the program can browse, copy
 * and stream files without knowing where they live. Wrappers hand out local copies through
 * CallBack and report copy progress through ProgressListener.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import com.draravel.fm.core.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder anywhere the program can reach: local, root shell, archive entry or network.
 * getContent() gives the object behind the wrapper; a java.io.File means the file is local.
 */
public interface IFileWrapper {

	/**
	 * Told where a wrapper's local copy lies once toLocalFile has made it.
	 */
	public static abstract class CallBack {
		private Context context;

		public CallBack(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}

		/**
		 * Receives a URI to read the content from and a local file; a streaming network wrapper
		 * passes only the URI, with a null file.
		 */
		public abstract void callBack(Uri uri, File file);

		/**
		 * Called instead of callBack when the copy was cancelled or failed.
		 */
		public void onCanceled() {
		}
	}

	boolean canRead();

	boolean canWrite();

	boolean createNewFile();

	boolean delete();

	boolean exists();

	String getName();

	boolean isDirectory();

	boolean isHidden();

	long lastModified();

	void setLastModified(long lastModified);

	long length();

	/**
	 * Network wrappers ask the server again on every call.
	 */
	IFileWrapper[] listFiles();

	boolean mkdir();

	boolean mkdirs();

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	String getPath();

	Object getContent();

	IFileWrapper getParentFile();

	/**
	 * The result goes to callBack instead of being returned, because a network wrapper may first
	 * have to download.
	 */
	void toLocalFile(Context context, CallBack callBack);

	boolean renameTo(IFileWrapper dest);

	/**
	 * @return the number of children, or -1 when unknown
	 */
	int getChildrenSize();

	boolean hasParent();

	/**
	 * @return true when listing this folder is slow enough to be done off the UI thread
	 */
	boolean asyncLoad();

	/**
	 * @return true when a child of that name is in the folder's last listing
	 */
	boolean checkExist(Context context, String name);

	/**
	 * Can give a wrapper for a child that does not exist yet, which create, mkdir or save calls
	 * can then make.
	 */
	IFileWrapper getFile(Context context, String name);

	String getPermission();

	/**
	 * @return false when a copy to this wrapper cannot be checked by its length
	 */
	boolean validateIntegrity();

	/**
	 * Writes the stream into this file, reporting the bytes written to the listener every refreshInterval
	 * reads, and stopping when the listener is aborted.
	 */
	void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException;

	InputStream openThumbnailStream(boolean large) throws IOException;

	boolean supportCompress();
}
