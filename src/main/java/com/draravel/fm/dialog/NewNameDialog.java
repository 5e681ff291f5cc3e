/*
 * Asks for a name in a text field under a description, with an optional fixed extension shown
 * beside it. Every edit runs validateFileName on the name that getNewName builds. OK is enabled
 * only for a name that is not blank and has no slash; when the dialog was opened from a
 * FileManager, the name must also not already exist in its current folder. The caller's OK
 * listener reads the result through getNewName, and a third constructor adds a neutral button.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;

/**
 * Asks for a file name. OK is enabled only for a name that is not blank, has no "/" and is not
 * taken in the current folder.
 */
public class NewNameDialog extends BaseDialog implements TextWatcher {

	private String name;
	private int descRes;
	private String extension;
	private EditText input;
	/**
	 * The screen that opened it; getContext() gives a theme wrapper around it.
	 */
	private Context context;

	/**
	 * ok is the only listener that sees the result; Cancel just closes.
	 */
	public NewNameDialog(Context context, String name, int titleRes, int descRes, OnClickListener ok) {
		super(context);
		this.context = context;
		this.name = name;
		this.descRes = descRes;
		setTitle(titleRes);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, ok);
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	/**
	 * @param extension added to the name typed, e.g. "zip" makes "a" into "a.zip"
	 */
	public NewNameDialog(Context context, String name, int titleRes, int descRes, OnClickListener ok, String extension) {
		this(context, name, titleRes, descRes, ok);
		this.extension = extension;
	}

	public NewNameDialog(Context context, String name, int titleRes, int descRes, OnClickListener ok, int secondRes,
			OnClickListener second) {
		this(context, name, titleRes, descRes, ok);
		setButton(DialogInterface.BUTTON_NEUTRAL, secondRes, second);
	}

	public String getNewName() {
		String newName = input.getText().toString();
		// Compared without case, so "A.ZIP" with extension "zip" is kept as typed, while "a"
		// becomes "a.zip".
		if (extension != null && !newName.toLowerCase().endsWith("." + extension.toLowerCase())) {
			newName += "." + extension;
		}
		return newName;
	}

	protected void validateFileName(String name) {
		// The typed text is checked, so that an extension alone is no name.
		boolean valid = input.getText().toString().trim().length() > 0 && name.indexOf('/') == -1;
		// Only a FileManager has a current folder, so from any other context the existence check
		// is skipped; a null folder also passes.
		if (valid && context instanceof FileManager) {
			IFileWrapper folder = ((FileManager) context).getCurrentFolder();
			valid = folder == null || !folder.checkExist(context, name);
		}
		// Called only from afterTextChanged and prepareContents, both of which run after the
		// buttons exist.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.new_name, null, false);
		((TextView) root.findViewById(R.id.text)).setText(descRes);
		if (extension != null) {
			TextView extensionView = (TextView) root.findViewById(R.id.extension);
			extensionView.setText("." + extension);
			extensionView.setVisibility(View.VISIBLE);
		}
		input = (EditText) root.findViewById(R.id.input);
		// Set before the watcher is added, because this runs in onCreate before the buttons exist,
		// and the watcher would call getButton too soon; prepareContents validates the starting
		// text instead.
		input.setText(name);
		input.addTextChangedListener(this);
		return root;
	}

	@Override
	protected void prepareContents() {
		// Validates the starting name, so a name that starts blank, as CreateDialog gives, leaves
		// OK disabled.
		validateFileName(getNewName());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		validateFileName(getNewName());
	}
}
