/*
 * Holds the tokens and ids of one Box v2 account and maps them to the extra columns of its network
 * row. BoxHelper2 reads and updates these fields, and saveTo writes them back.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

/**
 * A Box account reached through the API v2 (OAuth 2). Box hands out a new refresh token at every
 * refresh, so its paths name the account by the Box user id (extra3), which stays the same.
 */
public class BoxInfo2 extends NetInfo {

	public static final String PREFIX = "box2://";

	public String accessToken;
	public String refreshToken;
	public String userId;
	public long expiration;

	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);

		accessToken = cursor.getString(cursor.getColumnIndex("extra"));
		refreshToken = cursor.getString(cursor.getColumnIndex("extra2"));
		userId = cursor.getString(cursor.getColumnIndex("extra3"));
		try {
			// A missing or non-numeric value gives 0, since Long.parseLong also throws
			// NumberFormatException on null. BoxHelper2 then refreshes the token at the first
			// request.
			expiration = Long.parseLong(cursor.getString(cursor.getColumnIndex("extra4")));
		} catch (NumberFormatException e) {
			expiration = 0;
		}
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);

		values.put("extra", accessToken);
		values.put("extra2", refreshToken);
		values.put("extra3", userId);
		// Stored as a number, and read back as a string by initializeFrom.
		values.put("extra4", expiration);
	}

	@Override
	public int getType() {
		return NetType.BOX2.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_box;
	}

	@Override
	public int getLabelRes() {
		return R.string.box;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		StringBuilder path = new StringBuilder();
		path.append(PREFIX).append(userId).append("%40").append('/');

		return path.toString();
	}
}
