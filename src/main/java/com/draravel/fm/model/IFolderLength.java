/*
 * A wrapper that can report a length for a whole folder.
 */
package com.draravel.fm.model;

public interface IFolderLength {
	long getFolderLength();
}
