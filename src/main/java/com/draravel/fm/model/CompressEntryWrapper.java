/*
 * Gives archive entries a shared tree: each entry knows its parent container and holds a list of
 * children. Its path, listing, child count and name checks all come from that tree. Reading is
 * left to the entry types, and every change to the archive through this class is refused, with
 * false or an IOException.
 */
package com.draravel.fm.model;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder inside an archive. Its path is the archive's path followed by the entry's,
 * e.g. /x/a.zip/dir/b.txt. Entries are read-only unless the entry type writes them itself.
 */
public abstract class CompressEntryWrapper extends BaseFileWrapper implements IZipEntryContainer {
	/**
	 * Set within the package when the entry is placed in the tree; getPath needs both fields to be
	 * non-null.
	 */
	String name;
	IZipEntryContainer parent;

	private List<CompressEntryWrapper> children = new ArrayList<CompressEntryWrapper>();

	@Override
	public IZipEntryContainer getParentFile() {
		return parent;
	}

	@Override
	public List<CompressEntryWrapper> getChildren() {
		// Returns the list itself, not a copy, so whoever builds the tree adds the entries through
		// it.
		return children;
	}

	@Override
	public abstract boolean isEncrypted();

	@Override
	public String getPath() {
		// Recurses up through the parents to the archive, adding one '/' and name per level.
		return parent.getPath() + "/" + name;
	}

	@Override
	public boolean hasParent() {
		// An entry always sits in a folder or in the archive itself.
		return true;
	}

	@Override
	public IFileWrapper[] listFiles() {
		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	public int getChildrenSize() {
		return children.size();
	}

	@Override
	public boolean checkExist(Context context, String name) {
		for (CompressEntryWrapper entry : children) {
			// An exact, case-sensitive match against the child names.
			if (name.equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean asyncLoad() {
		return true;
	}

	/**
	 * Extracts the entry into the cache folder.
	 */
	@Override
	public void toLocalFile(Context context, CallBack callBack) {
		copyToCacheFolder(context, callBack);
	}

	@Override
	public boolean supportCompress() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("Archive entries are not written through a stream: " + getPath());
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		return false;
	}

	@Override
	public boolean createNewFile() {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean mkdirs() {
		return false;
	}
}
