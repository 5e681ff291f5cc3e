/*
 * Titles a context menu with a file's icon, found by PropertiesHelper, and its name. The MenuOwner
 * reads both from the file each time the title is prepared.
 */
package com.draravel.fm.dialog;

import android.content.Context;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;

/**
 * The actions on one file, under its icon and name.
 */
public class ContextMenuDialog extends ContextMenuBaseDialog<IFileWrapper> {

	public ContextMenuDialog(Context context) {
		super(context);
	}

	@Override
	public void setSelection(final IFileWrapper selection) {
		setMenuOwner(new MenuOwner<IFileWrapper>(selection) {
			@Override
			public int getIcon() {
				return PropertiesHelper.getIconResourceId(selection);
			}

			@Override
			public String getName() {
				return selection.getName();
			}
		});
	}
}
