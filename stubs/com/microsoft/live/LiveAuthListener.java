// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
