/*
 * Base of every saved place. initializeFrom reads the shared columns _id and account from a
 * cursor, and saveTo writes type and account. Subclasses call these first and then add their own
 * columns.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A saved network place: one row of the table "network". Subclasses keep their own fields in the
 * columns address and extra to extra4.
 */
public abstract class NetInfo {

	/** The row id, or -1 while the place is not saved. */
	public long id = -1;

	public String account;

	public void initializeFrom(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		account = cursor.getString(cursor.getColumnIndex("account"));
	}

	public void saveTo(ContentValues values) {
		// The id is not written here, and the type comes from getType.
		values.put("type", getType());
		values.put("account", account);
	}

	public abstract int getType();

	public abstract int getIconRes();

	public abstract int getLabelRes();

	public abstract String getPrefix();

	public abstract String toPath();
}
