package com.draravel.fm.action;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.MultiSelectionHelper;

/**
 * The Action implementation for "Cut" command.
 */
public class CutAction extends SelectionAwareAction<FileManager> {

    /**
     * Instantiates a new {@link CutAction}.
     *
     * @param context The context.
     */
    public CutAction(FileManager context, ActionType type) {
        super(R.drawable.l_cut, R.string.cut, R.drawable.d_cut, context, type);
    }

    /**
     * Return the whether there is multi-selection.
     */
    @Override
    protected boolean isMultiEnabled() {
        // Enabled whenever anything is multi-selected. Whether the sources can be removed is
        // decided by isMultiVisible.
        return !MultiSelectionHelper.getInstance().isEmpty();
    }

    /**
     * Cut the multi-selection.
     */
    @Override
    protected void onMultiAction() {
        Clipboard clipboard = Clipboard.getInstance();
        clipboard.setContents(MultiSelectionHelper.getInstance().getSelections(), Clipboard.CUT);

        context.changeSelectionMode();
    }

    /**
     * Cut the current selection.
     */
    @Override
    protected void onSingleAction() {
        Clipboard clipboard = Clipboard.getInstance();
        clipboard.setContent(selectedFile, Clipboard.CUT);
        // Same mode handling as CopyAction: switch selection mode in multi-selection, otherwise
        // restore the standard toolbar.
        if (MultiSelectionHelper.getInstance().isMultiSelection()) {
            context.changeSelectionMode();
        } else {
            context.resetStandardToolbar();
        }
    }

    /**
     * Return whether there is selected file which is writable.
     */
    @Override
    protected boolean isSingleVisible() {
        // A cut removes the source, so the item shows only for a writable selection. With no
        // selection it is hidden.
        if (selectedFile != null) {
            return selectedFile.canWrite();
        }

        return false;
    }

    /**
     * Return whether the folder to view is writable.
     */
    @Override
    protected boolean isMultiVisible() {
        // In multi mode, writability is judged by the folder being viewed, not by each selected
        // file.
        if (context.getCurrentFolder() != null) {
            return context.getCurrentFolder().canWrite();
        }
        return false;
    }

}
