/*
 * Holds a bookmark's path and optional label, and works out the name to show and whether the path
 * is local or on the network.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.FileParser;

/**
 * A bookmarked path, shown under its label or, without one, under the last part of the path.
 */
public class Bookmark {
	public String path;

	public String label;

	public Bookmark(String path) {
		this.path = path;
	}

	public Bookmark(String path, String label) {
		this.path = path;
		this.label = label;
	}

	public String getName() {
		if (label != null && label.trim().length() > 0)
			return label;

		// the displayed path carries no user name or password
		String name = FileParser.toDisplayedPath(path);
		// Trailing slashes are dropped but a lone '/' is kept: /sdcard/Download/ gives Download,
		// and / stays /.
		while (name.length() > 1 && name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		int index = name.lastIndexOf('/');
		return index >= 0 && index < name.length() - 1 ? name.substring(index + 1) : name;
	}

	/**
	 * Local bookmarks (0) sort before network ones (1).
	 */
	public int getFileType() {
		return path.indexOf("://") > 0 && !path.startsWith("file://") ? 1 : 0;
	}
}
