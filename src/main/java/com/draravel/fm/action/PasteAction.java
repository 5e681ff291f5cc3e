/*
 * Pasting is enabled only when the clipboard has content and the current folder can take it: the
 * folder must be writable, or be a zip file or zip entry that is not encrypted. When exactly one
 * non-directory item is on the clipboard and its name already exists in the current folder, a
 * NewNameDialog lets the user rename or override, and either choice starts a PasteDialog. Every
 * other case starts a plain PasteDialog. Visibility depends only on whether the clipboard has
 * content.
 */
package com.draravel.fm.action;

import android.content.DialogInterface;
import android.widget.Toast;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.dialog.NewNameDialog;
import com.draravel.fm.dialog.PasteDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ZipEntryWrapper;
import com.draravel.fm.model.ZipFileWrapper;

/**
 * The Action implementation for "Paste" command.
 */
public class PasteAction extends BaseAction<FileManager> {

    /**
     * Instantiates a new {@link PasteAction}.
     *
     * @param context The context.
     */
    public PasteAction(FileManager context) {
        super(R.drawable.l_paste, R.string.paste, R.drawable.d_paste, context);
    }

    /**
     * Return whether there is clipboard content for pasting.
     */
    @Override
    public boolean isEnabled() {
        IFileWrapper file = this.context.getCurrentFolder();
        // A null folder or an empty clipboard falls through to false.
        if (file != null && !Clipboard.getInstance().isEmpty()) {
            if (file.canWrite()) {
                return true;
            } else if (file instanceof ZipFileWrapper){
                ZipFileWrapper zip = (ZipFileWrapper) file;
                return !zip.isEncrypted();
            }else if( file instanceof ZipEntryWrapper){
				ZipEntryWrapper entry = (ZipEntryWrapper) file;
				return !entry.isEncrypted();
			}
        }

        return false;
    }

    /**
     * Paste the clipboard content.
     */
    @Override
    public void onAction() {
        // The name check runs only for a single clipboard item; two or more items go straight to
        // the plain PasteDialog.
        if (Clipboard.getInstance().getContents().size() == 1) {
            IFileWrapper file = Clipboard.getInstance().getContents().get(0);
            IFileWrapper currentFolder = this.context.getCurrentFolder();

            if (currentFolder == null) {
                Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            // check file name duplication
            if (!file.isDirectory() && currentFolder.checkExist(context, file.getName())) {
                // The first button pastes under the name the user types, and the override button
                // replaces the existing file.
                new NewNameDialog(context, file.getName(), R.string.pasteFile, R.string.nameDuplicate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = ((NewNameDialog) dialog).getNewName();
                                PasteDialog pasteDlg = new PasteDialog(context, newName);
                                pasteDlg.show();
                            }
                        }, R.string.override, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 10: override the existing file
                        PasteDialog pasteDlg = new PasteDialog(context, PasteDialog.OVERRIDE_EXISTING);
                        pasteDlg.show();
                    }
                }).show();
                // Return so the plain paste dialog below is not also shown.
                return;
            }
        }

        PasteDialog dialog = new PasteDialog(context);
        dialog.show();
    }

    /**
     * Return whether there is clipboard content for pasting.
     */
    @Override
    public boolean isVisible() {
        // The current folder is not checked here, so Paste can be visible while isEnabled returns
        // false.
        return !Clipboard.getInstance().isEmpty();
    }

}
