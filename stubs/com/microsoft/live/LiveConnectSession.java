// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

/**
 * A signed-in session: holds the access token it was given.
 */
public class LiveConnectSession {

	private final String accessToken;

	public LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
