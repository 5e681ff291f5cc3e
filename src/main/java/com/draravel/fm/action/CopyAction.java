package com.draravel.fm.action;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.MultiSelectionHelper;

/**
 * The Action implementation for "Copy" command.
 */
public class CopyAction extends SelectionAwareAction<FileManager> {

    /**
     * Instantiates a new {@link CopyAction}.
     *
     * @param context The context.
     */
    public CopyAction(FileManager context, ActionType type) {
        super(R.drawable.l_copy, R.string.copy, R.drawable.d_copy, context, type);
    }

    /**
     * Copy the single selection.
     */
    @Override
    protected void onSingleAction() {
        Clipboard clipboard = Clipboard.getInstance();
        clipboard.setContent(selectedFile, Clipboard.COPY);
        // A single copy can also start while multi-selection is active. In that case the selection
        // mode is switched; otherwise only the standard toolbar is restored.
        if (MultiSelectionHelper.getInstance().isMultiSelection()) {
            context.changeSelectionMode();
        } else {
            context.resetStandardToolbar();
        }
    }

    /**
     * Return whether there is multi-selection.
     */
    @Override
    protected boolean isMultiEnabled() {
        // Enabled as soon as one file is multi-selected. Copying asks for no write access.
        return !MultiSelectionHelper.getInstance().isEmpty();
    }

    /**
     * Copy the multi selection.
     */
    @Override
    protected void onMultiAction() {
        Clipboard clipboard = Clipboard.getInstance();
        clipboard.setContents(MultiSelectionHelper.getInstance().getSelections(), Clipboard.COPY);
        // Multi copy always switches selection mode after the clipboard is filled.
        context.changeSelectionMode();
    }
}
