/*
 * Reads the theme and font-size preferences each time it is asked, and turns them into a style
 * resource or a text size.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.draravel.fm.R;

/**
 * The theme and list font size that the settings choose.
 */
public final class ThemeManager {

	/**
	 * The two lines of a list row: the name, and the details below it.
	 */
	public enum FontSize {
		FONT_MULTI_LARGE, FONT_MULTI_SMALL
	}

	private ThemeManager() {
	}

	/**
	 * Must run before super.onCreate.
	 */
	public static void applyActivityTheme(Activity activity) {
		String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("theme",
				Constants.THEME_DEFAULT);
		// Any stored value other than THEME_LIGHT selects the dark style.
		if (Constants.THEME_LIGHT.equals(theme)) {
			activity.setTheme(R.style.AppTheme_Light);
		} else {
			activity.setTheme(R.style.AppTheme_Dark);
		}
	}

	/**
	 * @return the size in sp of the given line at the chosen font size (normal, large or extra large)
	 */
	public static float getFontSize(Context context, FontSize size) {
		String font = PreferenceManager.getDefaultSharedPreferences(context).getString("fontSize",
				Constants.FONT_NORMAL);
		// Normal is step 0, large is 1 and extra large is 2. Any other stored value counts as
		// normal.
		int step = Constants.FONT_EXTRA_LARGE.equals(font) ? 2 : Constants.FONT_LARGE.equals(font) ? 1 : 0;
		// Each step adds 3 sp, so the name line is 18, 21 or 24 and the details line is 12, 15 or
		// 18.
		return (size == FontSize.FONT_MULTI_LARGE ? 18 : 12) + 3 * step;
	}
}
