package com.draravel.fm.action;

import android.content.Context;

import com.draravel.fm.model.IFileWrapper;

/**
 * the super class for all the action implementations.
 *
 * @param <T> the context(usually the Activity) for the action.
 */
public abstract class BaseAction<T extends Context> extends Action {

    /**
     * Kept for the action's whole life. Subclasses use it to open dialogs and reach the activity's
     * state.
     */
    protected T context;

    //current selection(s)
    public IFileWrapper selectedFile;

    /**
     * Instantiates a new {@link BaseAction}.
     * The T context is usually the Activity.
     *
     * @param iconRes  The icon resource id for the {@link Action}
     * @param labelRes The label to display.
     * @param context  The context.
     */
    public BaseAction(int iconRes, int labelRes, T context) {
        super();
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.context = context;
    }

    /**
     * Runs the three-argument constructor first, so darkIconRes replaces Action's default of -1.
     * The shorter constructor leaves it at -1.
     */
    public BaseAction(int iconRes, int labelRes, int darkIconRes, T context) {
        this(iconRes, labelRes, context);
        this.darkIconRes = darkIconRes;
    }

    @Override
    public void setSelection(IFileWrapper selection) {
        // Stored as given, and null is allowed. SelectionAwareAction treats a null selection as
        // disabled.
        this.selectedFile = selection;
    }

    /**
     * The action is always enabled.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * The action is always visible.
     */
    @Override
    public boolean isVisible() {
        return true;
    }

}
