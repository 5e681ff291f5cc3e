/*
 * Shows the help page through the inherited HTMLViewer and, for users without the stored donate
 * flag, adds a banner ad below it. onCreate only builds and attaches the banner, while onResume
 * loads an ad or hides the banner. Because onResume re-reads the flag each time, a donation made
 * while this screen was in the background hides the banner on return.
 */
package com.draravel.fm;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.draravel.fm.core.WebViewChecker;

public class FMHelp extends HTMLViewer
{

	private AdView adView;

	@Override
	protected void initTitle(TextView title)
	{
		title.setText("File Manager Help");

	}

	@Override
	protected void onLoad(WebView webView)
	{
		webView.loadUrl("http://market.android.com/search?q=pub:\"Example Publisher\"");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		boolean paid = pref.getBoolean("donate", false);

		// Besides the donate flag, the banner is skipped unless WebViewChecker reports the WebView
		// usable.
		if (!paid && WebViewChecker.isWebViewReady(this))
		{

			// Any Throwable while building or attaching the banner is swallowed, so the help page
			// still opens without ads.
			try
			{
				adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
				adView.setBackgroundColor(Color.WHITE);
				adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				adView.setGravity(Gravity.CENTER);

				LinearLayout layout = (LinearLayout) this.findViewById(R.id.main);

				layout.addView(adView);
			}
			catch (Throwable th)
			{
				// ads are optional
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// No banner was built in onCreate, so there is nothing to load or hide.
		if (adView == null)
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		boolean paid = pref.getBoolean("donate", false);
		// The flag may have changed since onCreate; if it is now set the banner is hidden rather
		// than loaded.
		if (paid)
		{
			adView.setVisibility(View.GONE);
		}
		else
		{
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}
	}
}
