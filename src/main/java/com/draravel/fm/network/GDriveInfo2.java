/*
 * Differs from GDriveInfo only in its type value, label, prefix and path. toPath gives the prefix,
 * the refresh token, "%40" and "/", with no folder part.
 */
package com.draravel.fm.network;

import com.draravel.fm.R;

/**
 * A Google Drive (API v2) account. It keeps the columns of GDriveInfo, but its paths name the
 * account by the refresh token (extra2), as GDriveWrapper2.getPath does.
 */
public class GDriveInfo2 extends GDriveInfo {

	public static final String PREFIX = "gdrive2://";

	@Override
	public int getType() {
		return NetType.GDRIVE2.value();
	}

	@Override
	public int getLabelRes() {
		return R.string.gdrive2;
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
