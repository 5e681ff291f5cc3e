/*
 * Shows a bare indeterminate spinner with no title. Back closes it only when it was made
 * cancelable, and a touch outside never does.
 */
package com.draravel.fm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner with no text, shown while a short job runs.
 */
public class DummyProgressDialog extends Dialog {

	public DummyProgressDialog(Context context) {
		this(context, false);
	}

	public DummyProgressDialog(Context context, boolean cancelable) {
		super(context);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
	}
}
