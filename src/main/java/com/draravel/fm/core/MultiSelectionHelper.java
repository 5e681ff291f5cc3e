/*
 * One shared flag and one shared list of selected files. Toggling moves a file in or out of the
 * list, and turning the mode on or off always starts from an empty selection.
 */
package com.draravel.fm.core;

import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-selection mode of the browser and the files selected in it.
 */
public class MultiSelectionHelper {

	private static final MultiSelectionHelper INSTANCE = new MultiSelectionHelper();

	private boolean multiSelection;
	/**
	 * Membership uses the wrappers' equals, so two wrappers count as the same file only if equals
	 * says so.
	 */
	private final List<IFileWrapper> selections = new ArrayList<IFileWrapper>();

	public static MultiSelectionHelper getInstance() {
		return INSTANCE;
	}

	public boolean isMultiSelection() {
		return multiSelection;
	}

	/**
	 * Switching the mode on or off drops the selection.
	 */
	public void setMultiSelection(boolean multiSelection) {
		this.multiSelection = multiSelection;
		selections.clear();
	}

	public boolean isEmpty() {
		return selections.isEmpty();
	}

	public List<IFileWrapper> getSelections() {
		return selections;
	}

	public boolean contains(IFileWrapper file) {
		return selections.contains(file);
	}

	public void toggle(IFileWrapper file) {
		// remove returns false when the file was absent, and that is the cue to add it. A second
		// toggle removes it again.
		if (!selections.remove(file)) {
			selections.add(file);
		}
	}
}
