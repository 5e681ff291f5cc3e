// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

public interface LiveOperationListener {

	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
