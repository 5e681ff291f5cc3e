/*
 * Shows that a file of the same name already exists, with a "for all" check box and two buttons
 * the caller sets. The caller sets the file and both buttons before show; the button setters
 * return the dialog so they can be chained. Its listeners read the public check box to tell "this
 * one" from "all".
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;

/**
 * Asks whether a file that is already there is overridden or skipped, for this one or for all.
 */
public class OverrideDialog extends BaseDialog {

	/**
	 * Public and assigned in createContents, so it is null until the dialog has been created.
	 */
	public CheckBox check;

	private IFileWrapper file;
	private TextView text;

	public OverrideDialog(FileManager fileManager) {
		super(fileManager);
	}

	public OverrideDialog setPositiveButton(int textRes, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, textRes, listener);
		return this;
	}

	public OverrideDialog setNegativeButton(int textRes, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, textRes, listener);
		return this;
	}

	public void setFile(IFileWrapper file) {
		this.file = file;
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.override, null, false);
		text = (TextView) root.findViewById(R.id.text);
		check = (CheckBox) root.findViewById(R.id.check);
		return root;
	}

	@Override
	protected void prepareContents() {
		// setFile must come before show; the name is read again on every show.
		text.setText(getContext().getString(R.string.fileExistsDesc, file.getName()));
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		titleView.setText(R.string.fileExists);
		iconView.setImageResource(android.R.drawable.ic_dialog_alert);
	}
}
