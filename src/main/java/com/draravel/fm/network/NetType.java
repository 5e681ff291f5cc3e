/*
 * Maps each kind of place to the int that NetInfo.saveTo writes through getType; for example, BOX2
 * is 11.
 */
package com.draravel.fm.network;

/**
 * The kinds of saved network places. The values are stored in the database, so they never change.
 */
public enum NetType {
	FTP(0), FTPS(1), SFTP(2), LAN(3), DAV(4), DROPBOX(5), GDRIVE(6), GDRIVE2(7), SKYDRIVE(8), SUGARSYNC(9),
	UBUNTU(10), BOX2(11);

	private final int value;

	private NetType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
