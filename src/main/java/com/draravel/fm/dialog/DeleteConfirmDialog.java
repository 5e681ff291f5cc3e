/*
 * Asks the user to confirm deleting the files listed in the dialog, then deletes them in a
 * background task while a progress dialog shows. Each file goes through FileHelper.delete, which
 * also gathers paths to remove from the media store in one batch afterwards. Files that fail are
 * shown in a DeleteErrorDialog. Subclasses supply refreshContent, which runs on the UI thread once
 * deletion ends.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.draravel.fm.R;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MediaAPI;
import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.List;

public abstract class DeleteConfirmDialog extends TextListDialog {

	/**
	 * Created on the first confirm and reused if the same dialog confirms again.
	 */
	private DummyProgressDialog progressDialog;

	public DeleteConfirmDialog(Context context) {
		super(context);
		setText(R.string.deleteConfirmDesc);
		setTitle(R.string.deleteConfirm);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, List<IFileWrapper>>() {

					@Override
					protected List<IFileWrapper> doInBackground(Void... params) {
						// Copies the items first, so the background loop works on its own fixed
						// list rather than on the adapter's collection.
						List<IFileWrapper> toDeleted = new ArrayList<IFileWrapper>();
						toDeleted.addAll(adapter.getItems());

						List<IFileWrapper> errorFiles = deleteFiles(toDeleted);
						return errorFiles;
					}

					@Override
					protected void onPreExecute() {
						if (progressDialog == null)
							progressDialog = new DummyProgressDialog(getContext());
						progressDialog.show();
					}

					@Override
					protected void onPostExecute(List<IFileWrapper> errorFiles) {
						// A failure while dismissing the progress dialog is swallowed, so the
						// error report and refresh below still run.
						try {
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
						} catch (Throwable e) {
							// ignore
						}

						try {
							if (errorFiles != null && !errorFiles.isEmpty()) {
								DeleteErrorDialog dialog = new DeleteErrorDialog(getContext());
								dialog.setFiles(errorFiles);
								dialog.show();
							}

							// Runs whether or not any file failed, so the view reflects the files
							// that were removed.
							refreshContent();
						} catch (Throwable e) {
							// ignore
						}
					}

				}.execute();

			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
	}

	private List<IFileWrapper> deleteFiles(List<IFileWrapper> items) {
		List<IFileWrapper> errorFiles = new ArrayList<IFileWrapper>();
		// FileHelper.delete fills this with paths to drop from the media store. They are sent in
		// one call after the loop, even if some deletions failed.
		List<String> mediaStoreDeletes = new ArrayList<String>();
		for (IFileWrapper file : items) {
			boolean deleted = FileHelper.delete(file, mediaStoreDeletes);
			if (!deleted) {
				errorFiles.add(file);
				Log.e("com.draravel.fm", "delete file error: " + file.getPath());
			}
		}
		MediaAPI.deleteFilesInMediaStore(getContext().getContentResolver(), mediaStoreDeletes);
		return errorFiles;
	}

	protected abstract void refreshContent();

}
