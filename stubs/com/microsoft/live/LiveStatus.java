// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

public enum LiveStatus {
	/**
	 * The Live SDK's LiveStatus also has UNKNOWN, which this stub lacks.
	 */
	CONNECTED, NOT_CONNECTED
}
