/*
 * Builds the long-press menu for a file: it collects a fixed, ordered list of actions, gives each
 * the pressed file, drops those that are disabled or hidden or that cannot handle a
 * multi-selection, and shows the rest in a reused dialog. Whether the menu acts on one file or
 * many is decided once from MultiSelectionHelper and passed to each selection-aware action. The
 * bookmark and menu dialogs are created on first use and then kept on this instance.
 */
package com.draravel.fm.core;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.CopyAction;
import com.draravel.fm.action.CutAction;
import com.draravel.fm.action.DeleteAction;
import com.draravel.fm.action.DetailsAction;
import com.draravel.fm.action.ExtractAction;
import com.draravel.fm.action.SelectionAwareAction;
import com.draravel.fm.action.ShareAction;
import com.draravel.fm.action.ZipAction;
import com.draravel.fm.dialog.BookmarkDialog;
import com.draravel.fm.dialog.ContextMenuBaseDialog;
import com.draravel.fm.dialog.ContextMenuDialog;
import com.draravel.fm.dialog.PermissionDialog;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.model.CompressEntryWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContextMenuHelper {

    /**
     * Package-private because RenameAction and RenameTask reach the activity through
     * contextMenuHelper.fileManager.
     */
    FileManager fileManager;

    /**
     * Created lazily by the bookmark action and reused; each use replaces its input with a new
     * Bookmark.
     */
    private BookmarkDialog bookmarkDialog;

    /**
     * Created lazily in showContextMenuDialog and reused across menus, so its selection, owner and
     * input are reset on every show.
     */
    private ContextMenuDialog contextMenuDialog;

    public ContextMenuHelper(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public void showContextMenu(final IFileWrapper selectedFile) {
        // A null file shows nothing.
        if (selectedFile == null) {
            return;
        }

        // differentiate context menu between MultiAction and SingleAction
        SelectionAwareAction.ActionType type = SelectionAwareAction.ActionType.SINGLE;
        if (MultiSelectionHelper.getInstance().isMultiSelection()) {
            // MULTI needs more than one selected item and the pressed file among them; with three
            // files selected but an unselected file pressed, the menu stays SINGLE.
            if (MultiSelectionHelper.getInstance().getSelections().size() > 1
                    && MultiSelectionHelper.getInstance().contains(selectedFile)) {
                type = SelectionAwareAction.ActionType.MULTI;
            }
        }

        // Insertion order is the order items appear in the menu.
        final List<Action> actions = new ArrayList<Action>();

        // 1) Details
        actions.add(new DetailsAction(fileManager, type));

        // 2) Open
        actions.add(new BaseAction<FileManager>(R.drawable.l_open,
                R.string.open, fileManager) {

            @Override
            public void onAction() {
                if (selectedFile != null) {
                    // Only local, non-directory .zip or .rar files, matched case-insensitively so
                    // "A.ZIP" counts, go to openSingleFile; everything else, including archive
                    // entries and folders, goes to openFile.
                    if ((selectedFile.getContent() instanceof File)
                            && !selectedFile.isDirectory()
                            && (selectedFile.getName().toLowerCase().endsWith(".zip") || selectedFile
                            .getName().toLowerCase().endsWith(".rar"))) {
                        NavigateHelper.openSingleFile(fileManager, selectedFile);
                    } else {
                        NavigateHelper.openFile(fileManager, selectedFile);
                    }
                }
            }
        });

        // 3) Copy
        actions.add(new CopyAction(fileManager, type));

        // 4) Delete
        actions.add(new DeleteAction(fileManager, type));

        // 5) Move
        actions.add(new CutAction(fileManager, type));

        // 6) Rename
        actions.add(new RenameAction(this, R.drawable.l_rename, R.string.rename, fileManager));

        // 7) Permission
        actions.add(new BaseAction<FileManager>(R.drawable.l_permissions,
                R.string.permission, fileManager) {

            @Override
            public void onAction() {
                PermissionDialog dialog = new PermissionDialog(fileManager);
                // The file is cast to ShellWrapper; the action only reaches the menu when
                // ShellHelper.canChangePermission accepts the file.
                dialog.setInput((ShellWrapper) selectedFile);
                dialog.show();
            }

            @Override
            public boolean isEnabled() {
                return ShellHelper.canChangePermission(selectedFile);
            }
        });

        // 8) Bookmark
        actions.add(new BaseAction<FileManager>(R.drawable.l_bookmark,
                R.string.bookmark, fileManager) {

            @Override
            public void onAction() {
                if (bookmarkDialog == null) {
                    bookmarkDialog = new BookmarkDialog(fileManager, false);
                }
                bookmarkDialog.setInput(new Bookmark(selectedFile.getPath()));
                bookmarkDialog.show();
            }

            @Override
            public boolean isEnabled() {
                // Encrypted archive entries cannot be bookmarked; every other file can.
                if (selectedFile instanceof CompressEntryWrapper) {
                    return !((CompressEntryWrapper) selectedFile).isEncrypted();
                } else {
                    return true;
                }
            }
        });

        // 9) Share
        actions.add(new ShareAction(fileManager, type));

        // 10) Extract
        actions.add(new ExtractAction(fileManager));

        // 11) Zip
        actions.add(new ZipAction(fileManager, type));

        // set the selection and remove disabled or invisible actions
        Iterator<Action> iter = actions.iterator();
        // setSelection runs before the checks so that tests such as RenameAction.isEnabled, which
        // reads selectedFile, judge the pressed file.
        while (iter.hasNext()) {
            Action action = iter.next();
            action.setSelection(selectedFile);
            if (action.isEnabled() && action.isVisible()) {
                // if it is a MultiAction and current action is an SingleAction
                // remove current action
                if (type == SelectionAwareAction.ActionType.MULTI
                        && !(action instanceof SelectionAwareAction)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the list.
                    iter.remove();
                }
            } else { // remove the actions we don't need
                iter.remove();
            }
        }

        // The filtered list may be empty if no action applies; it is still shown.
        showContextMenuDialog(selectedFile, actions, type);
    }

    private void showContextMenuDialog(IFileWrapper selectedFile, List<Action> actions, SelectionAwareAction.ActionType type) {
        if (contextMenuDialog == null) {
            contextMenuDialog = new ContextMenuDialog(fileManager) {
                @Override
                protected int getMenuItemRes() {
                    return R.layout.menu_item_thin;
                }
            };
        }

        // A single file is shown as the menu's owner; for a multi-selection a generic owner with
        // the multi-selection label and the app icon takes its place.
        if (type == SelectionAwareAction.ActionType.SINGLE) {
            contextMenuDialog.setSelection(selectedFile);
        } else {
            // for multiSelection, show a type dialog
            contextMenuDialog
                    .setMenuOwner(new ContextMenuBaseDialog.MenuOwner<IFileWrapper>(null) {
                        @Override
                        public String getName() {
                            return fileManager.getString(R.string.multiSelection);
                        }

                        @Override
                        public int getIcon() {
                            return R.drawable.icon;
                        }
                    });
        }
        // Input is set after the owner or selection so the dialog shows the items under the
        // matching header.
        contextMenuDialog.setInput(actions);
        contextMenuDialog.show();
    }
}
