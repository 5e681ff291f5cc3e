package com.draravel.fm.action;

import com.draravel.fm.model.IFileWrapper;

/**
 * The super class for various actions.
 */
public abstract class Action {

    // the resource identifier for the icon of the action
    public int iconRes;
    // the resource identifier for the label of the action
    public int labelRes;

    // the resource identifier for the dark theme icon of the action
    public int darkIconRes = -1;

    /**
     * return whether the action is enabled.
     *
     * @return return true if the action is enabled. Otherwise false.
     */
    public abstract boolean isEnabled();

    /**
     * return whether the action is visible.
     *
     * @return return true if the action is visible. Otherwise false.
     */
    public abstract boolean isVisible();

    /**
     * act on the {@link Action}.
     */
    public abstract void onAction();

    /**
     * set current selection(s) for the action.
     *
     * @param selection The file wrapper for current selection(s).
     */
    public abstract void setSelection(IFileWrapper selection);

    /**
     * SelectionAwareAction declares its own ActionType that hides this one. Inside it and its
     * subclasses, the simple name ActionType means that nested enum, not this one.
     */
    enum ActionType {
        SINGLE, MULTI, NONE
    }
}
