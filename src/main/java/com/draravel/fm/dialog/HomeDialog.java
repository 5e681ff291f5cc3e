/*
 * Lets the user type the home folder path and stores it in the default shared preferences under
 * "home" on OK. Each show loads the current home into the field and clears newValue, so
 * getNewValue tells a caller whether the last show ended with OK. The text watcher enables OK only
 * for an existing local directory or a path that PropertiesHelper counts as remote.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.PropertiesHelper;

import java.io.File;

/**
 * Edits the home folder (pref "home"). OK is enabled for a local folder that exists or a network
 * path.
 */
public class HomeDialog extends BaseDialog implements TextWatcher {

	private EditText input;
	private String newValue;

	public HomeDialog(Context context) {
		super(context);
		setTitle(R.string.homeDir);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed the same way afterTextChanged trims before checking, so the stored value
				// is the one that was validated.
				newValue = input.getText().toString().trim();
				// commit writes synchronously, so the value is stored before the handler returns.
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("home", newValue).commit();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	/**
	 * @return the home folder saved by the last OK, or null when it was left as it was
	 */
	public String getNewValue() {
		return newValue;
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.new_name, null, false);
		((TextView) root.findViewById(R.id.text)).setText(R.string.homeDirPath);
		input = (EditText) root.findViewById(R.id.input);
		// No text is set here, because this runs before the buttons exist; the first setText comes
		// in prepareContents, where afterTextChanged can reach the OK button.
		input.addTextChangedListener(this);
		return root;
	}

	@Override
	protected void prepareContents() {
		newValue = null;
		// This fires afterTextChanged, so OK starts enabled or disabled to match the loaded path.
		input.setText(FileHelper.getHomeDirectory(getContext()));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String path = s.toString().trim();
		// Both checks use the trimmed text; for example, "  /sdcard  " is checked as "/sdcard".
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(new File(path).isDirectory() || PropertiesHelper.isRemoteFile(path));
	}
}
