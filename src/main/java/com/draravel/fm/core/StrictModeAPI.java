/*
 * Replaces the calling thread's StrictMode policy with one that allows everything; below API level
 * 9 it does nothing.
 */
package com.draravel.fm.core;

import android.os.StrictMode;

/**
 * Lets the calling thread do disk and network work (the root shell and mounts run on the UI thread).
 */
public class StrictModeAPI {

	public static void permitAll() {
		if (Constants.API_LEVEL >= 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
	}
}
