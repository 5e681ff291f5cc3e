/*
 * Pairs a fixed button descriptor with a visibility flag that can be changed in place.
 */
package com.draravel.fm.core;

/**
 * A toolbar button and whether it is shown.
 */
public class ToolbarActionDescriptorStatus {
	public final ToolbarActionDescriptor descriptor;
	public boolean visible;

	public ToolbarActionDescriptorStatus(ToolbarActionDescriptor descriptor, boolean visible) {
		this.descriptor = descriptor;
		this.visible = visible;
	}
}
