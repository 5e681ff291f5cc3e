/*
 * Collects a password for a named file in a masked field. OK stores the text, or null when it is
 * empty; Cancel stores nothing. The dismiss override notifies the lock after the dialog closes, so
 * the waiting thread can read getPassword once it wakes.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;

/**
 * Asks for the password of an archive for a worker thread that waits on the lock. However the
 * dialog closes, the lock is notified.
 */
public class PasswordDialog extends BaseDialog {

	private IFileWrapper file;
	private Object lock;
	private EditText input;
	private String password;

	public PasswordDialog(Context context, IFileWrapper file, Object lock) {
		super(context);
		this.file = file;
		this.lock = lock;
		setTitle(R.string.password);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString();
				// An empty field counts as no password, so the caller sees the same null as for
				// Cancel.
				password = text.length() == 0 ? null : text;
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	/**
	 * @return the password given with OK; null when none was given
	 */
	public String getPassword() {
		return password;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// notify wakes a single waiter. The platform runs the OK listener before it dismisses, so
		// the password is already set when that waiter wakes.
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.new_name, null, false);
		((TextView) root.findViewById(R.id.text)).setText(getContext().getString(R.string.passwordDesc, file.getName()));
		input = (EditText) root.findViewById(R.id.input);
		// The password variation masks the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return root;
	}

	@Override
	protected void prepareContents() {
	}
}
