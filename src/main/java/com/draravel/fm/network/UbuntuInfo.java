/*
 * Keeps one Ubuntu One account whose only field is the token. The token is read from and written
 * to the extra column, and it also names the account in the path that toPath builds.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

public class UbuntuInfo extends NetInfo {

	public static final String PREFIX = "ubuntu://";

	public static final String ROOT_FOLDER = "/~/Ubuntu One";

	public String token;

	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		token = cursor.getString(cursor.getColumnIndex("extra"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", token);
	}

	@Override
	public int getType() {
		return NetType.UBUNTU.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_ubuntuone;
	}

	@Override
	public int getLabelRes() {
		return R.string.ubuntuone;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		StringBuilder path = new StringBuilder();
		path.append(PREFIX).append(token).append("%40").append(ROOT_FOLDER);

		return path.toString();
	}
}
