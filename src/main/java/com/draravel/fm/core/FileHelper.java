/*
 * Provides static file utilities over IFileWrapper trees and local storage: recursive totals and
 * deletion, media-scanner and mount broadcasts, a wildcard MIME type for sharing, the saved home
 * directory, symlink detection, removable SD card discovery and existence checks. getTaskInfo and
 * delete recurse depth-first through listFiles. delete passes the caller's mediaStoreDeletes list
 * down to doDeleteFile, which appends the path of each local File it removes. The SD card path is
 * parsed from the system storage list once and cached in a static field that later calls reuse.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draravel.fm.dialog.AbstractProgressDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.IFolderDeletion;
import com.draravel.fm.model.SmbFileWrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import jcifs.smb.SmbConstantsExt;
import jcifs.smb.SmbFile;

public class FileHelper {

	/**
	 * Accumulates a walk's totals: length is the summed byte count and size is the number of
	 * non-directory entries.
	 */
	public static class TaskInfo {
		public long length = 0;
		public int size = 0;
	}

	/**
	 * Directories add nothing themselves; only leaf files add their length and bump size. An abort
	 * request on progress ends each pending call at entry. For example, two files of 10 and 20
	 * bytes give length 30 and size 2.
	 */
	public static void getTaskInfo(IFileWrapper file, TaskInfo info, AbstractProgressDialog progress) {
		if (progress != null && progress.isAbort())
			return;

		if (file == null)
			return;

		if (file.isDirectory()) {
			IFileWrapper[] files;
			try {
				files = file.listFiles();
			} catch (SecurityException e) {
				return; // Skip this folder.
			}
			if (files != null) {
				for (IFileWrapper tmp : files) {
					getTaskInfo(tmp, info, progress);
				}
			}
		} else {
			long len = file.length();
			// Once any file's length is unknown, info.length stays UNKNOWN_LENGTH for the rest of
			// the walk, because the check below skips further additions. size keeps counting.
			if (len == Constants.UNKNOWN_LENGTH) {
				info.length = Constants.UNKNOWN_LENGTH;
			}

			if (info.length != Constants.UNKNOWN_LENGTH) {
				info.length += len;
			}

			info.size++;
		}
	}

	/**
	 * Delete the file by recursive.
	 * 
	 */
	public static boolean delete(IFileWrapper file, List<String> mediaStoreDeletes) {
		if (file == null) {
			return true;
		}

		boolean result = false;
		// A symlinked directory is deleted as one entry rather than recursed into, so its target's
		// contents survive. IFolderDeletion types delete themselves.
		if (file.isDirectory() && !isLinkedFile(file)) {

			if (file instanceof IFolderDeletion)
				return ((IFolderDeletion) file).deleteDir();

			IFileWrapper[] files = file.listFiles();
			if (files == null || files.length == 0) {
				result = doDeleteFile(file, mediaStoreDeletes);
			} else {
				// Child results are ignored. The folder is removed only if a fresh listing comes
				// back empty, so one undeletable child leaves the result false.
				for (IFileWrapper tmp : files) {
					delete(tmp, mediaStoreDeletes);
				}
				files = file.listFiles();
				if (files == null || files.length == 0) {
					result = doDeleteFile(file, mediaStoreDeletes);
				}
			}
		} else {
			result = doDeleteFile(file, mediaStoreDeletes);
		}
		return result;
	}

	private static boolean doDeleteFile(IFileWrapper file, List<String> mediaStoreDeletes) {
		boolean result = true;
		if (file != null) {
			result = file.delete();

			// A failed delete still counts as success if the file is gone.
			if (!result) {
				if (file.exists()) {
					result = false;
				} else {
					result = true;
				}
			}

			// Only java.io.File-backed entries are recorded in mediaStoreDeletes; SMB and other
			// wrappers are not.
			if (result && file.getContent() instanceof File) {
				mediaStoreDeletes.add(file.getPath());
			}
		}

		return result;
	}

	public static IFileWrapper toFile(Context ctx, String name) {
		return FileParser.toFile(ctx, name);
	}

	public static File getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), ".draravel/fm/cache/");
	}

	/** Cache directory to store thumbnails on the external storage. */
	public static File getThumbnailsFolder() {
		return new File(Environment.getExternalStorageDirectory(), ".draravel/fm/thumbnails/");
	}

	public static void sendMediaScanBroadcast(File file, Context context) {
		// don't send broadcast for directory
		if (file == null || file.isDirectory()) {
			return;
		}

		if (needMediaScanBroadcast(file)) {
			// Sent only for a regular file with no hidden component anywhere in its path.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		}
	}

	public static void sendMediaMountBroadcast(File file, Context context) {
		String extPath = getExternalPath();
		// This is a plain string prefix test on the path. A file under the SD card path announces
		// that mount; anything else announces the primary storage root.
		if (extPath != null && file.getPath().startsWith(extPath)) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://" + extPath)));
		} else {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * Any hidden ancestor suppresses the scan, e.g. /sdcard/.draravel/fm/cache/a.jpg is never
	 * scanned.
	 */
	private static boolean needMediaScanBroadcast(File file) {
		if (file == null || file.isHidden()) {
			return false;
		}

		// The walk climbs to the filesystem root, where getParentFile is null.
		File parent = file.getParentFile();
		if (parent == null) {
			return true;
		}

		return needMediaScanBroadcast(parent);
	}

	public static String getSharedMIMEType(IFileWrapper selectedFile) {
		String extension = PropertiesHelper.getFileExtension(selectedFile);
		String mimeType = PropertiesHelper.getMimeTypeFromExtension(extension);

		if (mimeType == null) {
			mimeType = "application/*";
		} else {
			mimeType = mimeType.substring(0, mimeType.lastIndexOf("/", mimeType.length() - 1)) + "/*";
		}

		return mimeType;
	}

	public static String getHomeDirectory(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the primary external storage path when no "home" preference is saved.
		String savedHome = preferences.getString("home", Environment.getExternalStorageDirectory().getPath());
		return savedHome;
	}

	/**
	 * Resolves only the parent canonically and rebuilds the child by name. The comparison
	 * therefore fails only when the last component itself redirects. For example, /sdcard/link
	 * pointing to /data/x canonicalises to /data/x, which is not equal to /sdcard/link, so the
	 * result is true. Non-File content and IOException give false.
	 */
	public static boolean isLinkedFile(IFileWrapper target) {
		boolean result = false;
		Object obj = target.getContent();
		if (obj instanceof File) {
			File dir = (File) obj;

			try {
				File canonical = dir;
				if (dir.getParent() != null) {
					File parent = dir.getParentFile().getCanonicalFile();
					canonical = new File(parent, dir.getName());
				}

				if (!canonical.getCanonicalFile().equals(canonical.getAbsoluteFile()))
					result = true;
			} catch (IOException e) {
			}
		}

		return result;
	}

	/**
	 * null means not yet parsed; "" means parsed and no SD card found.
	 */
	private static String EXTERNAL_SD_PATH = null;

	public static String getExternalPath() {
		String path = parseExternalPath();
		return path == null || path.length() <= 0 ? null : path;
	}

	private static String parseExternalPath() {

		// The list is parsed only on the first call; both outcomes are cached.
		if (EXTERNAL_SD_PATH == null) {
			if (Constants.API_LEVEL >= 13) {
				// An id of 0 means the system package has no storage_list xml resource.
				int id = Resources.getSystem().getIdentifier("storage_list", "xml", "android");
				if (id != 0) {
					XmlResourceParser xrp = null;
					try {
						xrp = Resources.getSystem().getXml(id);

						String internal = Environment.getExternalStorageDirectory().getCanonicalPath();

						String path = null;
						String primary = null;
						String removable = null;
						// Matches any path containing "usb" in any case, so USB mount points are
						// rejected.
						Pattern pUsb = Pattern.compile("^.*(?i)usb.*");

						while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
							if (xrp.getEventType() == XmlResourceParser.START_TAG) {
								if (!"storage".equals(xrp.getName())) {
									xrp.next();
									continue;
								}

								// Reset for each storage element so attributes from an earlier
								// element cannot leak into this one.
								path = null;
								primary = null;
								removable = null;
								for (int i = 0; i < xrp.getAttributeCount(); i++) {
									String name = xrp.getAttributeName(i);
									if ("mountPoint".equals(name)) {
										path = xrp.getAttributeValue(i);
									} else if ("primary".equals(name)) {
										primary = xrp.getAttributeValue(i);
									} else if ("removable".equals(name)) {
										removable = xrp.getAttributeValue(i);
									}
								}

								if (path != null && !path.equals(internal)) {
									File root = new File(path);
									// Takes the first existing directory that is not the primary
									// storage, not marked removable="false" or primary="true", and
									// not USB. A missing attribute passes, since null differs from
									// both literals.
									if (!"false".equals(removable) && !"true".equals(primary)
											&& !pUsb.matcher(path).matches() && root.exists() && root.isDirectory()) {
										EXTERNAL_SD_PATH = path;
										break;
									}
								}
							}
							xrp.next();
						}
					} catch (Resources.NotFoundException e) {
						Log.i("com.draravel.fm", "storage_list.xml resource can not be found.");
					} catch (Exception e) {
						Log.e("com.draravel.fm", "Error when parsing storage_list.xml:", e);
					} finally {
						if (xrp != null) {
							xrp.close();
						}
					}
				} else {
					Log.i("com.draravel.fm", "storage_list.xml resource can not be found.");
				}
			}

			// Caching "" stops later calls from reparsing after a failure or a miss.
			if (EXTERNAL_SD_PATH == null) {
				EXTERNAL_SD_PATH = "";
			}
		}
		return EXTERNAL_SD_PATH;
	}

	public static IFileWrapper getFileExist(Context ctx, String path) {
		if (path == null)
			return null;

		IFileWrapper file = FileHelper.toFile(ctx, path);
		// SMB existence is judged by a successful connect rather than exists(). On failure it
		// calls changeExtSecurity for the server, rebuilds the wrapper and retries. If the retry
		// also fails, it calls changeExtSecurity again and rethrows, and the outer catch yields
		// null.
		if (file instanceof SmbFileWrapper) {
			try {
				if (file.getContent() instanceof SmbFile) {
					try {
						((SmbFile) file.getContent()).connect();
					} catch (IOException e) {
						String server = ((SmbFile) file.getContent()).getServer();
						SmbConstantsExt.changeExtSecurity(server);
						try {
							file = FileHelper.toFile(ctx, path);
							((SmbFile) file.getContent()).connect();
						} catch (IOException e2) {
							SmbConstantsExt.changeExtSecurity(server);
							throw e2;
						}
					}
				} else {
					file = null;
				}
			} catch (Throwable e) {
				Log.e("com.draravel.fm", "Error when connect to LAN connection: ", e);
				file = null;
			}
		} else {
			// Local paths return null when the wrapper is missing or does not exist.
			if (file == null || !file.exists()) {
				file = null;
			}
		}
		return file;
	}
}
