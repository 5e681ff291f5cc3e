/*
 * Declares dispose, which is given a Context for whatever the cleanup needs.
 */
package com.draravel.fm.network;

import android.content.Context;

/**
 * A saved place that has something to clean up when it is deleted.
 */
public interface IDisposable {
	void dispose(Context context);
}
