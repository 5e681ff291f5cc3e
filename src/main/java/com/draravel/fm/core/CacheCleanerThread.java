/*
 * Deletes stale files from two app folders on a background thread at slightly lowered priority:
 * cache files untouched for more than one day and thumbnails untouched for more than thirty days,
 * judged by each file's last-modified time.
 */
package com.draravel.fm.core;

import java.io.File;

public class CacheCleanerThread extends Thread {

	public CacheCleanerThread() {
		super("Cache Cleaner Thread");
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	@Override
	public void run() {
		File cacheFolder = FileHelper.getCacheFolder();
		if (cacheFolder.exists() && cacheFolder.isDirectory()) {
			File[] cacheFiles = cacheFolder.listFiles();
			// listFiles returns null when the folder cannot be read, so the loop is skipped rather
			// than throwing.
			if (cacheFiles != null) {
				long current = System.currentTimeMillis();
				long day = 24 * 60 * 60 * 1000;
				for (File cacheFile : cacheFiles) {
					long lastModified = cacheFile.lastModified();
					// delete the file if it has not been touched for one day
					if (current - lastModified > day) {
						cacheFile.delete();
					}
				}
			}
		}

		File thumbnailsFolder = FileHelper.getThumbnailsFolder();
		if (thumbnailsFolder.exists() && thumbnailsFolder.isDirectory()) {
			File[] thumbnailFiles = thumbnailsFolder.listFiles();
			if (thumbnailFiles != null) {
				long current = System.currentTimeMillis();
				// The 24L forces long arithmetic: thirty days is 2,592,000,000 ms, which exceeds
				// the int maximum of 2,147,483,647, whereas one day (86,400,000 ms) fits.
				long thirtyDays = 24L * 60 * 60 * 1000 * 30;
				for (File thumbnailFile : thumbnailFiles) {
					long lastModified = thumbnailFile.lastModified();
					// delete the file if it has not been touched for thirty days
					if (current - lastModified > thirtyDays) {
						thumbnailFile.delete();
					}
				}

			}
		}
	}

}
