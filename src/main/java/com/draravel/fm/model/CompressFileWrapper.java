/*
 * Presents a ZIP or RAR archive as a read-only folder tree. The static newInstance factories
 * choose ZipFileWrapper or RarFileWrapper by a flag and read the "rootExplorer" preference. The
 * password-taking factory first tests the password against the archive, then builds the wrapper.
 * Subclasses feed entries through addEntry, which files each one under its parent folders and
 * makes placeholder folders through newFolderEntry where needed; getEntry then walks that tree by
 * slash-separated path. Passwords sit in a static map keyed by file path that every instance
 * shares, and a weakly held wrapper is reused while its content equals the requested source.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.junrar.Archive;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

public abstract class CompressFileWrapper extends FileWrapper implements IZipEntryContainer {
	/**
	 * Result of opening an archive: success, a general failure, or a password the archive
	 * rejected.
	 */
	public enum Status {
		OK, ERROR, WRONG_PASSWORD
	}

	/**
	 * Pairs an opened object with its status; the one-argument constructor, used on failure paths,
	 * leaves content null.
	 */
	public static class CompressStatus<T> {
		public T content;
		public Status status;

		public CompressStatus(T content, Status status) {
			this.content = content;
			this.status = status;
		}

		public CompressStatus(Status status) {
			this.content = null;
			this.status = status;
		}
	}

	/**
	 * Static, so passwords outlive any one wrapper; keyed by getPath(), so two File objects for
	 * the same path share one entry.
	 */
	private static Map<String, String> passwordRegistry = new HashMap<String, String>();

	/**
	 * Held weakly so the wrapper can still be collected; both factories reuse it only while get()
	 * is non-null and its getContent() equals the source.
	 */
	protected static WeakReference<CompressFileWrapper> cachedZipFile;

	public static String getPasswordFromFile(File zipFile) {
		return zipFile == null ? null : passwordRegistry.get(zipFile.getPath());
	}

	/**
	 * A null file or null password leaves the map unchanged; a second call for the same path
	 * replaces the earlier password.
	 */
	public static void registerPasswordForFile(File zipFile, String password) {
		if (zipFile != null && password != null)
			passwordRegistry.put(zipFile.getPath(), password);
	}

	/**
	 * Forgets the stored passwords.
	 */
	public static void clear() {
		if (passwordRegistry != null) {
			passwordRegistry.clear();
		}
	}

	/**
	 * Builds a wrapper without testing any password or opening the archive; zip true gives
	 * ZipFileWrapper, false gives RarFileWrapper.
	 */
	public static CompressFileWrapper newInstance(Context context, File source, boolean zip) {
		CompressFileWrapper result;
		if (cachedZipFile != null && cachedZipFile.get() != null && source.equals(cachedZipFile.get().getContent())) {
			result = cachedZipFile.get();
		} else {
			// Stays false when no context is given, so the parent is then opened as a plain file.
			boolean rootEnabled = false;
			if(context != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				rootEnabled = sp.getBoolean("rootExplorer", false);
			}
			
			if (zip)
				result = new ZipFileWrapper(source, rootEnabled);
			else
				result = new RarFileWrapper(source, rootEnabled);
		}

		return result;
	}

	/**
	 * Opens the archive through testPassword and returns OK with an initialized wrapper, or the
	 * failing status with null content. A cache hit returns OK without testing any password.
	 */
	public static CompressStatus<? extends CompressFileWrapper> newInstance(Context context, File source,
			String password, boolean zip) {
		CompressStatus<? extends CompressFileWrapper> result;
		if (cachedZipFile != null && cachedZipFile.get() != null && source.equals(cachedZipFile.get().getContent())) {
			result = new CompressStatus<CompressFileWrapper>(cachedZipFile.get(), Status.OK);
		} else {
			// A null password falls back to the one registered for this path, which may itself be
			// null.
			if(password == null) {
				password = getPasswordFromFile(source);
			}
			
			boolean rootEnabled = false;
			if(context != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				rootEnabled = sp.getBoolean("rootExplorer", false);
			}

			if (zip) {
				CompressStatus<ZipFile> status = ZipFileWrapper.testPassword(source, password);
				if (status.status == Status.OK) {
					ZipFileWrapper zipWrapper = new ZipFileWrapper(source, rootEnabled);
					zipWrapper.initialize(status.content);
					result = new CompressStatus<CompressFileWrapper>(zipWrapper, Status.OK);
				} else {
					result = new CompressStatus<CompressFileWrapper>(status.status);
				}
			} else {
				CompressStatus<Archive> status = RarFileWrapper.testPassword(source, password);
				if (status.status == Status.OK) {
					RarFileWrapper rarWrapper = new RarFileWrapper(source, rootEnabled);
					rarWrapper.initialize(status.content);
					result = new CompressStatus<CompressFileWrapper>(rarWrapper, Status.OK);
				} else {
					result = new CompressStatus<CompressFileWrapper>(status.status);
				}
			}
		}

		return result;
	}

	private List<CompressEntryWrapper> children;
	private boolean rootEnabled = false;
	private boolean needInputPassword = false;

	public CompressFileWrapper(File file, boolean rootEnabled) {
		super(file);
		this.rootEnabled = rootEnabled;
	}

	@Override
	public boolean canWrite() {
		// Archive contents are never writable through this wrapper.
		return false;
	}

	@Override
	public IFileWrapper getParentFile() {
		// With root access the parent is reached through ShellWrapper by path string, otherwise
		// through a plain FileWrapper.
		if (rootEnabled) {
			return new ShellWrapper(file.getParent());
		} else {
			return new FileWrapper(file.getParentFile());
		}
	}

	public CompressEntryWrapper getEntry(String path) {
		// Drops one trailing slash, so "dir/" finds the folder entry "dir".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		return getEntry(this, path);
	}

	/**
	 * Consumes one path segment per recursion and matches names case-insensitively:
	 * "Dir/sub/a.txt" matches "dir" here, then searches its children for "sub/a.txt". A leading
	 * slash gives index 0, so the whole path is compared as a single name. Returns null when a
	 * segment is not found or anything is thrown.
	 */
	static CompressEntryWrapper getEntry(IZipEntryContainer parent, String path) {
		CompressEntryWrapper result = null;
		try {
			int index = path.indexOf('/');
			if (index > 0) {
				String current = path.substring(0, index);
				String remain = path.substring(index + 1);
				for (CompressEntryWrapper entry : parent.getChildren()) {
					if (current.equalsIgnoreCase(entry.getName())) {
						result = getEntry(entry, remain);
						break;
					}
				}
			} else {
				for (CompressEntryWrapper entry : parent.getChildren()) {
					if (path.equalsIgnoreCase(entry.getName())) {
						result = entry;
						break;
					}
				}
			}
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when search entry from folder: " + parent.getPath() + " entry: " + path);
			result = null;
		}

		return result;
	}

	@Override
	public List<CompressEntryWrapper> getChildren() {
		// Children are built lazily; the base initialize() only creates an empty list.
		if (children == null)
			initialize();

		return children;
	}

	protected void initialize() {
		children = new ArrayList<CompressEntryWrapper>();
	}

	@Override
	public IFileWrapper[] listFiles() {
		return getChildren().toArray(new IFileWrapper[getChildren().size()]);
	}

	@Override
	public boolean asyncLoad() {
		return true;
	}

	@Override
	public int getChildrenSize() {
		return getChildren().size();
	}

	/**
	 * Puts the entry at its path in the archive ("dir/b.txt"), making on the way each folder that the
	 * archive holds no entry of its own for.
	 */
	protected void addEntry(String path, CompressEntryWrapper entry) {
		// Example: "a/b/c.txt" gets the name "c.txt" and the parent getFolder("a/b"); a path with
		// no slash lands directly under the archive.
		int index = path.lastIndexOf('/');
		entry.name = path.substring(index + 1);
		entry.parent = index < 0 ? this : getFolder(path.substring(0, index));
		entry.parent.getChildren().add(entry);
	}

	/**
	 * Resolves the parent chain first by recursion. It then reuses a directory child whose name
	 * matches exactly, or else appends a new placeholder, so repeated entries under "a/b" share
	 * one folder.
	 */
	private IZipEntryContainer getFolder(String path) {
		int index = path.lastIndexOf('/');
		IZipEntryContainer parent = index < 0 ? this : getFolder(path.substring(0, index));
		String name = path.substring(index + 1);
		for (CompressEntryWrapper entry : parent.getChildren()) {
			if (name.equals(entry.getName()) && entry.isDirectory()) {
				return entry;
			}
		}

		CompressEntryWrapper folder = newFolderEntry();
		folder.name = name;
		folder.parent = parent;
		parent.getChildren().add(folder);
		return folder;
	}

	/**
	 * An entry for a folder that the archive holds no entry of its own for.
	 */
	protected abstract CompressEntryWrapper newFolderEntry();

	/**
	 * A flag kept for callers; nothing in this class sets it.
	 */
	public boolean needInputPassword() {
		return needInputPassword;
	}

	public void setNeedInputPassword(boolean needInputPassword) {
		this.needInputPassword = needInputPassword;
	}

}
