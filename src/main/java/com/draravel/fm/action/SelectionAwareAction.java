package com.draravel.fm.action;

import android.content.Context;

/**
 * the abstract implementation class for selection-aware actions.
 * There are two type of action: {@link ActionType#SINGLE} and {@link ActionType#MULTI}
 *
 *
 * @param <T> the context(usually the Activity) for the action.
 */
public abstract class SelectionAwareAction<T extends Context> extends BaseAction<T> {

	/**
	 * Fixed at construction. It decides which of the single or multi hooks every call uses.
	 */
	private ActionType type;

	/**
	 * the Action type: {@link SelectionAwareAction.ActionType#SINGLE} OR {@link SelectionAwareAction.ActionType#MULTI}
	 */
	public static enum ActionType {
		SINGLE,MULTI
	}

	/**
	 * Instantiates a new {@link SelectionAwareAction}.
	 * The T context is usually the Activity.
	 *
	 * @param iconRes   The icon resource id for the {@link SelectionAwareAction}
	 * @param labelRes  The label to display.
	 * @param context    The context.
	 * @param type The {@link ActionType}.
	 */
	public SelectionAwareAction(int iconRes, int labelRes, T context, ActionType type) {
		super(iconRes, labelRes, context);
		this.type = type;
	}

	public SelectionAwareAction(int iconRes, int labelRes, int darkIconRes, T context, ActionType type) {
		super(iconRes, labelRes, darkIconRes, context);
		this.type = type;
	}

	/**
	 * Single selection type is enabled when there is a selection.
	 *
	 * @return return true if a file is selected.
	 */
	protected boolean isSingleEnabled(){
		// Default: enabled for any non-null selection. Subclasses narrow this.
		return selectedFile != null;
	}

	/**
	 * judge the action enabled or not based on the {@link ActionType}.
	 *
	 */
	public final boolean isEnabled() {
		// Any type other than MULTI, including null, takes the single path. This method is final,
		// so subclasses customize through the single and multi hooks only.
		if (type == ActionType.MULTI) {
			return isMultiEnabled();
		}else{
			return isSingleEnabled();
		}
	}

	/**
	 * Open the corresponding action handling method based on current {@link ActionType}.
	 */
	public final void onAction() {
		// Final. Subclasses override onSingleAction and onMultiAction instead of this method.
		if (type == ActionType.MULTI) {
			onMultiAction();
		} else {
			onSingleAction();
		}
	}

	/**
	 * judge the action visible or not based on the {@link ActionType}.
	 *
	 */
	public final boolean isVisible() {
		// Same dispatch rule as isEnabled: only MULTI uses isMultiVisible.
		if (type == ActionType.MULTI) {
			return isMultiVisible();
		}else{
			return isSingleVisible();
		}
	}

	/**
	 * Single selection type visible default implement (always visible).
	 */
	protected boolean isSingleVisible(){
		return true;
	}

	/**
	 * Multi selection type visible default implement (always visible)
	 */
	protected boolean isMultiVisible(){
		return true;
	}


	/**
	 * check whether the multi selection type is enabled to act.
	 *
	 */
	protected abstract boolean isMultiEnabled();

	/**
	 * Multi selection type function for action.
	 */
	protected abstract void onMultiAction();

	/**
	 * Single selection type function for action.
	 */
	protected abstract void onSingleAction();


}
