/*
 * Lets the user pick where an archive is extracted: straight into the current folder, or into a
 * new subfolder named through a NewNameDialog. That dialog is prefilled with the archive's name
 * minus its extension. Either choice passes a folder path to the subclass's extractTo; the new
 * folder is not created here.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;

public abstract class ExtractToDialog extends BaseDialog {
	protected FileManager fileManager;

	private String fileName;

	public ExtractToDialog(FileManager fileManager, IFileWrapper zipFile) {
		super(fileManager);
		this.fileManager = fileManager;
		// Kept as the default name offered for a new folder.
		fileName = PropertiesHelper.getFileNameWithoutExtension(zipFile);
	}

	@Override
	protected View createContents() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.extract, null, false);

		Button thisDir = (Button) view.findViewById(R.id.extractThis);
		thisDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String directory = fileManager.getCurrentFolder().getPath();
				// The path is read before dismissing, and extractTo runs after this dialog has
				// closed.
				dismiss();
				extractTo(directory);
			}
		});

		Button newDir = (Button) view.findViewById(R.id.extractNew);
		newDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new NewNameDialog(fileManager, fileName, R.string.newDir, R.string.newDirDesc, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = ((NewNameDialog) dialog).getNewName();
						// Builds the path as a child of the current folder; creating that folder
						// is left to the extraction.
						IFileWrapper dir = fileManager.getCurrentFolder().getFile(fileManager, newName);
						extractTo(dir.getPath());
					}
				}).show();
				// This dialog closes at once, while the name dialog stays open and calls extractTo
				// from its own listener.
				dismiss();
			}
		});

		return view;
	}

	protected abstract void extractTo(String path);

	@Override
	protected void prepareContents() {

	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.extractFiles);
	}

}
