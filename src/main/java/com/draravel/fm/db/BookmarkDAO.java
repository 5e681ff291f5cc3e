/*
 * Maps bookmark rows to Bookmark objects and back, getting the database from the helper on each
 * call. Reads return only the path and label in id order. Writes also store the name that getName
 * gives.
 */
package com.draravel.fm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draravel.fm.core.Constants;
import com.draravel.fm.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the bookmarks; a bookmark is known by its path.
 */
public class BookmarkDAO {
	private SQLiteOpenHelper helper;

	public BookmarkDAO(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public List<Bookmark> queryBookmarks() {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// Ordered by the autoincrement id, so bookmarks come back in the order their rows were
		// inserted.
		Cursor cursor = helper.getReadableDatabase().query(Constants.TABLE_BOOKMARK,
				new String[] { Constants.COLUMN_PATH, Constants.COLUMN_LABEL }, null, null, null, null, Constants.COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				// Column 0 is the path and column 1 the label, as in the projection above.
				bookmarks.add(new Bookmark(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return bookmarks;
	}

	private static ContentValues toValues(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put(Constants.COLUMN_PATH, bookmark.path);
		values.put(Constants.COLUMN_NAME, bookmark.getName());
		values.put(Constants.COLUMN_LABEL, bookmark.label);
		return values;
	}

	/**
	 * Adds the bookmark, or replaces the one with the same path.
	 */
	public void addBookmark(Bookmark bookmark) {
		// Replacing deletes the old row and inserts a new one with a fresh id, so a re-added
		// bookmark moves to the end of the list.
		helper.getWritableDatabase().insertWithOnConflict(Constants.TABLE_BOOKMARK, null, toValues(bookmark),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Saves the bookmark that was known by oldPath under its new path and label.
	 */
	public void updateBookmark(String oldPath, Bookmark bookmark) {
		// If no row has oldPath, nothing changes.
		helper.getWritableDatabase().update(Constants.TABLE_BOOKMARK, toValues(bookmark), Constants.COLUMN_PATH + "=?",
				new String[] { oldPath });
	}

	public void removeBookmark(String path) {
		helper.getWritableDatabase().delete(Constants.TABLE_BOOKMARK, Constants.COLUMN_PATH + "=?", new String[] { path });
	}
}
