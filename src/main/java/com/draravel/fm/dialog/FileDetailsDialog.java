/*
 * Shows one file's details as lines of text in a scrollable view under the file's icon and name.
 * setInput must be called before show, since both the title and the body read the file.
 * prepareContents calls refresh, which rebuilds the text from getDetails. Subclasses override
 * getDetails and getSize, and call refresh again when new data arrives.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;

/**
 * Path, size, date, permission and access of a file, one a line.
 */
public class FileDetailsDialog extends BaseDialog {

	/**
	 * Protected so subclasses can read which file is shown.
	 */
	protected IFileWrapper file;
	private TextView text;

	public FileDetailsDialog(Context context) {
		super(context);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, null);
	}

	public void setInput(IFileWrapper file) {
		this.file = file;
	}

	@Override
	protected View createContents() {
		ScrollView scroll = new ScrollView(getContext());
		text = new TextView(getContext());
		// These padding values are pixels, not density-independent units.
		text.setPadding(20, 10, 20, 10);
		scroll.addView(text);
		return scroll;
	}

	@Override
	protected void prepareContents() {
		refresh();
	}

	protected void refresh() {
		text.setText(getDetails());
	}

	protected String getDetails() {
		Context context = getContext();
		StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.detailPath, FileParser.toDisplayedPath(file.getPath()))).append('\n');
		builder.append(context.getString(R.string.detailSize, getSize())).append('\n');
		builder.append(context.getString(R.string.detailModified, PropertiesHelper.getLastModified(file, context))).append('\n');
		// The permission line is left out entirely when the wrapper returns null.
		if (file.getPermission() != null) {
			builder.append(context.getString(R.string.detailPermission, file.getPermission())).append('\n');
		}
		// Three yes/no values, in order: readable, writable, hidden.
		builder.append(context.getString(R.string.detailAccess, yesNo(file.canRead()), yesNo(file.canWrite()), yesNo(file.isHidden())));
		return builder.toString();
	}

	/**
	 * A hook: the folder subclass replaces it with the summed size of the contents.
	 */
	protected String getSize() {
		return PropertiesHelper.getSizeDetails(file.length());
	}

	private String yesNo(boolean value) {
		return getContext().getString(value ? R.string.yes : R.string.no);
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		titleView.setText(file.getName());
		iconView.setImageResource(PropertiesHelper.getIconResourceId(file));
	}
}
