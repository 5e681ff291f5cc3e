package com.draravel.fm.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draravel.fm.R;

public class DavInfo extends NetInfo implements IDisposable {

	public static String HTTPS_PREFIX = "https;";

	public static final String PREFIX = "dav://";

	public String address;

	public String username;

	public String password;

	public boolean https = false;

	@Override
	public int getIconRes() {
		return R.drawable.l_dav;
	}

	@Override
	public int getLabelRes() {
		return R.string.dav;
	}

	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		address = cursor.getString(cursor.getColumnIndex("address"));
		username = cursor.getString(cursor.getColumnIndex("extra"));
		password = cursor.getString(cursor.getColumnIndex("extra2"));

		// saveTo stores this as the text "1" or "0". A null or non-numeric value throws
		// NumberFormatException and is read as plain HTTP.
		String flag = cursor.getString(cursor.getColumnIndex("extra3"));
		try {
			int flagInt = Integer.parseInt(flag);
			https = flagInt == 1;
		} catch (NumberFormatException e) {
			Log.e("com.draravel.fm", "Error when parsing webdav ssl flags: " + flag, e);
			https = false;
		}
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("address", address);
		values.put("extra", username);
		values.put("extra2", password);
		values.put("extra3", https ? "1" : "0");
	}

	@Override
	public String toPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX);
		String username = (this.username != null) ? this.username : "";
		// HTTPS connections are marked by a prefix in the user part of the path
		if (https) {
			username = HTTPS_PREFIX + username;
		}
		// user and password are separated by URL-encoded ':' and terminated by URL-encoded '@'
		if (username.length() > 0) {
			sb.append(username).append("%3A");
			if (password != null && password.length() > 0)
				sb.append(password);
			sb.append("%40");
		}

		sb.append(address);
		if (!address.endsWith("/")) {
			sb.append("/");
		}
		return sb.toString();
	}

	@Override
	public int getType() {
		return NetType.DAV.value();
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public void dispose(Context context) {
		DavHelper.resetRootPaths(context, true);
	}

}
