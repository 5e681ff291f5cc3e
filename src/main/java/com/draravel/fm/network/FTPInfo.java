/*
 * Describes a saved plain FTP connection, adding the data connection mode to what SFTPInfo holds.
 * It defaults to port 21 and passive mode.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.draravel.fm.R;

public class FTPInfo extends SFTPInfo {
	
	public static final String PREFIX = "ftp://";
	
	public static final int MODE_ACTIVE = 0;
	
	public static final int MODE_PASSIVE = 2;
	
	public int dataConnectionMode = MODE_PASSIVE;
	
	public FTPInfo() {
		super();
		port = 21;
	}

	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		
		// Only a parsed 0 selects active mode. Two-digit FTPS values such as 01 parse to 1 here
		// and leave passive mode, and FTPSInfo then decides the mode from their first digit.
		String flags = cursor.getString(cursor.getColumnIndex("extra4"));
		try {
			int mode = Integer.parseInt(flags);
			if(mode == 0) {
				dataConnectionMode = MODE_ACTIVE;
			} 
		} catch (NumberFormatException e) {
			Log.e("com.draravel.fm", "Error when parsing FTP flags: " + flags, e);
		}

	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra4", dataConnectionMode + "");
	}

	@Override
	public int getType() {
		return NetType.FTP.value();
	}

	@Override
	public int getLabelRes() {
		return R.string.ftp;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	
}
