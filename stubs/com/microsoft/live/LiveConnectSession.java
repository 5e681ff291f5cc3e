// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper, SkyDriveWrapper and NetworkViewer.
package com.microsoft.live;

/**
 * A signed-in session: holds the tokens it was given.
 */
public class LiveConnectSession {

	private final String accessToken;
	private final String refreshToken;

	/**
	 * Only the two tokens are kept; unlike the SDK's session, there is no expiry, scope or refresh
	 * here.
	 */
	public LiveConnectSession(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
