/*
 * Keeps the device media index in step with file operations by removing index rows for deleted
 * paths and mapping between files and their media content URIs. Deletions are handed to a
 * background thread. That thread runs each path through an implementation that getAPI picks once
 * and caches in a static field. The lookup methods are static and query the external images or
 * audio tables directly by the _data column. Each lookup swallows its failures and returns null.
 */
package com.draravel.fm.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Help to provide some Media related functions.
 */
public class MediaAPI {

	/**
	 * Lazily created implementation used by the cleaner threads; it stays null until the first
	 * deletion runs.
	 */
	private static MediaAPI api;

	// no instantiate
	protected MediaAPI() {
	}

	// select impementaiont by API Level
	private static MediaAPI getAPI() {
		// Created once and reused by later calls. When Constants.API_LEVEL is 11 or higher, the
		// subclass is loaded reflectively by name. That class must exist, extend MediaAPI and have
		// an accessible no-argument constructor, or an IllegalStateException is thrown, which the
		// cleaner thread logs for that path.
		if (api == null) {
			if (Constants.API_LEVEL >= 11) {
				String apiClass = "com.draravel.fm.core.MediaAPI11";
				try {
					Class<? extends MediaAPI> realClass = Class.forName(apiClass)
							.asSubclass(MediaAPI.class);
					api = realClass.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			} else {
				api = new MediaAPI();
			}
		}

		return api;
	}

	/**
	 * clean the given path from media store
	 * 
	 * @param cr
	 * @param mediaStoreDeletes
	 */
	public static void deleteFilesInMediaStore(ContentResolver cr, List<String> mediaStoreDeletes) {
		// An empty list starts no thread, and the list must be non-null. The thread iterates this
		// same list object, so the caller should not change it afterwards.
		if (!mediaStoreDeletes.isEmpty()) {
			try {
				MediaCleanerThread thread = new MediaCleanerThread(cr, mediaStoreDeletes);
				thread.start();
			} catch (Throwable e) {
				Log.e("com.draravel.fm", "Error when execute cleaner thread.", e);
				if (e instanceof OutOfMemoryError) {
					System.gc();
				}
			}
		}
	}

	/**
	 * clean the file's record from media store
	 * 
	 * @param cr
	 * @param path
	 */
	public static void deleteFileInMediaStore(ContentResolver cr, String path) {
		// Null or empty paths are ignored; any other path goes through the same background
		// deletion as a one-element list.
		if (path != null && path.length() > 0) {
			List<String> mediaStoreDeletes = new ArrayList<String>(1);
			mediaStoreDeletes.add(path);
			deleteFilesInMediaStore(cr, mediaStoreDeletes);
		}
	}

	/**
	 * Runs the same condition against the images, audio and video tables in that order, since a
	 * path's row may live in any of them. It is protected so the implementation chosen by getAPI
	 * can replace it. A failure in one delete skips the later ones for that path.
	 */
	protected void deleteRecordInMediaStore(ContentResolver cr, String where) {
		cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
		cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null);
		cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);
	}

	/**
	 * Get the MediaStore.Images.Media Uri of the given file
	 * 
	 * @param cr
	 * @param file
	 * @return
	 */
	public static Uri imageUriFromFile(ContentResolver cr, File file) {
		Cursor cursor = null;
		try {
			// sqlEscapeString quotes the path and doubles inner quotes, so /sdcard/a'b.jpg becomes
			// _data='/sdcard/a''b.jpg'.
			String where = MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(file.getPath());
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, where, null, null);
			// Only the first matching row is used. A null cursor or any other error lands in the
			// empty catch, so the method yields null.
			if (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				// The row id is appended as a path segment; id 42 gives the external images URI
				// followed by /42.
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build();
				return uri;
			}
		} catch (Throwable e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Get the MediaStore.Audio.Media Uri of the given file
	 * 
	 * @param cr
	 * @param file
	 * @return
	 */
	public static Uri audioUriFromFile(ContentResolver cr, File file) {
		Cursor cursor = null;
		try {
			String where = MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(file.getPath());
			// Same lookup as imageUriFromFile, but against the audio table, so the built URI sits
			// under the audio content URI.
			cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, where, null, null);
			if (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build();
				return uri;
			}
		} catch (Throwable e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static File fileFromImageUri(ContentResolver cr, String uri) {
		Cursor cursor = null;
		try {
			// The uri argument is bound to the _ID column, so it must be the bare row id rather
			// than a full content URI string.
			String where = MediaStore.MediaColumns._ID + "=?";
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.DATA },
					where, new String[] { uri }, null);
			if (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				File file = new File(path);
				// A row whose recorded path no longer exists on disk yields null, just like a
				// missing row.
				if (file.exists()) {
					return file;
				}

			}
		} catch (Throwable e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Deletes index rows for each path off the caller's thread.
	 */
	private static class MediaCleanerThread extends Thread {

		private ContentResolver cr;
		private List<String> mediaStoreDeletes;

		public MediaCleanerThread(ContentResolver cr, List<String> mediaStoreDeletes) {
			super("Media Cleaner Thread");
			this.cr = cr;
			this.mediaStoreDeletes = mediaStoreDeletes;
		}

		@Override
		public void run() {
			if (mediaStoreDeletes == null) {
				return;
			}

			// Each path has its own try, so one failure is logged and the remaining paths are
			// still processed.
			for (String path : mediaStoreDeletes) {
				try {
					String where = MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(path);
					MediaAPI.getAPI().deleteRecordInMediaStore(cr, where);
				} catch (Throwable e) {
					Log.e("com.draravel.fm", "Error when delete record from media store for path: " + path, e);
				}
			}
		}

	}

}
