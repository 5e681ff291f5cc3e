// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

import java.io.InputStream;

/**
 * A finished download: the response body, to be read and closed by the caller.
 */
public class LiveDownloadOperation {

	private final InputStream stream;

	LiveDownloadOperation(InputStream stream) {
		this.stream = stream;
	}

	public InputStream getStream() {
		return stream;
	}
}
