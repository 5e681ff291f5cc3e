/*
 * Asks for a user name and password and hands them to the subclass's onAuth when OK is pressed. OK
 * starts disabled in prepareContents. afterTextChanged enables it only while both fields hold
 * non-blank text.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.draravel.fm.R;

public abstract class AuthDialog extends BaseDialog implements TextWatcher {

	private EditText userName;
	private EditText password;

	public AuthDialog(Context context) {
		super(context);

		this.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is passed exactly as typed. Trimming is used only to decide whether OK
				// is enabled, so surrounding spaces reach onAuth.
				onAuth(userName.getText().toString(), password.getText().toString());
			}

		}, false);

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected void prepareContents() {
		this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.auth, null, false);

		userName = (EditText) root.findViewById(R.id.username);
		userName.addTextChangedListener(this);

		password = (EditText) root.findViewById(R.id.password);
		password.addTextChangedListener(this);

		return root;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit to either field. A field holding only spaces, such as "  ", counts
		// as empty.
		this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(userName.getText().toString().trim().length() > 0 && password.getText().toString().trim().length() > 0);
	}

	abstract protected void onAuth(String userName, String password);
}
