/*
 * Adapts a jcifs SmbFile to the wrapper interface. Queries that fail with an IOException answer
 * false or 0 instead of throwing. Changes that fail return false and log the error. Wrappers for
 * parents and children are built from URLs with this file's credentials, and folder children get a
 * trailing '/'.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Wraps a file or folder on a LAN (SMB) share. Folder URLs end with '/', as jcifs wants them.
 */
public class SmbFileWrapper extends NetworkFileWrapper {
	private SmbFile file;
	/**
	 * -1 means no successful listing yet; the base getChildrenSize is not consulted.
	 */
	private int childrenSize = -1;

	public SmbFileWrapper(SmbFile file) {
		this.file = file;
	}

	@Override
	public boolean canRead() {
		try {
			return file.canRead();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean canWrite() {
		try {
			return file.canWrite();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean createNewFile() {
		try {
			file.createNewFile();
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create LAN file: " + file.getPath(), e);
			return false;
		}
	}

	@Override
	public boolean delete() {
		try {
			// True whenever jcifs raises no error.
			file.delete();
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when delete LAN file: " + file.getPath(), e);
			return false;
		}
	}

	@Override
	public boolean exists() {
		try {
			return file.exists();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getName() {
		String name = file.getName();
		// Drops the trailing '/' jcifs keeps on folder names: "docs/" gives "docs".
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	@Override
	public boolean isDirectory() {
		try {
			return file.isDirectory();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isHidden() {
		try {
			return file.isHidden();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public long lastModified() {
		try {
			return file.lastModified();
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public void setLastModified(long time) {
		try {
			// A failure is only logged; callers get no result.
			file.setLastModified(time);
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when set last modified time of LAN file: " + file.getPath(), e);
		}
	}

	@Override
	public long length() {
		try {
			return file.length();
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		try {
			SmbFile[] files = file.listFiles();
			IFileWrapper[] children = new IFileWrapper[files.length];
			for (int i = 0; i < files.length; i++) {
				children[i] = new SmbFileWrapper(files[i]);
			}
			childrenSize = children.length;
			return children;
		} catch (IOException e) {
			// The caller gets an empty array, and childrenSize keeps its earlier value.
			Log.e("com.draravel.fm", "Error when list LAN folder: " + file.getPath(), e);
			return new IFileWrapper[0];
		}
	}

	@Override
	public int getChildrenSize() {
		return childrenSize;
	}

	@Override
	public boolean mkdir() {
		try {
			file.mkdir();
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create LAN folder: " + file.getPath(), e);
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		try {
			// jcifs creates missing parents itself, so the base class's walk up the tree is not
			// used.
			file.mkdirs();
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create LAN folders: " + file.getPath(), e);
			return false;
		}
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return file.getInputStream();
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return file.getOutputStream();
	}

	/**
	 * The URL without the login, which LANAuthenticator keeps per server.
	 */
	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public Object getContent() {
		return file;
	}

	@Override
	public boolean hasParent() {
		// above a share lies only the list of the server's shares
		return file.getShare() != null;
	}

	@Override
	public IFileWrapper getParentFile() {
		return hasParent() ? newFile(file.getParent()) : null;
	}

	private SmbFileWrapper newFile(String url) {
		try {
			// Reuses this file's login, so parents and children open with the same credentials;
			// null when the URL cannot be parsed.
			return new SmbFileWrapper(new SmbFile(url, (NtlmPasswordAuthentication) file.getPrincipal()));
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when parse LAN path: " + url, e);
			return null;
		}
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		String url = file.getPath();
		// Adds a '/' only when the URL lacks one, so the two never meet with a double slash; the
		// isDirectory check that follows costs a server request.
		SmbFileWrapper child = newFile(url.endsWith("/") ? url + name : url + "/" + name);
		// jcifs lists and deletes a folder only by a URL that ends with '/'
		return child != null && child.isDirectory() ? newFile(child.getPath() + "/") : child;
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Any other kind of target fails without a request.
		if (dest instanceof SmbFileWrapper) {
			try {
				file.renameTo(((SmbFileWrapper) dest).file);
				return true;
			} catch (IOException e) {
				Log.e("com.draravel.fm", "Error when rename LAN file: " + file.getPath(), e);
			}
		}
		return false;
	}
}
