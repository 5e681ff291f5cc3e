// Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK v1,
// which no registry serves. Written from the project's calls (network/DropboxHelper). The rest of
// com.dropbox.client2 comes from the served org.syncloud:dropbox-client:1.5.3. Sign-in is not
// rebuilt: startAuthentication only logs.
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	public void startAuthentication(Context context) {
		Log.i("AndroidAuthSession", "Dropbox sign-in is not available in this build");
	}
}
