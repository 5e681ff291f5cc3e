/*
 * Adds a "contains" line and replaces the size with totals computed in an AsyncTask. Each show
 * first clears info so both lines read as computing, and shows the details at once before
 * counting. When the count returns on the UI thread, the text is rebuilt only if the dialog still
 * shows the same file.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.os.AsyncTask;

import com.draravel.fm.R;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.IFolderLength;

/**
 * The details of a folder with the count and size of the files below it, summed in the background.
 */
public class FolderDetailsDialog extends FileDetailsDialog {

	/**
	 * null while the files are being counted.
	 */
	private FileHelper.TaskInfo info;

	public FolderDetailsDialog(Context context) {
		super(context);
	}

	@Override
	protected void prepareContents() {
		// Cleared before super.prepareContents, so the first text shows computing rather than the
		// previous folder's numbers.
		info = null;
		super.prepareContents();

		// Captured for comparison in onPostExecute: a later show with another file changes file,
		// and the stale result is then dropped.
		final IFileWrapper counted = file;
		new AsyncTask<Void, Void, FileHelper.TaskInfo>() {
			@Override
			protected FileHelper.TaskInfo doInBackground(Void... params) {
				FileHelper.TaskInfo result = new FileHelper.TaskInfo();
				count(result);
				return result;
			}

			@Override
			protected void onPostExecute(FileHelper.TaskInfo result) {
				// The dialog may show another folder by now.
				if (counted == file) {
					info = result;
					refresh();
				}
			}
		}.execute();
	}

	/**
	 * Runs in the background. A remote folder gives its length only; its file count stays unknown.
	 */
	protected void count(FileHelper.TaskInfo info) {
		if (file instanceof IFolderLength) {
			info.length = ((IFolderLength) file).getFolderLength();
			// -1 marks the count as unknown, which getContains shows as N/A.
			info.size = -1;
		} else {
			FileHelper.getTaskInfo(file, info, null);
		}
	}

	@Override
	protected String getDetails() {
		return super.getDetails() + '\n' + getContains();
	}

	protected String getContains() {
		// Three cases: null while counting, -1 for unknown, otherwise the number; for example, a
		// size of 12 shows as 12.
		String count = info == null ? getContext().getString(R.string.computing) : info.size == -1 ? "N/A" : String.valueOf(info.size);
		return getContext().getString(R.string.detailContains, count);
	}

	@Override
	protected String getSize() {
		return info == null ? getContext().getString(R.string.computing) : PropertiesHelper.getSizeDetails(info.length);
	}
}
