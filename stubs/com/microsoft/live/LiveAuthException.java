// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

public class LiveAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public LiveAuthException(String message) {
		super(message);
	}
}
