/*
 * Shared constants for the app: log tag, preference keys, storage folders, theme names,
 * content-provider authority and URIs, database table and column names, and font size codes.
 * Values are fixed when the interface is first initialized, so API_LEVEL, ENCODING and
 * THEME_DEFAULT reflect the device and its default charset at that moment.
 */
package com.draravel.fm.core;

import android.net.Uri;
import android.os.Build;

import java.nio.charset.Charset;

public interface Constants {

	String TAG = "com.draravel.fm";

	int API_LEVEL = Build.VERSION.SDK_INT;

	/**
	 * Name of the platform default charset, not a fixed encoding, so it can differ between
	 * devices.
	 */
	String ENCODING = Charset.defaultCharset().name();

	String ACCESS_CODE = "accessCode";

	int BSIZE = 16384;

	// Keys for setting and shared keys
	String PREF_SHOW_HIDDEN = "showHidden";
	/**
	 * Keys into the default SharedPreferences; PREF_DONATE is also the entity key the backup agent
	 * writes and reads.
	 */
	String PREF_SHOW_THUMBNAILS = "showThumbnails";
	String PREF_DONATE = "donate";
	String PREF_HOME = "home";
	String PREF_FONT_SIZE = "fontSize";
	String PREF_DISPLAY_LIST = "listDisplay";
	String PREF_THEME = "theme";
	String PREF_SORT_TYPE = "sortType";
	String PREF_SORT_ASCEND = "sortAscend";
	String PREF_TOOLBAR = "toolbar";
	String PREF_ROOT_EXPLORER = "rootExplorer";
	String PREF_ROOT_MOUNT = "rootMount";

	/**
	 * Relative folder paths that end with a slash, so a file name can be appended directly.
	 */
	String THUMBNAIL_FOLDER = ".draravel/fm/thumbnails/";
	String CACHE_FOLDER = ".draravel/fm/cache/";

	long UNKNOWN_LENGTH = -1;
	String NOTIFICATION_ID = "notificationID";

	String THEME_LIGHT = "THEME_LIGHT";
	String THEME_DARK = "THEME_DARK";
	/**
	 * Dark on API level 11 or newer and light below it; for example a device on level 8 gets
	 * THEME_LIGHT.
	 */
	String THEME_DEFAULT = API_LEVEL >= 11 ? THEME_DARK : THEME_LIGHT;

	String THEME_CHANGED = "ThemeChanged";

	String AUTHORITY = "com.draravel.fm";

	String PATH_BOOKMARK_MULTIPLE = "bookmarks";

	String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
	String MIME_BOOKMARK = "vnd.draravel.bookmark";
	/**
	 * Yields "vnd.android.cursor.dir/vnd.draravel.bookmark".
	 */
	String MIME_TYPE_BOOKMARK_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_BOOKMARK;

	int INTERVAL = 47;
	int NET_INTERVAL = 17;


	String PATH = "path";
	String SEARCH_KEYWORD = "file_keyword";
	String SEARCH_TYPE = "file_type";
	/**
	 * Prefix ending in the path query key, so the value appended to it becomes the path parameter
	 * of the view URL.
	 */
	String INTENT_URL = "rfm://" + AUTHORITY + "/view?path=";

	String FULL_PACKAGE_NAME = "com.draravel.fm";

	/**
	 * COLUMN_ID and COLUMN_ADDRESS here hide the outer constants of the same name, with identical
	 * values.
	 */
	interface NetworkColumns {

		String COLUMN_ID = "_id";

		String COLUMN_ADDRESS = "address";

		String COLUMN_TYPE = "type";

		String COLUMN_ACCOUNT = "account";

		String COLUMN_EXTRA = "extra";

		String COLUMN_EXTRA2 = "extra2";

		String COLUMN_EXTRA3 = "extra3";

		String COLUMN_EXTRA4 = "extra4";
	}

	String DATABASE_NAME = "draravel.fm.db";

	// ************************************** Bookmark ************************************** //

	String TABLE_BOOKMARK = "bookmarks";

	String COLUMN_ID = "_id";
	String COLUMN_NAME = "name";
	String COLUMN_LABEL = "label";
	String COLUMN_PATH = "path";

	Uri BOOKMARK_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BOOKMARK);

	// ************************************** LAN ************************************** //

	String TABLE_LAN = "LAN_connections";

	String COLUMN_ADDRESS = "address";

	String COLUMN_DOMAIN = "domain";

	String COLUMN_USERNAME = "username";

	String COLUMN_PASSWORD = "password";

	String TABLE_NETWORK = "network";

	// ************************************** Font ************************************** //

	String FONT_NORMAL = "0";
	/**
	 * Font sizes are stored as string codes, as preference values are read as strings.
	 */
	String FONT_LARGE = "1";
	String FONT_EXTRA_LARGE = "2";

	String ADMOB_ID = "ADMOB_ID_PLACEHOLDER";
	String ADMOB_eCPM_FLOOR = "ADMOB_ECPM_FLOOR_PLACEHOLDER";
	String ADMOB_HELP_eCPM_FLOOR = "ADMOB_HELP_ECPM_FLOOR_PLACEHOLDER";
	String PAYPAL_ID = "PAYPAL_APP_ID_PLACEHOLDER";
}
