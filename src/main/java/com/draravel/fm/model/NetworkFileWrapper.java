/*
 * Base for server-backed wrappers. Listing is routed to the subclass's doListFiles. Copying,
 * empty-file creation and recursive folder creation are built on saveFile and mkdir. When a local
 * copy is needed, this class chooses between streaming and downloading. Subclasses override
 * fastCopyFile, supportStreaming and getStreamingUri to change those choices.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import com.draravel.fm.core.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A file on a server. Subclasses list a folder in doListFiles(); opening a file downloads it into
 * the cache folder unless the wrapper gives a URI to stream it from.
 */
public abstract class NetworkFileWrapper extends BaseFileWrapper {

	protected abstract IFileWrapper[] doListFiles();

	@Override
	public IFileWrapper[] listFiles() {
		// No caching happens here; each call asks the server again.
		return doListFiles();
	}

	/**
	 * @return the child of that name in the last listing, or null when there is none or no listing yet
	 */
	protected static IFileWrapper findChild(List<IFileWrapper> children, String name) {
		if (children != null) {
			for (IFileWrapper file : children) {
				// Exact, case-sensitive match on the name; the first match wins.
				if (name.equals(file.getName())) {
					return file;
				}
			}
		}
		return null;
	}

	protected boolean supportStreaming() {
		return true;
	}

	/**
	 * @return a URI a viewer can read the file from directly, or null when it has to be downloaded
	 */
	protected Uri getStreamingUri(Context context) {
		return null;
	}

	/**
	 * Copies source into this file on the server itself.
	 *
	 * @return false when this server cannot, so the content has to be sent
	 */
	protected boolean fastCopyFile(IFileWrapper source) throws IOException {
		return false;
	}

	/**
	 * Copies source into this file: on the server when fastCopyFile can, else by sending its content
	 * through saveFile. The listener is told the whole length at once after a server copy.
	 */
	public void copyFrom(IFileWrapper source, int refreshInterval, ProgressListener listener) throws IOException {
		if (fastCopyFile(source)) {
			// After a server copy, the length is read from source again; nothing is reported for
			// an empty source.
			if (listener != null && source.length() > 0) {
				listener.onProgress(source.length());
			}
			return;
		}

		// This method opens the source stream and closes it even when saveFile fails.
		InputStream in = source.openInputStream();
		try {
			saveFile(in, source.length(), refreshInterval, listener);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes an empty file through saveFile; false when saveFile throws, as when the parent id is
	 * unknown.
	 */
	@Override
	public boolean createNewFile() {
		try {
			// A zero-length stream with a refresh interval of 1 and no listener.
			saveFile(new ByteArrayInputStream(new byte[0]), 0, 1, null);
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Makes the missing parents first, then this folder; wrappers that address by id override it.
	 */
	@Override
	public boolean mkdirs() {
		IFileWrapper parent = getParentFile();
		// Recurses upward until a parent exists or there is none, then creates the folders on the
		// way back down.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return mkdir();
	}

	@Override
	public boolean asyncLoad() {
		return true;
	}

	@Override
	public boolean supportCompress() {
		return false;
	}

	/**
	 * Gives the streaming URI when there is one (with no local file), else downloads the file into the
	 * cache folder.
	 */
	@Override
	public void toLocalFile(Context context, CallBack callBack) {
		Uri uri = supportStreaming() ? getStreamingUri(context) : null;
		if (uri != null) {
			callBack.callBack(uri, null);
		} else {
			copyToCacheFolder(context, callBack);
		}
	}
}
