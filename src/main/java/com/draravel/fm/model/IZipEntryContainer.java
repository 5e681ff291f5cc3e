/*
 * Gives an archive's entries and whether it is encrypted.
 */
package com.draravel.fm.model;

import java.util.List;

/**
 * An archive, or a folder inside one.
 */
public interface IZipEntryContainer extends IFileWrapper {
	List<CompressEntryWrapper> getChildren();

	boolean isEncrypted();
}
