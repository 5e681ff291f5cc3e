/*
 * Builds the about dialog. createContents inflates the about layout and fills in the installed
 * version name. prepareTitle sets a formatted title and an info icon. The two buttons open store
 * pages, one for rating the app and one for the publisher's other apps.
 */
package com.draravel.fm.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.R;

import java.text.MessageFormat;

/**
 * 关于对话框
 */
public class AboutDialog extends BaseDialog {

	public AboutDialog(Context context) {
		super(context);

		// Rate opens the store details page for the app. If no activity handles that URI, it
		// retries once with the store's web search for the same package name.
		this.setButton(DialogInterface.BUTTON_POSITIVE, R.string.rate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.example.fm"));
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://market.android.com/search?q=pname:com.example.fm"));
					getContext().startActivity(intent);
				}
			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.more, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens a store search that lists all apps of the named publisher.
				Uri uri = Uri.parse("http://market.android.com/search?q=pub:\"Example Publisher\"");
				intent.setData(uri);
				getContext().startActivity(intent);
			}
		});

	}

	@Override
	protected View createContents() {

		View root = LayoutInflater.from(getContext()).inflate(R.layout.about, null, false);
		TextView version = (TextView) root.findViewById(R.id.versionText);

		PackageManager packageManager = getContext().getPackageManager();
		try {
			// Looks up a fixed package name with no extra flags. If that package is not installed,
			// the error is only logged and the version text keeps whatever the layout holds.
			PackageInfo packageInfo = packageManager.getPackageInfo("com.draravel.fm", 0);
			version.setText("Version " + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("com.draravel.fm", "package not found");
		}

		return root;
	}

	@Override
	protected void prepareContents() {
	}

	@Override
	protected void prepareTitle(TextView tv, ImageView imageView) {
		String title = getContext().getResources().getString(R.string.aboutApp);
		// Any {0} placeholder in the aboutApp string is replaced with the app name; MessageFormat
		// also treats single quotes in that string as quoting.
		title = MessageFormat.format(title, getContext().getString(R.string.app_name));
		tv.setText(title);
		imageView.setImageResource(android.R.drawable.ic_dialog_info);
	}

}
