// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

/**
 * A request that could not be sent or whose answer could not be read; the cause is the I/O or
 * JSON error.
 */
public class LiveOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LiveOperationException(String message) {
		super(message);
	}

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
