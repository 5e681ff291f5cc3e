/*
 * Runs work off the UI thread while a modal spinner is shown. It dismisses the spinner when the
 * work ends or is cancelled, and passes the result to doPostExecute on the UI thread. Subclasses
 * supply doInBackground and doPostExecute.
 */
package com.draravel.fm.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draravel.fm.dialog.DummyProgressDialog;

/**
 * A background task that shows a spinner while it runs; a cancelable spinner cancels the task.
 */
public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private final Dialog progressDialog;

	public ProgressTask(Context context) {
		this(context, false);
	}

	public ProgressTask(Context context, boolean cancelable) {
		progressDialog = new DummyProgressDialog(context, cancelable);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the spinner cancels the task with interrupt. onPostExecute then never
				// runs, so doPostExecute is skipped.
				cancel(true);
			}
		});
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		progressDialog.dismiss();
		doPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// On cancel the spinner is closed, but the subclass hears nothing.
		progressDialog.dismiss();
	}

	protected abstract void doPostExecute(Result result);
}
