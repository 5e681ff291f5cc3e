// Stand-in for com.google.ads.AdView of the legacy AdMob SDK, which no registry serves.
// Written from the project's calls (FMHelp, SDAnalysis): an empty layout that never shows an ad.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	/**
	 * The size and ad unit id are ignored; the SDK's AdView uses both.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
		// no ad service: nothing is loaded
	}
}
