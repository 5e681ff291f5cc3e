/*
 * Describes a toolbar button by fixed resource ids and builds its live action on demand for a
 * given browser screen, so one descriptor can serve each new screen.
 */
package com.draravel.fm.core;

import com.draravel.fm.FileManager;
import com.draravel.fm.action.Action;

/**
 * A button that the toolbar can hold; the toolbar set-up lists these by id, icon and label.
 */
public abstract class ToolbarActionDescriptor {
	public final int actionId;
	public final int iconRes;
	public final int labelRes;

	public ToolbarActionDescriptor(int actionId, int iconRes, int labelRes) {
		this.actionId = actionId;
		this.iconRes = iconRes;
		this.labelRes = labelRes;
	}

	public abstract Action createToolbarAction(FileManager fileManager);
}
