/*
 * Builds the settings screen in code, in view, look-and-feel, donation, root and about categories,
 * with keyed preferences stored in the default SharedPreferences. Font and theme changes are
 * reported through the launching Intent, reused as the result with a ThemeChanged extra, and
 * finish always returns RESULT_OK with that Intent. Donating and activating hand off to an
 * external payment package through startActivityForResult; a successful result sets the donate
 * flag, rebuilds the screen without the donation category and requests a backup. Dialogs are
 * created through showDialog and onCreateDialog using the DIALOG_ ids.
 */
package com.draravel.fm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.core.BackupAPI;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.core.StrictModeAPI;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.AboutDialog;
import com.draravel.fm.dialog.HomeDialog;
import com.draravel.fm.dialog.ToolbarDialog;

import java.text.MessageFormat;

public class FMPreference extends PreferenceActivity
{
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_PAYMENT_DOWNLOAD = 1;

	private static final int DIALOG_HOME = 2;

	private static final int DIALOG_TOOLBAR = 3;

	private static final int DIALOG_ABOUT = 4;

	/**
	 * Request codes for the payment package's activities; onActivityResult treats both the same
	 * way.
	 */
	private static final int REQUEST_PAYMENT = 1;

	private static final int REQUEST_ACTIVATOR = 2;

	/**
	 * Kept as a field so the home dialog's dismiss listener can update its summary.
	 */
	private Preference homePref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so the screen is built with it.
		ThemeManager.applyActivityTheme(this);

		StrictModeAPI.permitAll();

		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
	}

	/**
	 * Goes straight to finish, which attaches the result the caller reads.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Builds a fresh hierarchy on each call; it runs in onCreate and again after a successful
	 * payment, when the donate flag now hides the donation category.
	 */
	private PreferenceScreen createPreferenceHierarchy()
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// View settings category
		PreferenceCategory viewPrefCat = new PreferenceCategory(this);
		viewPrefCat.setTitle(R.string.view_settings);
		root.addPreference(viewPrefCat);

		{
			CheckBoxPreference checkBoxPref = new CheckBoxPreference(this);
			checkBoxPref.setKey("showHidden");
			checkBoxPref.setTitle(R.string.showHidden);
			checkBoxPref.setSummary(R.string.showHiddenDesc);
			// A default only takes effect while nothing is stored yet under the key.
			checkBoxPref.setDefaultValue(true);
			viewPrefCat.addPreference(checkBoxPref);

			CheckBoxPreference checkBoxPref2 = new CheckBoxPreference(this);
			checkBoxPref2.setKey("showThumbnails");
			checkBoxPref2.setTitle(R.string.showThumbnails);
			checkBoxPref2.setSummary(R.string.showThumbnailsDesc);
			checkBoxPref2.setDefaultValue(true);
			viewPrefCat.addPreference(checkBoxPref2);
		}
		{
			homePref = new Preference(this);
			homePref.setKey("home");
			homePref.setTitle(R.string.homeDir);
			// The summary shows the home directory at build time; the home dialog's dismiss
			// listener refreshes it when a new value was chosen.
			homePref.setSummary(getString(R.string.homeDirDesc, FileHelper.getHomeDirectory(this)));
			homePref.setDefaultValue(Environment.getExternalStorageDirectory().getPath());
			homePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					showDialog(DIALOG_HOME);
					return true;
				}
			});
			viewPrefCat.addPreference(homePref);
		}

		{

			// The stored size at build time is captured and each change is compared with it.
			// Example: stored "0", picking "1" sets ThemeChanged true, and picking "0" again sets
			// it back to false.
			final String oldFont = PreferenceManager.getDefaultSharedPreferences(this).getString("fontSize", "0");
			ListPreference listPref = new ListPreference(this);
			listPref.setKey("fontSize");
			listPref.setTitle(R.string.fontSize);
			listPref.setSummary(R.string.fontSizeDesc);

			listPref.setEntries(R.array.fontSizes);
			listPref.setEntryValues(new String[] { "0", "1", "2" });
			listPref.setDefaultValue("0");
			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The launching Intent doubles as the result, so this extra stays on it and
					// reaches the caller when finish runs.
					Intent resultData = getIntent();
					if (oldFont.equals(newValue))
					{
						resultData.putExtra("ThemeChanged", false);
					}
					else
					{
						resultData.putExtra("ThemeChanged", true);
					}

					// Returning true lets the preference store the new value.
					setResult(RESULT_OK, resultData);
					return true;
				}

			});
			viewPrefCat.addPreference(listPref);
		}

		{
			// Has no key, so nothing is stored; clicking only opens the toolbar dialog.
			Preference barPref = new Preference(this)
			{
				@Override
				protected void onClick()
				{
					showDialog(DIALOG_TOOLBAR);
				}
			};
			barPref.setTitle(R.string.toolbarConf);
			barPref.setSummary(R.string.toolbarConfDesc);
			viewPrefCat.addPreference(barPref);
		}

		// Look and feel category
		PreferenceCategory lookAndFeelCat = new PreferenceCategory(this);
		lookAndFeelCat.setTitle(R.string.look_feel);
		root.addPreference(lookAndFeelCat);
		{
			// Captured like oldFont so that choosing the current theme again reports no change.
			final String oldTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme",
					Constants.THEME_DEFAULT);
			ListPreference listPref = new ListPreference(this);
			listPref.setKey("theme");
			listPref.setTitle(R.string.theme);
			listPref.setSummary(R.string.theme_desc);
			listPref.setEntries(R.array.themes);
			listPref.setEntryValues(new String[] { "THEME_DARK", "THEME_LIGHT" });
			listPref.setDefaultValue(Constants.THEME_DEFAULT);
			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Intent resultData = getIntent();
					if (oldTheme.equals(newValue))
					{
						resultData.putExtra("ThemeChanged", false);
					}
					else
					{
						resultData.putExtra("ThemeChanged", true);
					}

					setResult(RESULT_OK, resultData);
					// The screen finishes with its result and starts a fresh copy of itself, so
					// the new instance's onCreate applies the newly chosen theme.
					finish();

					Intent prefIntent = new Intent();
					prefIntent.setClass(FMPreference.this, FMPreference.class);
					startActivity(prefIntent);
					return true;
				}
			});

			lookAndFeelCat.addPreference(listPref);
		}

		// Donate category
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		boolean donated = pref.getBoolean("donate", false);
		// Once donate is set, this category is left out of every rebuild.
		if (!donated)
		{
			PreferenceCategory donateCat = new PreferenceCategory(this);
			donateCat.setTitle(R.string.donate);
			root.addPreference(donateCat);

			{
				Preference donatePref = new Preference(this)
				{
					@Override
					protected void onClick()
					{
						showDonateDialog();
					}
				};
				donatePref.setTitle(R.string.donateTitle);
				donatePref.setSummary(R.string.donateDesc);
				donateCat.addPreference(donatePref);

				Preference activatePref = new Preference(this)
				{
					@Override
					protected void onClick()
					{
						showActivatorDialog();
					}
				};
				activatePref.setTitle(R.string.activateTitle);
				activatePref.setSummary(R.string.activateDesc);
				donateCat.addPreference(activatePref);

			}
		}

		// Root settings category

		PreferenceCategory rootCat = new PreferenceCategory(this);
		rootCat.setTitle(R.string.root_settings);
		root.addPreference(rootCat);

		// Declared outside the blocks so each listener below can change the other preference.
		final CheckBoxPreference rootExplorerPref = new CheckBoxPreference(this);
		{
			rootExplorerPref.setKey("rootExplorer");
			rootExplorerPref.setTitle(R.string.root_explorer);
			rootExplorerPref.setSummary(R.string.root_explorer_desc);
			rootExplorerPref.setDefaultValue(false);
			rootCat.addPreference(rootExplorerPref);
		}

		final CheckBoxPreference mountPref = new CheckBoxPreference(this);
		{
			mountPref.setKey("rootMount");
			mountPref.setTitle(R.string.mount_system);
			mountPref.setSummary(R.string.mount_system_desc);
			mountPref.setDefaultValue(false);
			// The mount option is usable only while root explorer is on; both listeners below keep
			// this in step.
			mountPref.setEnabled(rootExplorerPref.isChecked());
			rootCat.addPreference(mountPref);
		}

		{
			rootExplorerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Enabling needs both su access and a successful mount using the stored
					// rootMount value; if either fails a toast explains and false is returned,
					// which leaves the checkbox unchecked.
					if (Boolean.TRUE.equals(newValue))
					{
						boolean result = ShellHelper.INSTANCE.canSU();
						if (result)
						{
							boolean mountWritable = PreferenceManager.getDefaultSharedPreferences(FMPreference.this)
									.getBoolean("rootMount", false);
							result = ShellHelper.INSTANCE.mount(mountWritable);
							if (result)
							{

								mountPref.setEnabled(true);
								Toast.makeText(FMPreference.this, FMPreference.this.getText(R.string.root_explorer_enable),
										Toast.LENGTH_LONG).show();

								return true;
							}
						}

						Toast.makeText(FMPreference.this, FMPreference.this.getText(R.string.root_explorer_fail), Toast.LENGTH_LONG)
								.show();
						return false;
					}
					else
					{
						// Turning root off always succeeds and calls mount(false), the value the
						// mount listener reports as read-only.
						mountPref.setEnabled(false);
						ShellHelper.INSTANCE.mount(false);
						Toast.makeText(FMPreference.this, FMPreference.this.getText(R.string.root_explorer_disable), Toast.LENGTH_LONG)
								.show();
						return true;
					}
				}
			});

			mountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// newValue is parsed through toString; on failure false is returned so the
					// checkbox keeps its old state.
					boolean result = ShellHelper.INSTANCE.mount(Boolean.parseBoolean(newValue.toString()));
					if (result)
					{
						int msgId = R.string.mount_system_readonly;
						if (Boolean.TRUE.equals(newValue))
						{
							msgId = R.string.mount_system_writable;
						}
						Toast.makeText(FMPreference.this, FMPreference.this.getText(msgId), Toast.LENGTH_LONG).show();
						return true;
					}
					else
					{
						Toast.makeText(FMPreference.this, FMPreference.this.getText(R.string.mount_system_fail),
								Toast.LENGTH_LONG).show();
						return false;
					}
				}
			});
		}

		// About Category

		PreferenceCategory aboutCat = new PreferenceCategory(this);
		aboutCat.setTitle(R.string.about);
		root.addPreference(aboutCat);
		{
			Preference aboutPref = new Preference(this)
			{
				@Override
				protected void onClick()
				{
					showDialog(DIALOG_ABOUT);
				}
			};
			String pattern = getString(R.string.aboutApp);
			String appName = getString(R.string.app_name);
			// Fills the app name into the aboutApp pattern through MessageFormat.
			String title = MessageFormat.format(pattern, appName);
			aboutPref.setTitle(title);
			aboutCat.addPreference(aboutPref);
		}

		return root;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results from any other request code are ignored.
		if (requestCode == REQUEST_ACTIVATOR || requestCode == REQUEST_PAYMENT)
		{
			switch (resultCode)
			{
				case RESULT_OK:
					// commit writes synchronously, so the rebuild below already sees the donate
					// flag and drops the donation category.
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("donate", true).commit();
					setPreferenceScreen(createPreferenceHierarchy());

					// The backup request is made off the UI thread.
					new AsyncTask<Void, Void, Void>()
					{

						@Override
						protected Void doInBackground(Void... params)
						{
							BackupAPI.requestBackup(FMPreference.this);
							return null;
						}

					}.execute();
					break;
				// A cancelled payment or activation is only logged and leaves the donate flag
				// unset.
				case RESULT_CANCELED:
					Log.i("com.draravel.fm", "payment/activator cancel");
					break;
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// An id that matches no case returns null.
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_PAYMENT_DOWNLOAD:
				// Opens the store page for the payment package, and retries with a package search
				// if no activity handles the details link.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String pkgName = "com.draravel.payment";
						try
						{
							Intent macketIntent = new Intent(Intent.ACTION_VIEW);
							macketIntent.setData(Uri.parse("market://details?id=" + pkgName));
							FMPreference.this.startActivity(macketIntent);
						}
						catch (ActivityNotFoundException ex)
						{
							Intent macketIntent = new Intent(Intent.ACTION_VIEW);
							macketIntent.setData(Uri.parse("market://search?q=pname:" + pkgName));
							FMPreference.this.startActivity(macketIntent);
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.paymentRequired)
						.setMessage(R.string.paymentDesc);

				dialog = builder.setPositiveButton(R.string.download, positiveListener)
						.setNegativeButton(R.string.cancel, null).create();
				break;
			case DIALOG_HOME:
				HomeDialog homeDialog = new HomeDialog(this);
				homeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						String home = ((HomeDialog) dialog).getNewValue();
						if (home != null)
						{
							homePref.setSummary(getString(R.string.homeDirDesc, home));
						}
					}
				});
				dialog = homeDialog;
				break;
			case DIALOG_TOOLBAR:
				dialog = new ToolbarDialog(this);
				break;
			case DIALOG_ABOUT:
				dialog = new AboutDialog(this);
			default:
				break;
		}

		return dialog;
	}

	/**
	 * Starts the payment activity with this app's package as PRODUCT_ID; if the payment package is
	 * missing, checkPaymentPkg has already shown the download dialog instead.
	 */
	private void showDonateDialog()
	{
		if (checkPaymentPkg())
		{
			Intent donateIntent = new Intent();
			donateIntent.setClassName("com.draravel.payment", "com.draravel.payment.Payment");
			donateIntent.putExtra("PRODUCT_ID", getPackageName());
			startActivityForResult(donateIntent, REQUEST_PAYMENT);
		}

	}

	/**
	 * Same as showDonateDialog but starts the activator, whose result goes through the same
	 * handling in onActivityResult.
	 */
	private void showActivatorDialog()
	{
		if (checkPaymentPkg())
		{
			Intent donateIntent = new Intent();
			donateIntent.setClassName("com.draravel.payment", "com.draravel.payment.Activator");
			donateIntent.putExtra("PRODUCT_ID", getPackageName());
			startActivityForResult(donateIntent, REQUEST_ACTIVATOR);
		}
	}

	/**
	 * Returns whether the payment package is installed and, when it is not, shows the download
	 * dialog as a side effect.
	 */
	private boolean checkPaymentPkg()
	{
		try
		{
			getPackageManager().getPackageInfo("com.draravel.payment", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			showDialog(DIALOG_PAYMENT_DOWNLOAD);
			return false;
		}

	}

	/**
	 * Every exit, including back, returns RESULT_OK with the launching Intent; if no font or theme
	 * change was made, that Intent carries no ThemeChanged extra.
	 */
	@Override
	public void finish()
	{
		Intent resultData = getIntent();

		setResult(RESULT_OK, resultData);

		super.finish();
	}
}
