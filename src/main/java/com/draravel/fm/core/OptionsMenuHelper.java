/*
 * Builds and drives the file manager's options menu. createOptionsMenu adds the items,
 * prepareOptionsMenu updates their state before each display, and selectOptionMenuItem maps a
 * chosen item id to a dialog, an activity launch or a FileManager action. The id constants serve
 * as both the menu item ids and the switch cases, so each id must stay unique and match across the
 * three methods.
 */
package com.draravel.fm.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.draravel.fm.BookmarkViewer;
import com.draravel.fm.FMHelp;
import com.draravel.fm.FMPreference;
import com.draravel.fm.FileManager;
import com.draravel.fm.NetworkViewer;
import com.draravel.fm.R;
import com.draravel.fm.SDAnalysis;
import com.draravel.fm.dialog.CreateDialog;
import com.draravel.fm.model.IFileWrapper;

public class OptionsMenuHelper {

	// option menu items
	private static final int MENU_CREATE = 0;
	/**
	 * Item ids are separate from display order, which comes from the running index in
	 * createOptionsMenu; search (id 8) therefore shows fifth.
	 */
	private static final int MENU_BOOKRARK = 1;
	private static final int MENU_SORT = 2;
	private static final int MENU_VIEW = 3;
	private static final int MENU_PREFERENCE = 4;
	private static final int MENU_REFRESH = 5;
	private static final int MENU_HELP = 6;
	private static final int MENU_EXIT = 7;
	private static final int MENU_SEARCH = 8;
	private static final int MENU_SD_ANALYSIS = 9;
	private static final int MENU_NETWORK = 10;

	private FileManager fileManager;

	public OptionsMenuHelper(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public void createOptionsMenu(Menu menu) {
		int index = 0;
		menu.add(0, OptionsMenuHelper.MENU_CREATE, index++, R.string.create).setIcon(R.drawable.l_create);
		menu.add(0, OptionsMenuHelper.MENU_BOOKRARK, index++, R.string.bookmarks).setIcon(R.drawable.l_bookmark);
		menu.add(0, OptionsMenuHelper.MENU_SORT, index++, R.string.sort).setIcon(R.drawable.l_sort);
		// Starts titled for grid, matching the listDisplay default; prepareOptionsMenu retitles it
		// to the mode the toggle would switch to.
		menu.add(0, OptionsMenuHelper.MENU_VIEW, index++, R.string.grid).setIcon(R.drawable.l_view);
		menu.add(0, OptionsMenuHelper.MENU_SEARCH, index++, R.string.search).setIcon(R.drawable.l_search);
		menu.add(0, OptionsMenuHelper.MENU_REFRESH, index++, R.string.refresh).setIcon(R.drawable.l_refresh);
		// This item, like settings and help, has no icon.
		menu.add(0, OptionsMenuHelper.MENU_SD_ANALYSIS, index++, R.string.sd_analysis);
		menu.add(0, OptionsMenuHelper.MENU_NETWORK, index++, R.string.network).setIcon(R.drawable.l_network);
		menu.add(0, OptionsMenuHelper.MENU_PREFERENCE, index++, R.string.settings);
		menu.add(0, OptionsMenuHelper.MENU_HELP, index++, R.string.help);
		menu.add(0, OptionsMenuHelper.MENU_EXIT, index++, R.string.exit).setIcon(R.drawable.l_exit);
	}

	public void prepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(OptionsMenuHelper.MENU_CREATE);

		boolean enabled = false;
		// Create is enabled only when external storage is mounted and the current folder is set
		// and writable; a null folder leaves it disabled.
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			IFileWrapper file = fileManager.getCurrentFolder();
			if (file != null && file.canWrite()) {
				enabled = true;
			}
		}
		item.setEnabled(enabled);

		item = menu.findItem(OptionsMenuHelper.MENU_VIEW);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fileManager);
		// The title names the other mode: list display, which is also the default when unset,
		// shows grid, and grid display shows list.
		boolean list = preferences.getBoolean("listDisplay", true);
		if (list) {
			item.setTitle(R.string.grid);
		} else {
			item.setTitle(R.string.list);
		}
	}

	public void selectOptionMenuItem(int itemId) {
		switch (itemId) {
		case MENU_CREATE:
			// New File dialog
			new CreateDialog(fileManager).show();
			break;
		case MENU_BOOKRARK:
			// jump to bookmark viewer.
			Intent intent = new Intent();
			intent.setClass(fileManager, BookmarkViewer.class);
			fileManager.startActivity(intent);
			break;
		case MENU_SORT:
			// open sort dialog
			SortHelper.showSortDialog(fileManager);
			break;
		case MENU_VIEW:
			// switch the display mode from list to grid/list
			fileManager.switchDisplayMode();
			break;
		case MENU_PREFERENCE:
			// open preference activity.
			intent = new Intent();
			intent.setClass(fileManager, FMPreference.class);
			// Request codes 0, 1 and 3 let FileManager tell these results apart when they come
			// back.
			fileManager.startActivityForResult(intent, 0);
			break;
		case MENU_REFRESH:
			// refresh the file list
			fileManager.refreshContent(false);
			break;
		case MENU_HELP:
			// open help activity
			intent = new Intent();
			intent.setClass(fileManager, FMHelp.class);
			fileManager.startActivity(intent);
			break;
		case MENU_EXIT:
			// finish the activity
			fileManager.finish();
			break;
		case MENU_SEARCH:
			// search request
			fileManager.onSearchRequested();
			break;
		case MENU_SD_ANALYSIS:
			intent = new Intent();
			intent.setClass(fileManager, SDAnalysis.class);
			fileManager.startActivityForResult(intent, 3);
			break;
		case MENU_NETWORK:
			intent = new Intent();
			intent.setClass(fileManager, NetworkViewer.class);
			fileManager.startActivityForResult(intent, 1);
			break;
		// Unknown ids are ignored.
		default:
			break;
		}
	}
}
