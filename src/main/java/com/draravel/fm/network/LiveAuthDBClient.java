/*
 * Overrides getStoredToken to return the refresh token of the SkyDriveInfo given at construction.
 * It is read at each call, so a token set later on that info is used.
 */
package com.draravel.fm.network;

import android.content.Context;

import com.microsoft.live.LiveAuthClient;

/**
 * Signs in to SkyDrive with the refresh token that the saved place keeps in the database.
 */
public class LiveAuthDBClient extends LiveAuthClient {

	private final SkyDriveInfo info;

	public LiveAuthDBClient(Context context, String clientId, SkyDriveInfo info) {
		super(context, clientId);
		this.info = info;
	}

	@Override
	protected String getStoredToken() {
		return info.refreshToken;
	}
}
