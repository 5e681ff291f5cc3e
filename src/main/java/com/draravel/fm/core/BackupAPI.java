/*
 * Tells the backup service that the data changed; below API level 8 it does nothing.
 */
package com.draravel.fm.core;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Asks the system to run BackupAgent, which saves the donate flag.
 */
public class BackupAPI {

	public static void requestBackup(Context context) {
		if (Constants.API_LEVEL >= 8) {
			new BackupManager(context).dataChanged();
		}
	}
}
