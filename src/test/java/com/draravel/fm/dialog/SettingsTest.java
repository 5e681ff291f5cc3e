/*
 * Opens the settings activity from the browser's toolbar and works its preferences: home folder,
 * toolbar set-up, donating and rating. openSettings keeps the intent the toolbar started and the
 * activity built from it; closeSettings needs that intent to hand the result back to the browser,
 * so it must come after openSettings. find and click reach a preference by its shown title.
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.ListView;

import com.draravel.fm.FMPreference;
import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.core.ToolbarActionDescriptorStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.MessageFormat;

public class SettingsTest extends BrowserTestBase {

	private FMPreference settings;
	private Intent settingsIntent;

	private void openSettings() {
		toolbar(R.string.settings);
		settingsIntent = shadowOf(fm).getNextStartedActivity();
		settings = Robolectric.buildActivity(FMPreference.class, settingsIntent).setup().get();
	}

	/**
	 * The preference is looked up by the title text of the given resource and clicked on its
	 * screen; idle follows so that what the click set going has run before the next step.
	 */
	private void click(int titleRes) {
		find(settings.getPreferenceScreen(), settings.getString(titleRes)).performClick(settings.getPreferenceScreen());
		idle();
	}

	/**
	 * Searches depth first and returns the first non-group preference whose title matches, or null
	 * when none does; a group is searched but never returned itself, so a category that shares a
	 * title with its entry is passed over.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// the donate category and its entry have the same title
			if (preference instanceof PreferenceGroup) {
				if (find((PreferenceGroup) preference, title) != null)
					return find((PreferenceGroup) preference, title);
			} else if (title.equals(String.valueOf(preference.getTitle()))) {
				return preference;
			}
		}
		return null;
	}

	/** Back from the settings, as the browser gets it. */
	private void closeSettings() {
		settings.finish();
		// The result intent the settings activity set is delivered to the browser with RESULT_OK,
		// so its changes take effect as after a real return.
		shadowOf(fm).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		idle();
	}

	@Test
	public void homeFolderChosenInSettingsIsWhereHomeGoes() throws Exception {
		File other = tmp.newFolder("other");
		openSettings();
		click(R.string.homeDir);
		// A path under other that does not exist keeps OK disabled; the existing folder enables
		// it, and its path then appears in the summary.
		type(other.getPath() + "/missing");
		assertTrue(!dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type(other.getPath());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.homeDirDesc, other.getPath()), String.valueOf(find(settings.getPreferenceScreen(), settings.getString(R.string.homeDir)).getSummary()));
		closeSettings();

		toolbar(R.string.home);
		assertEquals(other.getPath(), fm.getCurrentFolder().getPath());
	}

	@Test
	public void toolbarSetUpShowsOnTheToolbar() throws Exception {
		openSettings();
		click(R.string.toolbarConf);
		ListView list = findList(dialog().getWindow().getDecorView());
		// Each stays -1 unless a row carries its label; the loop records the row index of the
		// search and settings entries.
		int search = -1, settingsRow = -1;
		for (int i = 0; i < list.getCount(); i++) {
			int label = ((ToolbarActionDescriptorStatus) list.getAdapter().getItem(i)).descriptor.labelRes;
			search = label == R.string.search ? i : search;
			settingsRow = label == R.string.settings ? i : settingsRow;
		}
		// Clicking the search row takes search off the toolbar, and the up arrow on the settings
		// row moves settings one place up, leaving it second to last with a different button after
		// it.
		list.performItemClick(null, search, search);
		list.getAdapter().getView(settingsRow, null, list).findViewById(R.id.up).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		closeSettings();

		assertNull(toolbarButton(R.string.search));
		android.widget.LinearLayout bar = (android.widget.LinearLayout) fm.findViewById(R.id.toolbar);
		String last = ((android.widget.Button) bar.getChildAt(bar.getChildCount() - 1)).getText().toString();
		String beforeLast = ((android.widget.Button) bar.getChildAt(bar.getChildCount() - 2)).getText().toString();
		assertEquals(settings.getString(R.string.settings), beforeLast);
		assertTrue(!last.equals(beforeLast));
	}

	@Test
	public void donateWithoutPaymentAppAsksToDownloadIt() throws Exception {
		openSettings();
		click(R.string.donateTitle);
		assertTrue(dialog().isShowing());
		assertTrue(texts(dialog().getWindow().getDecorView()).contains(settings.getString(R.string.paymentDesc)));
		// No payment app is installed, so the dialog explains it and its positive button starts a
		// store intent for that app.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals("market://details?id=com.draravel.payment", market.getDataString());
	}

	@Test
	public void rateWithoutStoreAppOpensTheStoreSite() throws Exception {
		openSettings();
		// checkActivities(true) makes starting an activity fail when nothing resolves the intent;
		// only the store web page gets a ResolveInfo, so rating has to fall back to it.
		shadowOf(settings.getApplication()).checkActivities(true);
		Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:com.example.fm"));
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(site, new ResolveInfo());
		find(settings.getPreferenceScreen(), MessageFormat.format(settings.getString(R.string.aboutApp), settings.getString(R.string.app_name))).performClick(settings.getPreferenceScreen());
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(site.getData(), shadowOf(settings).getNextStartedActivity().getData());
	}
}
