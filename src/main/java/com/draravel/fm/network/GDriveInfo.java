/*
 * Holds one saved Google Drive account entry. It maps its OAuth fields to and from the generic
 * extra columns of a stored row and turns the entry into a gdrive path. initializeFrom and saveTo
 * use the same column for each field, so a saved entry reads back unchanged.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

public class GDriveInfo extends NetInfo {
	
	public static final String PREFIX = "gdrive://";
	
	public static final String CLIENT_ID = "YOUR_GDRIVE_CLIENT_ID";
	public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
	
	public String accessCode;
	public String accessToken;
	public String refreshToken;
	public long expiration;
	
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		
		// The column mapping is extra for the access token, extra2 for the refresh token, extra3
		// for the expiration and extra4 for the access code; saveTo must keep the same mapping.
		accessToken = cursor.getString(cursor.getColumnIndex("extra"));
		refreshToken = cursor.getString(cursor.getColumnIndex("extra2"));
		
		try {
			// The expiration is written as a long but read back as a string, so it has to be
			// parsed here.
			expiration = Long.parseLong(cursor.getString(cursor.getColumnIndex("extra3")));
		} catch(NumberFormatException e) {
			// A null, empty or non-numeric stored value makes Long.parseLong throw
			// NumberFormatException, which leaves the expiration at 0.
			expiration = 0;
		}
		
		accessCode = cursor.getString(cursor.getColumnIndex("extra4"));
	}
	
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		
		values.put("extra", accessToken);
		values.put("extra2", refreshToken);
		values.put("extra3", expiration);	
		values.put("extra4", accessCode);
	}

	@Override
	public int getType() {
		return NetType.GDRIVE.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_gdrive;
	}

	@Override
	public int getLabelRes() {
		return R.string.gdrive;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	public String toPath() {
		StringBuilder path = new StringBuilder();
		path.append(PREFIX).append(accessCode).append("%40").append("root");
		
		return path.toString();
	}

}
