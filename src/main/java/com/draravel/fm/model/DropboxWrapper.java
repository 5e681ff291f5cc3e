/*
 * Each wrapper holds an access key pair and a path, and every operation builds a fresh
 * authenticated API object from that pair through DropboxHelper. Lookups fill entry only when it
 * is null, while exists() always refreshes it, and mkdir, renameTo and saveFile replace it with
 * the entry the server returns. Listing a folder creates children that already carry their own
 * entries, so querying them needs no further request, and getFile reuses those listed children by
 * name. The root "/" is answered without any request.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.DropboxHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Dropbox file or folder, addressed by its path from the Dropbox root. Its metadata is fetched
 * lazily and cached.
 */
public class DropboxWrapper extends NetworkFileWrapper {

	private String accessKey;
	private String accessSecret;
	private String path;
	/**
	 * Server metadata for this path; null until fetched, or when the last fetch failed.
	 */
	private Entry entry;
	/**
	 * Result of the last listing; null until doListFiles runs, which getFile, checkExist and
	 * getChildrenSize depend on.
	 */
	private List<IFileWrapper> children;

	public DropboxWrapper(String accessKey, String accessSecret, String path) {
		this.accessKey = accessKey;
		this.accessSecret = accessSecret;
		// A null or empty path means the root, so the "" that getParentFile computes for a
		// top-level item also becomes "/".
		this.path = (path == null || path.length() == 0) ? "/" : path;
	}

	private DropboxWrapper(DropboxWrapper folder, String name, Entry entry) {
		// Joins folder path and name with exactly one '/', so "/" and "a" give "/a", and "/a" and
		// "b" give "/a/b"; the child starts with the entry from its parent's listing.
		this(folder.accessKey, folder.accessSecret, folder.path + (folder.path.endsWith("/") ? "" : "/") + name);
		this.entry = entry;
	}

	private DropboxAPI<AndroidAuthSession> getAPI() {
		return DropboxHelper.newAPIWithAuth(accessKey, accessSecret);
	}

	/**
	 * Returns false, keeping no entry, when the path is missing or deleted or the request fails.
	 */
	private boolean initialize() {
		try {
			// Asks only for this item's own metadata, without its folder contents.
			entry = getAPI().metadata(path, 1, null, false, null);
		} catch (DropboxException e) {
			entry = null;
		}
		return entry != null && !entry.isDeleted;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by Dropbox API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		try {
			return getAPI().getFileStream(path, null);
		} catch (DropboxException e) {
			throw new IOException("Error when retrieve stream from Dropbox file: " + path, e);
		}
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean delete() {
		try {
			getAPI().delete(path);
			return true;
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when delete Dropbox file: " + path, e);
			return false;
		}
	}

	@Override
	public boolean exists() {
		// The root needs no request; any other path is checked again on every call, which also
		// refreshes the cached entry.
		return "/".equals(path) || initialize();
	}

	@Override
	public String getName() {
		// Text after the last '/': "/a/b.txt" gives "b.txt", and the root gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean isDirectory() {
		if ("/".equals(path)) {
			return true;
		}
		if (entry == null) {
			initialize();
		}
		return entry != null && entry.isDir;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (entry == null && !"/".equals(path)) {
			initialize();
		}
		// Yields 0 when there is no entry, no modified text, or text the parser cannot read.
		Date modified = entry == null || entry.modified == null ? null : RESTUtility.parseDate(entry.modified);
		return modified == null ? 0 : modified.getTime();
	}

	@Override
	public long length() {
		if (entry == null && !"/".equals(path)) {
			initialize();
		}
		return entry == null || entry.isDir ? 0 : entry.bytes;
	}

	@Override
	public boolean mkdir() {
		try {
			entry = getAPI().createFolder(path);
			return true;
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when create Dropbox folder: " + path, e);
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	@Override
	public String getPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("dropbox://").append(accessKey).append("%3A").append(accessSecret).append("%40").append(path);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		if (!hasParent()) {
			return null;
		}
		// Cuts at the last '/': "/a/b" gives "/a", and "/a" gives "", which the constructor turns
		// into "/".
		String parentPath = path.substring(0, path.lastIndexOf('/'));
		return new DropboxWrapper(accessKey, accessSecret, parentPath);
	}

	@Override
	public boolean hasParent() {
		return !"/".equals(path);
	}

	/**
	 * A rename and a move are the same request: the file goes to the target's path.
	 */
	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Only another Dropbox wrapper with the same access key can be the target; anything else
		// fails without a request.
		if (!(dest instanceof DropboxWrapper) || !accessKey.equals(((DropboxWrapper) dest).accessKey)) {
			return false;
		}
		try {
			entry = getAPI().move(path, ((DropboxWrapper) dest).path);
			return true;
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when rename Dropbox file: " + path, e);
			return false;
		}
	}

	@Override
	public void saveFile(InputStream in, long length, int interval, final ProgressListener listener) throws IOException {
		try {
			// The request replaces any existing file at this path; the progress adapter is created
			// only when a listener is given.
			final UploadRequest request = getAPI().putFileOverwriteRequest(path, in, length,
					listener == null ? null : new com.dropbox.client2.ProgressListener() {
						private long lastMark = 0;

						@Override
						public void onProgress(long bytes, long total) {
							// The library reports the bytes sent so far; the listener expects
							// increments.
							listener.onProgress(bytes - lastMark);
							// Example: library reports of 100 and then 250 bytes reach the
							// listener as 100 and then 150.
							lastMark = bytes;
						}
					});
			if (listener != null) {
				// The abort hook is registered before upload() starts, so an abort during the
				// transfer cancels this request.
				listener.setOnAbortListener(new ProgressListener.OnAbortListener() {
					@Override
					public void onAbort() {
						request.abort();
					}
				});
			}
			// Blocks until the transfer ends; the cached entry becomes the uploaded file's
			// metadata.
			entry = request.upload();
		} catch (DropboxException e) {
			throw new IOException("Error when uploading file to Dropbox: " + path, e);
		}
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// A new list on every call, so a failed request leaves an empty listing rather than the
		// previous one.
		children = new ArrayList<IFileWrapper>();
		try {
			entry = getAPI().metadata(path, 25000, null, true, null);
			if (entry.contents != null) {
				for (Entry child : entry.contents) {
					if (!child.isDeleted) {
						children.add(new DropboxWrapper(this, child.fileName(), child));
					}
				}
			}
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when list Dropbox folder: " + path, e);
		}
		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}
		IFileWrapper child = findChild(children, name);
		// A listed child keeps its cached entry; an unknown name gets a wrapper with no entry,
		// which is fetched on first lookup.
		return child != null ? child : new DropboxWrapper(this, name, null);
	}

	@Override
	public boolean checkExist(Context context, String name) {
		return findChild(children, name) != null;
	}

	@Override
	public int getChildrenSize() {
		return children == null ? super.getChildrenSize() : children.size();
	}
}
