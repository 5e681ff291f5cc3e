// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

/**
 * What an upload does when the folder already holds a file of that name; the value is sent as
 * the "overwrite" query parameter.
 */
public enum OverwriteOption {
	/**
	 * The Live SDK also offers Rename, which this stub lacks.
	 */
	Overwrite("true"), DoNotOverwrite("false");

	final String value;

	OverwriteOption(String value) {
		this.value = value;
	}
}
