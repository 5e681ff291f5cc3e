/*
 * Opens the file named by a VIEW intent's data, both when the activity starts and when a new
 * intent reaches it, then finishes once navigation calls back. The transparent theme is picked
 * from the theme preference before the activity is created.
 */
package com.draravel.fm;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.NavigateHelper;

public class ShortcutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate to take effect; any value other than
		// "THEME_LIGHT" gets the dark variant.
		String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", Constants.THEME_DEFAULT);
		if ("THEME_LIGHT".equals(theme)) {
			setTheme(R.style.AppTheme_Light_Transparent);
		} else {
			setTheme(R.style.AppTheme_Dark_Transparent);
		}
		super.onCreate(savedInstanceState);

		viewFileByIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		viewFileByIntent(intent);
	}

	/**
	 * Open files from the intent associated with setData method
	 */
	private void viewFileByIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			String uri = intent.getData().toString();

			// For URIs that contain the app's package name, only the text after the first '=' is
			// decoded and opened; with no '=' nothing opens.
			if (uri.contains("com.draravel.fm")) {
				int index = uri.indexOf('=');
				if (index > 0) {
					openFile(FileParser.decodeURI(uri.substring(index + 1)));
				}
			} else {
				openFile(FileParser.decodeURI(uri));
			}

		}
	}

	private void openFile(String path) {
		Log.i("com.draravel.fm", "Open file by intent: " + path);
		NavigateHelper.openFile(this, path, new NavigateHelper.CallBack() {

			@Override
			public void callBack() {
				// Guards against finishing an activity that is already finishing.
				if (!isFinishing()) {
					finish();
				}
			}
		});
	}

}
