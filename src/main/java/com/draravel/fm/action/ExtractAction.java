package com.draravel.fm.action;

import android.app.Dialog;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.dialog.ExtractDialog;
import com.draravel.fm.dialog.ExtractToDialog;

import java.io.File;

/**
 * The Action implementation for "Extract" command.
 */
public class ExtractAction extends BaseAction<FileManager> {
	
	/**
	 * Instantiates a new {@link ExtractAction}.
	 * 
	 * @param context The context.
	 */
	public ExtractAction(FileManager context) {
		super(R.drawable.l_unzip, R.string.extract, context);
	}

	/**
	 * Display the "Extract to" dialog to select path.
	 */
	@Override
	public void onAction() {
		Dialog dialog = new ExtractToDialog(context, selectedFile) {
			
			@Override
			protected void extractTo(String directory) {
				// The cast holds because isEnabled only admits content that is a java.io.File.
				// fileManager comes from ExtractToDialog.
				ExtractDialog dialog = new ExtractDialog(fileManager, directory, (File)ExtractAction.this.selectedFile.getContent());
				dialog.show();
			}
		};
		
		dialog.show();
	}

	/**
	 * Return whether the selected file is a Zip or Rar file.
	 */
	@Override
	public boolean isEnabled() {
		// Only a non-folder named .zip or .rar, matched case-insensitively and backed by a
		// java.io.File. For example, Archive.ZIP qualifies, but a folder named x.zip does not.
		return selectedFile != null && !selectedFile.isDirectory() && (selectedFile.getName().toLowerCase().endsWith(".zip")
				|| selectedFile.getName().toLowerCase().endsWith(".rar")) && selectedFile.getContent() instanceof File;
	}

}
