// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

import android.content.Context;

/**
 * Plain sign-in stand-in: no OAuth exchange takes place. initialize hands the listener a session
 * that holds the token getStoredToken() gives (CONNECTED), or NOT_CONNECTED when there is none.
 * The listener is called on another thread once the calling thread waits for it.
 */
public class LiveAuthClient {

	protected final Context context;
	protected final String clientId;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context;
		this.clientId = clientId;
	}

	public void initialize(final LiveAuthListener listener, String... scopes) {
		final Thread caller = Thread.currentThread();
		new Thread() {
			@Override
			public void run() {
				String token = getStoredToken();
				LiveConnectClient.awaitWaiting(caller, null);
				if (token == null) {
					listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
				} else {
					listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(token), null);
				}
			}
		}.start();
	}

	/**
	 * The token kept from an earlier sign-in, or null; subclasses that store one return it.
	 */
	protected String getStoredToken() {
		return null;
	}
}
