/*
 * Describes a saved FTPS connection, adding the implicit-TLS choice to FTPInfo. It defaults to
 * port 990 and implicit mode, and newFTPClient passes isImplicit to the FTPSClient it builds.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.draravel.fm.R;

public class FTPSInfo extends FTPInfo {
	
	public static final String PREFIX = "ftps://";
	
	public boolean isImplicit = true;
	
	public FTPSInfo() {
		super();
		port = 990;
	}
	
	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);

		// The column packs two digits, the mode and then the implicit flag: 21 means passive and
		// implicit, 00 means active and explicit. A missing or one-digit value throws, which keeps
		// whatever was set before the failure.
		String flags = cursor.getString(cursor.getColumnIndex("extra4"));
		try {
			int mode = Integer.parseInt(flags.substring(0, 1));
			if(mode == 0) {
				dataConnectionMode = MODE_ACTIVE;
			} 
			
			int isIm = Integer.parseInt(flags.substring(1));
			
			if(isIm == 0) {
				isImplicit = false;
			}
			
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when parsing FTPS flags: " + flags, e);
		}

	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra4", dataConnectionMode + (isImplicit ? "1" : "0"));
	}

	@Override
	public int getType() {
		return NetType.FTPS.value();
	}

	@Override
	public int getLabelRes() {
		return R.string.ftps;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

}
