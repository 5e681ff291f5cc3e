/*
 * A wrapper that can delete a folder through deleteDir.
 */
package com.draravel.fm.model;

public interface IFolderDeletion {
	boolean deleteDir();
}
