/*
 * Renames the selected file off the UI thread and reports the result on it. doInBackground builds
 * the target from params[0] as a sibling in the same parent and returns it paired with renameTo's
 * result. onPostExecute dismisses any progress dialog, then refreshes the list and updates the
 * media store on success, or shows a toast on failure. All state is read through the listener's
 * renameAction and its contextMenuHelper.
 */
package com.draravel.fm.core;

import android.os.AsyncTask;
import android.widget.Toast;

import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;
import android.util.Pair;

import java.io.File;

/**
 * Rename async task
 *
 */
class RenameTask extends AsyncTask<String, Void, Pair<IFileWrapper, Boolean>> {

    final RenameClickListener listener;

    RenameTask(RenameClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected Pair<IFileWrapper, Boolean> doInBackground(String... params) {
        // The target lives in the same parent, so a rename never moves the file to another folder.
        IFileWrapper parent = listener.renameAction.selectedFile.getParentFile();
        IFileWrapper targetWrapper = parent.getFile(listener.renameAction.contextMenuHelper.fileManager, params[0]);
        return new Pair<IFileWrapper, Boolean>(targetWrapper, listener.renameAction.selectedFile.renameTo(targetWrapper));
    }

    @Override
    protected void onPreExecute() {
        // Progress is shown and later dismissed under the same asyncLoad check, so the two calls
        // stay paired.
        if (listener.renameAction.selectedFile.asyncLoad()) {
            listener.renameAction.contextMenuHelper.fileManager.showProgressDialog(false, null);
        }
    }

    @Override
    protected void onPostExecute(Pair<IFileWrapper, Boolean> result) {

        if (listener.renameAction.selectedFile.asyncLoad()) {
            listener.renameAction.contextMenuHelper.fileManager.dismissProgressDialog();
        }

        // On success, media store updates apply only when both the old and the new content are
        // local Files.
        if (result.second) {
            // update list
            listener.renameAction.contextMenuHelper.fileManager.refreshContent(true);
            Object content = listener.renameAction.selectedFile.getContent();
            if (content instanceof File) {
                if (result.first != null && result.first.getContent() instanceof File) {
                    File newFile = (File) result.first.getContent();
                    // A folder rename triggers a mount broadcast so the whole tree is rescanned; a
                    // single file is handled entry by entry below.
                    if (newFile.isDirectory()) {
                        // send mounted broadcast to forcibly refresh the media store
                        FileHelper.sendMediaMountBroadcast(newFile,
                                listener.renameAction.contextMenuHelper.fileManager);
                    } else {
                        // only delete the old file in media store if the new name is different from old name (considering case sensitive)
                        if (!listener.renameAction.selectedFile.getName().equalsIgnoreCase(newFile.getName())) {
                            MediaAPI.deleteFileInMediaStore(listener.renameAction.contextMenuHelper.fileManager.getContentResolver(),
                                    ((File) content).getPath());
                        }

                        // add new file to media store
                        FileHelper.sendMediaScanBroadcast(newFile,
                                listener.renameAction.contextMenuHelper.fileManager);
                    }
                }
            }
        } else {// just a toast if we failed
            // Failure only shows a toast; the list is not refreshed.
            Toast.makeText(listener.renameAction.contextMenuHelper.fileManager, R.string.operation_failed,
                    Toast.LENGTH_LONG).show();
        }
    }
}
