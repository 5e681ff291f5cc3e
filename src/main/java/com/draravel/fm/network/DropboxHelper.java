/*
 * Builds Dropbox API clients from the app key pair. startAuth begins the interactive sign-in on a
 * fresh client, while newAPIWithAuth reuses one shared client and only swaps its access token
 * pair.
 */
package com.draravel.fm.network;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class DropboxHelper {	
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	
	/**
	 * This field is shared by every newAPIWithAuth caller. startAuth never stores into it, because
	 * its local variable shadows this field.
	 */
	private static DropboxAPI<AndroidAuthSession> dropboxApi;
	
	public static DropboxAPI<AndroidAuthSession> startAuth(Context context) {
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<>(session);

        dropboxApi.getSession().startAuthentication(context);
        return dropboxApi;
	}
	
	public static DropboxAPI<AndroidAuthSession> newAPIWithAuth(String accessKey, String accessSecret) {
		AccessTokenPair accessTokenPair = new AccessTokenPair(accessKey, accessSecret);
		if(dropboxApi == null) {
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessTokenPair);
			dropboxApi = new DropboxAPI<>(session);
		} else {
			// Later calls with other tokens change the session of the client that every earlier
			// caller holds.
			dropboxApi.getSession().setAccessTokenPair(accessTokenPair);
		}
		
		return dropboxApi;
	}
}
