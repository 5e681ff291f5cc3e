package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

public class DropboxInfo extends NetInfo {
	public static final String PREFIX = "dropbox://";

	public String accessKey;
	
	public String accessSecret;
	
	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		// These column names must match the ones saveTo writes, or a saved key and secret will not
		// read back.
		accessKey = cursor.getString(cursor.getColumnIndex("extra"));
		accessSecret = cursor.getString(cursor.getColumnIndex("extra2"));
	}

	@Override
	public int getType() {
		return NetType.DROPBOX.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_dropbox;
	}

	@Override
	public int getLabelRes() {
		return R.string.dropbox;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", accessKey);
		values.put("extra2", accessSecret);
	}

	@Override
	public String toPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX).append(accessKey).append("%3A").append(accessSecret).append("%40").append('/');
		return sb.toString();
	}
}
