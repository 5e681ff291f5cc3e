package com.draravel.fm.action;

import android.content.Context;

import com.draravel.fm.R;
import com.draravel.fm.dialog.FileDetailsDialog;
import com.draravel.fm.dialog.FolderDetailsDialog;
import com.draravel.fm.dialog.MultiDetailsDialog;
import com.draravel.fm.model.IFileWrapper;

/**
 * The Action implementation for "Details" command.
 */
public class DetailsAction extends SelectionAwareAction<Context> {

    /**
     * Instantiates a new {@link DetailsAction}.
     *
     * @param context The context.
     */
    public DetailsAction(Context context, ActionType type) {
        super(R.drawable.l_detail, R.string.details, context, type);
    }

    /**
     * Always enable multi-selection.
     */
    @Override
    protected boolean isMultiEnabled() {
        // Always enabled, even with nothing selected.
        return true;
    }

    /**
     * Display the details of all the selections.
     */
    @Override
    protected void onMultiAction() {
        // No selection list is passed; the dialog is built from the context alone.
        MultiDetailsDialog multiDetaisDialog = new MultiDetailsDialog(context);
        multiDetaisDialog.show();
    }

    /**
     * Display the details of the selection.
     */
    @Override
    protected void onSingleAction() {
        // With no selection nothing is shown. isSingleEnabled keeps this from running when the
        // type is SINGLE.
        if (selectedFile != null) {
            showDetails(selectedFile);
        }
    }

    private void showDetails(IFileWrapper selectedFile) {
        // Folders and files use different detail dialogs.
        if (selectedFile.isDirectory()) {
            FolderDetailsDialog folderDetailsDlg = new FolderDetailsDialog(context);
            folderDetailsDlg.setInput(selectedFile);
            folderDetailsDlg.show();
        } else {
            FileDetailsDialog fileDetailsDlg = new FileDetailsDialog(context);
            fileDetailsDlg.setInput(selectedFile);
            fileDetailsDlg.show();
        }
    }

}
