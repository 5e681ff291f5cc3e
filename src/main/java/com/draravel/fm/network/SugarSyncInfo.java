/*
 * Stores one SugarSync account in a database row and turns it into the path the browser opens.
 * initializeFrom reads the tokens and the expiry from the extra columns, and saveTo writes them
 * back to the same three columns, so the two methods must stay in step. toPath names the account
 * by its refresh token alone.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

/**
 * A SugarSync account. Its paths name it by the refresh token (extra2); the access token is the
 * authorization URL that the token request returned, valid until expiration (ms).
 */
public class SugarSyncInfo extends NetInfo {

	public static final String PREFIX = "sugarsync://";

	public String accessToken;
	public String refreshToken;
	public long expiration;

	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);

		accessToken = cursor.getString(cursor.getColumnIndex("extra"));
		refreshToken = cursor.getString(cursor.getColumnIndex("extra2"));
		try {
			// A null or non-numeric extra3 both end as 0 rather than failing the load, since
			// Long.parseLong throws NumberFormatException for either.
			expiration = Long.parseLong(cursor.getString(cursor.getColumnIndex("extra3")));
		} catch (NumberFormatException e) {
			expiration = 0;
		}
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);

		values.put("extra", accessToken);
		values.put("extra2", refreshToken);
		// Put as a long, but initializeFrom reads it back as text and parses it.
		values.put("extra3", expiration);
	}

	@Override
	public int getType() {
		return NetType.SUGARSYNC.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_sugarsync;
	}

	@Override
	public int getLabelRes() {
		return R.string.sugarsync;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		StringBuilder path = new StringBuilder();
		path.append(PREFIX).append(refreshToken).append("%40").append('/');

		return path.toString();
	}
}
