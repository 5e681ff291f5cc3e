package com.draravel.fm.action;

import android.content.DialogInterface;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.dialog.NewNameDialog;
import com.draravel.fm.dialog.ZipDialog;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;

/**
 * The Action implementation for "ZIP" command.
 */
public class ZipAction extends SelectionAwareAction<FileManager> {
	
	/**
	 * Instantiates a new {@link ZipAction}.
	 * 
	 * @param context The context.
	 */
	public ZipAction(FileManager context, ActionType type) {
		super(R.drawable.l_zip, R.string.compress, R.drawable.d_zip, context, type);
	}

	/**
	 * Enable multi-select actions when there is a selection.
	 */
	@Override
	protected boolean isMultiEnabled() {
		// Enabled for any non-empty multi-selection. Where the zip can be written is limited by
		// isMultiVisible.
		return !MultiSelectionHelper.getInstance().isEmpty();
	}

	/**
	 * Input the new zip file name for zipping.
	 */
	@Override
	protected void onMultiAction() {
		// The name dialog starts empty. The zip is built only after a name is confirmed.
		NewNameDialog newNameDlg = new NewNameDialog(context, "", R.string.zipFiles, R.string.zipFileDesc,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((NewNameDialog)dialog).getNewName();
						// The zip is created in the folder being viewed, not next to the
						// selections.
						IFileWrapper zipFile = context.getCurrentFolder().getFile(context, name);
						
						// Selections are read when the name is confirmed, not when the dialog
						// opened.
						ZipDialog zipDialog = new ZipDialog(context, MultiSelectionHelper.getInstance().getSelections(), zipFile);
						zipDialog.show();
					}
				}, "zip");
		newNameDlg.show();
	}

	/**
	 * Return true if the selected file(s) is/are not a single ZIP or RAR file.
	 */
	@Override
	protected boolean isSingleEnabled() {
		// Enabled for folders, for anything not named .zip or .rar, and for archives not backed by
		// java.io.File. Only local .zip and .rar files are excluded.
		return selectedFile != null && (selectedFile.isDirectory() 
				|| (!selectedFile.getName().toLowerCase().endsWith(".zip") && !selectedFile.getName().toLowerCase().endsWith(".rar"))
				|| !(selectedFile.getContent() instanceof File));
	}


	/**
	 * Input the new zip file name for zipping.
	 */
	@Override
	protected void onSingleAction() {
		NewNameDialog newNameDlg = new NewNameDialog(context, "", R.string.zipFiles, R.string.zipFileDesc,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((NewNameDialog)dialog).getNewName();
						// The zip lands in the folder being viewed.
						IFileWrapper zipFile = context.getCurrentFolder().getFile(context, name);
						
						ZipDialog zipDialog = new ZipDialog(context, selectedFile, zipFile);
						zipDialog.show();
					}
				}, "zip");
		newNameDlg.show();
	}

	/**
	 * Return if the current view supports compression function.
	 */
	@Override
	protected boolean isMultiVisible() {
		IFileWrapper parent = context.getCurrentFolder();
		if( parent != null){
			// The viewed folder must support compression and be writable. Without a current folder
			// the action is hidden.
			return parent.supportCompress() && parent.canWrite();
		}
		return false;
	}

	/**
	 * Return whether the current selection supports compression function.
	 */
	@Override
	protected boolean isSingleVisible() {
		if (selectedFile != null) {
			// Single mode checks the selection's parent folder rather than the folder being
			// viewed.
			IFileWrapper parent = selectedFile.getParentFile();
			return parent.canWrite() && parent.supportCompress() && parent.canWrite();
		}
		return false;
	}

	
}
