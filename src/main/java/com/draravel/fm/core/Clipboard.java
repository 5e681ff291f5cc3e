/*
 * One process-wide list of files with a COPY or CUT mode. Each set call replaces both the list and
 * the mode, while clear empties the list but keeps the mode.
 */
package com.draravel.fm.core;

import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The files waiting to be pasted, and whether they are copied or moved.
 */
public class Clipboard {

	public static final int COPY = 0;
	public static final int CUT = 1;

	private static final Clipboard INSTANCE = new Clipboard();

	private final List<IFileWrapper> contents = new ArrayList<IFileWrapper>();
	/**
	 * This keeps its last value after clear, so it only means something while the list is not
	 * empty.
	 */
	private int mode = COPY;

	public static Clipboard getInstance() {
		return INSTANCE;
	}

	public void setContent(IFileWrapper file, int mode) {
		contents.clear();
		contents.add(file);
		this.mode = mode;
	}

	/**
	 * Keeps a copy: the caller's collection is cleared when the selection mode ends.
	 */
	public void setContents(Collection<IFileWrapper> files, int mode) {
		contents.clear();
		contents.addAll(files);
		this.mode = mode;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes show up here.
	 */
	public List<IFileWrapper> getContents() {
		return contents;
	}

	public boolean isEmpty() {
		return contents.isEmpty();
	}

	public int getMode() {
		return mode;
	}

	public void clear() {
		contents.clear();
	}
}
