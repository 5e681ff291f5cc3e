/*
 * Menu action that asks for a new name in a NewNameDialog prefilled with the current name and
 * hands the result to a RenameClickListener bound to this action. RenameTask later reaches the
 * file and the activity through that listener, via selectedFile and contextMenuHelper.
 */
package com.draravel.fm.core;

import android.app.Dialog;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.dialog.NewNameDialog;

class RenameAction extends BaseAction<FileManager> {

    /**
     * Kept so the rename dialog and RenameTask can reach fileManager.
     */
    final ContextMenuHelper contextMenuHelper;

    RenameAction(ContextMenuHelper contextMenuHelper, int iconRes, int labelRes, FileManager fileManager) {
        super(iconRes, labelRes, fileManager);
        this.contextMenuHelper = contextMenuHelper;
    }

    @Override
    public void onAction() {
        // get the new filename via dialog and then rename it
        NewNameDialog nameDialog = new NewNameDialog(contextMenuHelper.fileManager, selectedFile.getName(),
                R.string.renameFile, R.string.renameFileDesc, new RenameClickListener(this)) {
            @Override
            protected void validateFileName(String str) {
                // After the base validation, the positive button is re-enabled when the name
                // differs only in letter case, such as "photo.jpg" to "Photo.JPG"; an identical
                // name is not re-enabled here.
                super.validateFileName(str);
                // allow renaming when only the letter case changes
                if (selectedFile != null && str != null) {
                    String oldName = selectedFile.getName();
                    if (str.equalsIgnoreCase(oldName) && !str.equals(oldName)) {
                        getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            }
        };
        nameDialog.show();
    }

    @Override
    public boolean isEnabled() {
        // Read-only files fail this check, so ContextMenuHelper drops the action from the menu.
        return selectedFile.canWrite();
    }
}
