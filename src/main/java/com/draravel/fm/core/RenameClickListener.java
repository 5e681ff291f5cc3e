/*
 * Takes the name typed in the rename dialog and hands it to a RenameTask, which reaches the
 * RenameAction through this listener.
 */
package com.draravel.fm.core;

import android.content.DialogInterface;

import com.draravel.fm.dialog.NewNameDialog;

/**
 * OK of the rename dialog: renames the selected file to the name typed.
 */
class RenameClickListener implements DialogInterface.OnClickListener {
	final RenameAction renameAction;

	RenameClickListener(RenameAction renameAction) {
		this.renameAction = renameAction;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cast holds only while this listener is attached to a NewNameDialog.
		new RenameTask(this).execute(((NewNameDialog) dialog).getNewName());
	}
}
