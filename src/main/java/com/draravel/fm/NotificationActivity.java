/*
 * Shows a cancel-or-continue prompt for the background job whose id comes in the intent, and
 * closes the screen whenever that prompt goes away. A new intent for the running screen replaces
 * the current prompt instead of stacking a second one.
 */
package com.draravel.fm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.AbstractProgressDialog;

/**
 * Opened from the notification of a job sent to the background: offers to cancel the job. The
 * job's dialog is not shown again, since showing it would start its work a second time.
 */
public class NotificationActivity extends BaseActivity {

	/**
	 * The prompt now on screen. It is kept so that a later intent can take it down before showing
	 * its own.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);

		showJob(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		showJob(intent);
	}

	private void showJob(Intent intent) {
		if (dialog != null) {
			// The old prompt's dismiss listener is cleared first, since it would call finish and
			// close the screen just as the new prompt opens.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}

		// The job may have ended since the notification was tapped.
		final AbstractProgressDialog job = AbstractProgressDialog.progressDialogRegistry.get(intent.getIntExtra(
				Constants.NOTIFICATION_ID, -1));
		// A job that is missing or already aborted leaves nothing to ask about, so the screen
		// closes at once.
		if (job == null || job.isAbort()) {
			finish();
			return;
		}

		dialog = new AlertDialog.Builder(this).setTitle(R.string.run_in_background).setMessage(R.string.cancelJob)
				.setPositiveButton(R.string.cancelJobOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						job.abort();
					}
				}).setNegativeButton(R.string.continueJob, null).create();
		// Any way the prompt closes ends the screen, so the continue button needs no listener of
		// its own.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
