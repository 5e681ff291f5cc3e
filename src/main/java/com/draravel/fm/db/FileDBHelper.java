/*
 * Creates both tables when the database file is first made. The bookmark table has a unique path.
 * The network table has a type column and four spare text columns that each NetInfo fills as it
 * needs. The context is kept so that NetworkDAO can pass it on.
 */
package com.draravel.fm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.Constants.NetworkColumns;

/**
 * The program's database: the bookmarks and the saved network places.
 */
public class FileDBHelper extends SQLiteOpenHelper {

	/**
	 * onUpgrade is empty, so a schema change needs both a higher VERSION and steps there.
	 * Otherwise existing installs keep the old tables.
	 */
	private static final int VERSION = 1;

	final Context context;

	public FileDBHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE path is what lets BookmarkDAO replace a bookmark that has the same path.
		db.execSQL("CREATE TABLE " + Constants.TABLE_BOOKMARK + " (" + Constants.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Constants.COLUMN_NAME + " TEXT, " + Constants.COLUMN_LABEL + " TEXT, " + Constants.COLUMN_PATH + " TEXT UNIQUE)");
		db.execSQL("CREATE TABLE " + Constants.TABLE_NETWORK + " (" + NetworkColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NetworkColumns.COLUMN_ADDRESS + " TEXT, " + NetworkColumns.COLUMN_TYPE + " INTEGER, " + NetworkColumns.COLUMN_ACCOUNT
				+ " TEXT, " + NetworkColumns.COLUMN_EXTRA + " TEXT, " + NetworkColumns.COLUMN_EXTRA2 + " TEXT, "
				+ NetworkColumns.COLUMN_EXTRA3 + " TEXT, " + NetworkColumns.COLUMN_EXTRA4 + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
