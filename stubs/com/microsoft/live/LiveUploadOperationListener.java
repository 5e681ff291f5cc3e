// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

public interface LiveUploadOperationListener {

	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	/**
	 * Cumulative counts: bytes sent so far are totalBytes - bytesRemaining.
	 */
	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
