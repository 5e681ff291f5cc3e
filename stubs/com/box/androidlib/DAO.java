// Stands in for the old Box Android library v1 (com.box.androidlib), which no registry serves.
// Written from the calls of model/BoxWrapper: the getters (and the one setter) it uses on files and folders.
// Box fills the fields from the service's XML answers.
package com.box.androidlib;

import java.util.ArrayList;
import java.util.List;

public final class DAO {

	public static class BoxFile {
		long id;
		long folderId;
		String fileName;
		long size;
		long updated;
		String largeThumbnail;
		String largerThumbnail;

		public long getId() {
			return id;
		}

		public long getFolderId() {
			return folderId;
		}

		public String getFileName() {
			return fileName;
		}

		public long getSize() {
			return size;
		}

		/** Seconds since 1970. */
		public long getUpdated() {
			return updated;
		}

		public String getLargeThumbnail() {
			return largeThumbnail;
		}

		public String getLargerThumbnail() {
			return largerThumbnail;
		}
	}

	public static class BoxFolder {
		long id;
		long parentFolderId;
		String folderName;
		String folderPathIds;
		long size;
		long updated;
		final List<BoxFolder> foldersInFolder = new ArrayList<BoxFolder>();
		final List<BoxFile> filesInFolder = new ArrayList<BoxFile>();

		public long getId() {
			return id;
		}

		public long getParentFolderId() {
			return parentFolderId;
		}

		public void setParentFolderId(long parentFolderId) {
			this.parentFolderId = parentFolderId;
		}

		public String getFolderName() {
			return folderName;
		}

		/** Ids of the ancestors from the root, joined by '/'; "" for the root. */
		public String getFolderPathIds() {
			return folderPathIds;
		}

		public long getSize() {
			return size;
		}

		/** Seconds since 1970. */
		public long getUpdated() {
			return updated;
		}

		public List<BoxFolder> getFoldersInFolder() {
			return foldersInFolder;
		}

		public List<BoxFile> getFilesInFolder() {
			return filesInFolder;
		}
	}
}
