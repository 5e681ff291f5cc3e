/*
 * Holds one saved SkyDrive account entry. The refresh token, cookies and account id are kept in
 * the stored row's extra columns, and the account id also forms the entry's path. CLIENT_ID and
 * SCOPES are what SkyDriveHelper.getClient passes to authentication.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

public class SkyDriveInfo extends NetInfo {

	public final static String PREFIX = "skydrive://";
	
	public static final String ROOT_FOLDER = "me/skydrive";
	public final static String CLIENT_ID = "YOUR_SKYDRIVE_CLIENT_ID";
	public final static String[] SCOPES = new String[] { "wl.offline_access", "wl.skydrive_update" };
	
	public String refreshToken;
	public String cookies;
	public String accountId;

	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);

		// The extra, extra2 and extra3 columns hold the refresh token, cookies and account id,
		// matching saveTo.
		refreshToken = cursor.getString(cursor.getColumnIndex("extra"));
		cookies = cursor.getString(cursor.getColumnIndex("extra2"));
		accountId = cursor.getString(cursor.getColumnIndex("extra3"));
	}

	public void saveTo(ContentValues values) {
		super.saveTo(values);

		values.put("extra", refreshToken);
		values.put("extra2", cookies);
		values.put("extra3", accountId);
	}

	@Override
	public int getType() {
		return NetType.SKYDRIVE.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_skydrive;
	}

	@Override
	public int getLabelRes() {
		return R.string.skydrive;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	@Override
	public String toPath() {
		StringBuilder path = new StringBuilder();
		
		path.append(PREFIX).append(accountId).append("%40").append('/');
		
		return path.toString();
	}

}
