/*
 * Tries to build a WebView and destroy it at once. Any throwable, errors included, is taken to
 * mean that no WebView can be used.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.webkit.WebView;

/**
 * Tells whether a WebView can be made on this device; the ad banner and the help page need one.
 */
public class WebViewChecker {

	public static boolean isWebViewReady(Context context) {
		try {
			new WebView(context).destroy();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
