/*
 * Presents a local java.io.File through the file-wrapper interface, caching attributes lazily.
 * Read and write access, directory state, modification time, length and child count are each read
 * on first request and then kept. The cached values are never refreshed, so they can go stale
 * after a delete, write or rename. listFiles builds each child with loadAttribute set, so that all
 * of a child's disk reads happen while it is being built.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.MediaAPI;
import com.draravel.fm.core.PropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileWrapper extends BaseFileWrapper {
	protected File file;

	private Boolean isDirectory = null;
	private Boolean canRead = null;
	private Boolean canWrite = null;
	/**
	 * -1 marks "not yet read", as do length and childrenSize below, while null does the same for
	 * the Boolean fields.
	 */
	private long lastModified = -1;
	private long length = -1;
	private int childrenSize = -1;

	private FileWrapper(File file, boolean loadAttribute) {
		this.file = file;
		if (loadAttribute) {
			// make sure I/O operations are invoked just once when
			// fileWrapper objects are created
			lastModified();
			length();
			// The child count is read only for directories, since a plain file's listing is always
			// empty.
			if (isDirectory()) {
				getChildrenSize();
			}

			canRead();
			canWrite();
		}

	}

	public FileWrapper(File file) {
		this(file, false);
	}

	@Override
	public boolean canRead() {
		if (canRead == null) {
			canRead = file.canRead();
		}
		return canRead;
	}

	@Override
	public boolean canWrite() {
		if (canWrite == null) {
			canWrite = file.canWrite();
		}

		return canWrite;
	}

	@Override
	public boolean createNewFile() {
		try {
			return file.createNewFile();
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create new file " + file.getPath(), e);
		}

		return false;
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isDirectory() {
		if (isDirectory == null) {
			isDirectory = file.isDirectory();
		}

		return isDirectory;
	}

	@Override
	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public long lastModified() {
		if (lastModified == -1) {
			lastModified = file.lastModified();
		}

		return lastModified;
	}

	@Override
	public void setLastModified(long lastModified) {
		try {
			// Failures are ignored, and the cached lastModified value is left unchanged.
			file.setLastModified(lastModified);
		} catch (Throwable t) {

		}

	}

	@Override
	public long length() {
		if (length == -1) {
			try {
				// A directory reports length 0, and any error also caches 0.
				length = isDirectory() ? 0 : file.length();
			} catch (Exception e) {
				length = 0;
			}
		}

		return length;
	}

	private String[] list() {
		// A null listing, for a non-directory or an unreadable directory, becomes an empty array,
		// so the count is 0.
		String[] files = file.list();

		if (files == null) {
			files = new String[0];
		}

		return files;
	}

	@Override
	public IFileWrapper[] listFiles() {
		List<IFileWrapper> result = new ArrayList<IFileWrapper>();
		File[] files;
		try {
			// A null result or a throw both end in an empty array.
			files = file.listFiles();
		} catch (Throwable e) {
			files = new File[0];
		}

		if (files != null) {
			for (File f : files) {
				result.add(new FileWrapper(f, true));
			}
		}

		return result.toArray(new IFileWrapper[result.size()]);
	}

	@Override
	public boolean mkdir() {
		return file.mkdir();
	}

	@Override
	public boolean mkdirs() {
		return file.mkdirs();
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public File getContent() {
		return file;
	}

	@Override
	public IFileWrapper getParentFile() {
		File f = file.getParentFile();
		// The parent is built without preloading its attributes.
		return f == null ? null : new FileWrapper(file.getParentFile());
	}

	@Override
	public void toLocalFile(Context context, CallBack callBack) {
		Uri uri = null;

		// on API 17+ images are resolved to a media store uri
		if (Constants.API_LEVEL >= 17) {
			String extension = PropertiesHelper.getFileExtension(this);
			String mimeType = PropertiesHelper.getMimeTypeFromExtension(extension);
			if (mimeType != null && mimeType.startsWith("image/")) {
				uri = MediaAPI.imageUriFromFile(context.getContentResolver(), file);
			}
		}

		if (uri == null) {
			uri = Uri.fromFile(file);
		}

		callBack.callBack(uri, file);
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Works only when the destination wraps a local File.
		if (dest.getContent() instanceof File) {
			File f = (File) dest.getContent();
			return file.renameTo(f);
		}

		return false;
	}

	@Override
	public int getChildrenSize() {
		if (childrenSize == -1) {
			childrenSize = list().length;
		}

		return childrenSize;
	}

	@Override
	public boolean hasParent() {
		return getParentFile() != null;
	}

	@Override
	public boolean asyncLoad() {
		// True only once the child count has been read and exceeds 200; an unread count gives
		// false.
		return childrenSize != -1 && childrenSize > 200;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof FileWrapper))
			return false;

		// Two wrappers are equal when their File objects are equal, whatever their cached
		// attributes.
		return file.equals(((FileWrapper) o).getContent());
	}

	@Override
	public String toString() {
		return file.getPath();
	}

}
