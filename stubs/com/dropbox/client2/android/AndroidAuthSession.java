// Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK v1,
// which no registry serves. Written from the project's calls (network/DropboxHelper, NetworkViewer).
// The rest of com.dropbox.client2 comes from the served org.syncloud:dropbox-client:1.5.3. Sign-in
// is plain: neither the Dropbox app nor its sign-in page is rebuilt. The session takes a request
// token and exchanges it for the access token through the served WebAuthSession (OAuth 1 on
// api.dropbox.com); the service approves the request token while its page shows in the browser.
package com.dropbox.client2.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.WebAuthSession;

public class AndroidAuthSession extends WebAuthSession {

	private Thread authentication;
	private volatile String uid;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	/**
	 * Opens the sign-in page in the browser and gets the access token in the background.
	 */
	public void startAuthentication(final Context context) {
		authentication = new Thread() {
			@Override
			public void run() {
				try {
					WebAuthInfo info = getAuthInfo();
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
					} catch (ActivityNotFoundException e) {
					}
					uid = retrieveWebAccessToken(info.requestTokenPair);
				} catch (DropboxException e) {
					Log.e("AndroidAuthSession", "Dropbox sign-in failed", e);
				}
			}
		};
		authentication.start();
	}

	/**
	 * Whether the started sign-in got an access token; waits for it to end.
	 */
	public boolean authenticationSuccessful() {
		// Unlike the SDK, whose check returns at once from what its sign-in activity recorded,
		// this blocks the caller, a UI-thread one too, until the whole background sign-in ends.
		try {
			if (authentication != null) {
				authentication.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return uid != null;
	}

	/**
	 * Keeps the access token of a successful sign-in (the session holds it from then on).
	 */
	public String finishAuthentication() {
		if (!authenticationSuccessful()) {
			throw new IllegalStateException("Dropbox sign-in did not succeed");
		}
		return uid;
	}
}
