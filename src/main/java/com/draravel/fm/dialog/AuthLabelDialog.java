/*
 * Asks for a user name, password and label and passes them to the subclass's onAuth when OK is
 * pressed. The three protected fields share one watcher. Every edit re-checks through
 * refreshButtonStatus whether OK may be used.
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

public abstract class AuthLabelDialog extends BaseDialog implements TextWatcher {
	protected EditText userName;
	protected EditText password;
	protected EditText label;

	public AuthLabelDialog(Context context) {
		super(context);

		this.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Values are passed untrimmed; only the enable check trims them.
				onAuth(userName.getText().toString(), password.getText().toString(), label.getText().toString());
			}

		}, false);

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected void prepareContents() {
		// Checks the fields instead of simply disabling OK, so OK reflects whatever text the
		// fields hold at this point.
		refreshButtonStatus();
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.auth_label, null, false);

		userName = (EditText) root.findViewById(R.id.username);
		userName.addTextChangedListener(this);

		password = (EditText) root.findViewById(R.id.password);
		password.addTextChangedListener(this);

		label = (EditText) root.findViewById(R.id.label);
		label.addTextChangedListener(this);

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
		refreshButtonStatus();
	}

	protected void refreshButtonStatus() {
		// OK is enabled only when all three fields have non-whitespace text; a field holding only
		// spaces keeps it disabled.
		this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(userName.getText().toString().trim().length() > 0 && password.getText().toString().trim().length() > 0 && label.getText().toString().trim().length() > 0);
	}

	abstract protected void onAuth(String userName, String password, String label);
}
