package com.draravel.fm;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.draravel.fm.core.ThemeManager;

/**
 * A screen with a title over a web page; subclasses give the title and load the page.
 */
public abstract class HTMLViewer extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer);

		initTitle((TextView) findViewById(R.id.title));
		onLoad((WebView) findViewById(R.id.webView));
	}

	protected abstract void initTitle(TextView title);

	protected abstract void onLoad(WebView webView);
}
