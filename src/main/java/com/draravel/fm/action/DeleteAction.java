package com.draravel.fm.action;

import android.content.Context;
import android.os.Environment;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.dialog.DeleteConfirmDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ZipEntryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Action implementation for "Delete" command.
 */
public class DeleteAction extends SelectionAwareAction<FileManager> {

    /**
     * Instantiates a new {@link DeleteAction}.
     *
     * @param context The context.
     */
    public DeleteAction(FileManager context, ActionType type) {
        super(R.drawable.l_delete, R.string.delete, R.drawable.d_delete, context, type);
    }

    /**
     * Display the confirm dialog for deleting.
     */
    @Override
    protected void onSingleAction() {
        // The dialog deletes only after confirmation. FMDeleteConfirmDialog refreshes the view
        // afterwards.
        DeleteConfirmDialog deleteConfirmDlg = new FMDeleteConfirmDialog(context);
        List<IFileWrapper> files = new ArrayList<IFileWrapper>();
        files.add(selectedFile);
        deleteConfirmDlg.setFiles(files);
        deleteConfirmDlg.show();
    }

    /**
     * Return whether the multi-selection is in writable status.
     *
     * @return return true if the multi-selection is in writable status.
     * Otherwise false.
     */
    @Override
    protected boolean isMultiEnabled() {
        // An empty multi-selection disables delete. Every item must pass the same rules as
        // isSingleVisible, and one failing item disables the whole action.
        if (!MultiSelectionHelper.getInstance().isEmpty()) {
            // The loop runs over its own list, built from the selections at this moment.
            List<IFileWrapper> selections = new ArrayList<IFileWrapper>();
            selections.addAll(MultiSelectionHelper.getInstance().getSelections());
            for (IFileWrapper selection : selections) {
                if (selection.getPath().equals(Environment.getExternalStorageDirectory().getPath())) {
                    return false;
                }
                // An unencrypted zip entry skips the write check. An encrypted one still needs
                // canWrite.
                if (selection instanceof ZipEntryWrapper) {
                    ZipEntryWrapper entry = (ZipEntryWrapper) selection;
                    // unencrypted zip entries can always be deleted
                    if (!entry.isEncrypted()) {
                        continue;
                    }
                }

                if (!selection.canWrite()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Display the confirm dialog for deleting.
     */
    @Override
    protected void onMultiAction() {
        DeleteConfirmDialog deleteConfirmDlg = new FMDeleteConfirmDialog(context);
        // The dialog gets its own list, separate from the collection returned by getSelections.
        List<IFileWrapper> selections = new ArrayList<IFileWrapper>();
        selections.addAll(MultiSelectionHelper.getInstance().getSelections());
        deleteConfirmDlg.setFiles(selections);
        deleteConfirmDlg.show();
    }

    /**
     * Return whether there is selected file which is writable.
     */
    @Override
    protected boolean isSingleVisible() {
        // The external storage root is never deletable and a null selection hides the action. An
        // unencrypted zip entry is shown without a write check; anything else must be writable.
        if (selectedFile != null) {
            if (selectedFile.getPath().equals(Environment.getExternalStorageDirectory().getPath())) {
                return false;
            }

            if (selectedFile instanceof ZipEntryWrapper) {
                ZipEntryWrapper entry = (ZipEntryWrapper) selectedFile;
                if (!entry.isEncrypted()) {
                    return true;
                }
            }

            return selectedFile.canWrite();
        }

        return false;
    }

    /**
     * An inner class, so the refresh can reach the enclosing action's FileManager.
     */
    class FMDeleteConfirmDialog extends DeleteConfirmDialog {
        public FMDeleteConfirmDialog(Context context) {
            super(context);
        }

        /**
         * refresh the content and mode of current view after deleting.
         */
        @Override
        protected void refreshContent() {
            // Reloads the folder first, then switches selection mode only while multi-selection is
            // active.
            DeleteAction.this.context.refreshContent(true);
            if (MultiSelectionHelper.getInstance().isMultiSelection()) {
                DeleteAction.this.context.changeSelectionMode();
            }
        }
    }
}
