/*
 * Turns file wrappers and path strings into display values: icon drawable ids, extensions, names
 * without extensions, modification times, readable sizes and MIME types. Icon lookup for a path
 * checks scheme prefixes first, then the local file system, and finally falls back to extension
 * lookup through RDrawableUtils. getSize and getSizeDetails both go through lengthToSize.
 * getLastModified joins a date from getDateFormat with the shared 24-hour time format. The static
 * formatter fields are single instances that every caller of these methods shares.
 */
package com.draravel.fm.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.draravel.fm.R;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.IFolderLength;
import com.draravel.fm.model.RarEntryWrapper;
import com.draravel.fm.model.ZipEntryWrapper;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class PropertiesHelper {

	/**
	 * Appended after the date in getLastModified, e.g. "14:05".
	 */
	private final static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Always two decimals, e.g. 1536 bytes becomes "1.50 KB".
	 */
	private final static NumberFormat sizeFormat = new DecimalFormat("0.00");

	/**
	 * Default-locale pattern, so the exact byte count gets grouping separators, e.g. "1,536" in an
	 * English locale.
	 */
	private final static NumberFormat detailSizeFormat = new DecimalFormat();

	private final static String KB = " KB";

	private final static String MB = " MB";

	private final static String GB = " GB";

	/**
	 * Directories get the folder icon whatever their name. Other entries get the ico_ drawable for
	 * their lowercase extension, or x_unknown when there is no extension or no such drawable.
	 */
	public static int getIconResourceId(final IFileWrapper file) {
		int id = R.drawable.x_unknown;
		if (file.isDirectory())
			id = R.drawable.x_folder;
		else {
			String fileExtension = getFileExtension(file);
			// A name without a dot, or one ending in a dot, gives "" and keeps the unknown icon.
			if (fileExtension != null && fileExtension.length() != 0) {
				id = RDrawableUtils.getDrawableResourceId(fileExtension);
			}
		}

		return id;
	}

	/**
	 * Scheme prefixes are tested before any file system call, so a remote path never reaches
	 * File.exists; a null path gives the unknown icon.
	 */
	public static int getIconResourceId(String path) {
		if (path == null)
			return R.drawable.x_unknown;

		if (path.startsWith("smb://"))
			return R.drawable.l_lan;
		if (path.startsWith("dropbox://"))
			return R.drawable.l_dropbox;
		if (path.startsWith("box://")
				|| path.startsWith("box2://"))
			return R.drawable.l_box;
		if (path.startsWith("gdrive://")
				|| path.startsWith("gdrive2://"))
			return R.drawable.l_gdrive;
		if (path.startsWith("skydrive://"))
			return R.drawable.l_skydrive;
		if (path.startsWith("sugarsync://"))
			return R.drawable.l_sugarsync;
		if (path.startsWith("ftp://")
				|| path.startsWith("ftps://")
				|| path.startsWith("sftp://"))
			return R.drawable.l_ftp;
		if (path.startsWith("dav://"))
			return R.drawable.l_dav;
		if (path.startsWith("yandex://"))
			return R.drawable.l_yandex;
		if (path.startsWith("ubuntu://"))
			return R.drawable.l_ubuntuone;

		// Archive entries such as "/sdcard/a.zip/b.txt" do not exist on disk. The case-insensitive
		// ".zip/" and ".rar/" tests therefore apply only when exists() is false, and every entry
		// inside an archive gets the archive icon.
		File file = new File(path);
		if (file.exists() && file.isDirectory())
			return R.drawable.x_folder;
		else if (!file.exists() && path.toLowerCase().contains(".zip/")) {
			return R.drawable.ico_zip;
		} else if (!file.exists() && path.toLowerCase().contains(".rar/")) {
			return R.drawable.ico_rar;
		} else
			return getIconResourceId(new FileWrapper(file));
	}

	/**
	 * Uses the same scheme prefixes as getIconResourceId(String), plus archive-entry paths. Prefix
	 * tests are case-sensitive, while the archive test ignores case. Anything else, including
	 * null, counts as local.
	 */
	public static boolean isRemoteFile(String path) {
		boolean remote = false;
		if (path != null) {
			if (path.startsWith("smb://")) {
				remote = true;
			} else if (path.startsWith("dropbox://")) {
				remote = true;
			} else if (path.startsWith("box://")
					|| path.startsWith("box2://")) {
				remote = true;
			} else if (path.startsWith("gdrive://")
					|| path.startsWith("gdrive2://")) {
				remote = true;
			} else if (path.startsWith("skydrive://")) {
				remote = true;
			} else if (path.startsWith("sugarsync://")) {
				remote = true;
			} else if (path.startsWith("dav://")) {
				remote = true;
			} else if (path.startsWith("ftp://")
					|| path.startsWith("ftps://")
					|| path.startsWith("sftp://")) {
				remote = true;
			} else if (path.toLowerCase().contains(".zip/")
					|| path.toLowerCase().contains(".rar/")) {
				remote = true;
			} else if (path.startsWith("yandex://")) {
				remote = true;
			} else if (path.startsWith("ubuntu://")) {
				remote = true;
			}
		}

		return remote;
	}

	/**
	 * Zip entries always count as remote, while RAR entries count only when not encrypted. Any
	 * other wrapper counts as remote when its content is not a java.io.File. Null gives false.
	 */
	public static boolean isRemoteFile(IFileWrapper file) {
		boolean remote = false;
		if (file != null) {
			if (file instanceof ZipEntryWrapper) {
				remote = true;
			} else if (file instanceof RarEntryWrapper) {
				RarEntryWrapper rar = (RarEntryWrapper) file;
				if (!rar.isEncrypted()) {
					remote = true;
				}
			} else if (!(file.getContent() instanceof File)) {
				remote = true;
			}

		}

		return remote;
	}

	public static String getFileExtension(IFileWrapper file) {
		if (file == null)
			return "";

		String fullname = file.getName();
		String extension = "";
		// The last dot wins: "a.tar.gz" gives "gz", and ".nomedia" gives "nomedia".
		int loc = fullname.lastIndexOf('.');

		if (loc >= 0)
			extension = fullname.substring(loc + 1).toLowerCase();

		return extension;
	}

	public static String getFileNameWithoutExtension(IFileWrapper file) {
		if (file == null)
			return "";

		String fullname = file.getName();
		// "a.tar.gz" gives "a.tar", and ".nomedia" gives "".
		int loc = fullname.lastIndexOf('.');
		if (loc >= 0)
			fullname = fullname.substring(0, loc);

		return fullname;
	}

	public static String getLastModified(IFileWrapper file, Context context) {
		return getLastModified(file, getDateFormat(context.getContentResolver()));
	}

	/**
	 * -1 from lastModified means the time is unknown; any other value becomes date plus time, e.g.
	 * "<date> 14:05".
	 */
	public static String getLastModified(IFileWrapper file, DateFormat dateFormat) {
		long datetime = file.lastModified();
		if (datetime == -1) {
			return "N/A";
		} else {
			Date date = new Date(datetime);
			return dateFormat.format(date) + " " + timeFormat.format(date);
		}
	}

	/**
	 * Folders that implement IFolderLength show a byte total. Other folders show a child count: 0
	 * gives "0 item", 1 gives "1 item", 5 gives "5 items", and -1 gives null. For files, an
	 * unknown length also gives null through lengthToSize.
	 */
	public static String getSize(IFileWrapper file) {
		if (file.isDirectory()) {
			String sizeDesc;
			if (file instanceof IFolderLength) {
				long size = ((IFolderLength) file).getFolderLength();
				sizeDesc = lengthToSize(size);
			} else {
				int count = file.getChildrenSize();
				if (count > 1)
					sizeDesc = count + " items";
				else if (count == -1)
					sizeDesc = null;
				else
					sizeDesc = count + " item";
			}

			return sizeDesc;
		} else {
			long size = file.length();
			return lengthToSize(size);
		}
	}

	public static String getSizeDetails(long length) {
		// e.g. 1536 gives "1.50 KB (1,536 Bytes)".
		if (length == Constants.UNKNOWN_LENGTH) {
			return "N/A";
		} else {
			return lengthToSize(length) + " (" + detailSizeFormat.format(length)
					+ " Bytes)";
		}
	}

	/**
	 * Switches unit at 1000 but divides by 1024, so 1,048,576 bytes is 1024 KB, which shows as
	 * "1.00 MB", and 1000 KB shows as "0.98 MB". 500 bytes gives "0.49 KB". GB is the largest
	 * unit, so 5 TiB gives "5120.00 GB". An unknown length gives null.
	 */
	public static String lengthToSize(long length) {
		if (length == Constants.UNKNOWN_LENGTH) {
			return null;
		} else {
			double size = (double) length / 1024;
			String sizeDesc = null;
			if (size >= 1000) {
				size /= 1024;
				if (size >= 1000) {
					size /= 1024;
					sizeDesc = sizeFormat.format(size) + GB;
				} else
					sizeDesc = sizeFormat.format(size) + MB;
			} else
				sizeDesc = sizeFormat.format(size) + KB;

			return sizeDesc;
		}
	}

	public static DateFormat getDateFormat(ContentResolver cr) {
		DateFormat dateFormat = null;

		// The user's date pattern comes from system settings. A pattern SimpleDateFormat rejects
		// is logged and, like a missing or empty setting, replaced by the medium default.
		String custom = Settings.System.getString(cr, Settings.System.DATE_FORMAT);
		if (custom != null && custom.length() > 0) {
			try {
				dateFormat = new SimpleDateFormat(custom);
			} catch (Throwable t) {
				Log.e("com.draravel.fm",
						"Error when generate date format with pattern: " + custom);
			}
		}

		if (dateFormat == null) { // Use default format
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}

		return dateFormat;
	}

	/*
	 * Mime types for a few extensions take precedence over
	 * android.webkit.MimeTypeMap; others are used only when it has none.
	 */
	public static String getMimeTypeFromExtension(String extension) {
		String mimeType = null;

		// These four tests are not chained with else, but the extensions differ, so at most one
		// assigns a value.
		if ("flac".equalsIgnoreCase(extension)) {
			mimeType = "audio/flac";
		}

		if ("rm".equalsIgnoreCase(extension)) {
			mimeType = "video/vnd.rn-realvideo";
		}

		if ("ts".equalsIgnoreCase(extension)) {
			mimeType = "video/mp2t";
		}

		if ("ogg".equalsIgnoreCase(extension)) {
			mimeType = "audio/x-ogg";
		}

		if (mimeType == null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		// when all others failed
		if (mimeType == null) {
			// Reached only when neither the overrides nor MimeTypeMap know the extension; the
			// result stays null if none of these match either.
			if ("rmvb".equalsIgnoreCase(extension)) {
				mimeType = "video/vnd.rn-realvideo";
			} else if ("mkv".equalsIgnoreCase(extension)) {
				mimeType = "video/x-matroska";
			} else if ("epub".equalsIgnoreCase(extension)) {
				mimeType = "application/epub+zip";
			} else if ("xmind".equalsIgnoreCase(extension)) {
				mimeType = "application/x-xmind";
			} else if ("xmmap".equalsIgnoreCase(extension)) {
				mimeType = "application/x-xmmap";
			} else if ("mmap".equalsIgnoreCase(extension)) {
				mimeType = "application/x-mmap";
			} else if ("mm".equalsIgnoreCase(extension)) {
				mimeType = "application/x-mm";
			} else if ("flv".equalsIgnoreCase(extension)) {
				mimeType = "video/x-flv";
			} else if ("dwg".equalsIgnoreCase(extension)) {
				mimeType = "application/dwg";
			} else if ("nzb".equalsIgnoreCase(extension)) {
				mimeType = "application/x-nzb";
			} else if ("djvu".equalsIgnoreCase(extension)) {
				mimeType = "image/djvu";
			} else if ("ape".equalsIgnoreCase(extension)) {
				mimeType = "audio/x-ape";
			} else if ("xlsm".equalsIgnoreCase(extension)) {
				mimeType = "application/vnd.ms-excel";
			} else if ("7z".equalsIgnoreCase(extension)) {
				mimeType = "application/x-7z-compressed";
			} else if ("bz2".equalsIgnoreCase(extension)) {
				mimeType = "application/x-bzip2";
			} else if ("tar".equalsIgnoreCase(extension)) {
				mimeType = "application/x-tar";
			} else if ("iso".equalsIgnoreCase(extension)) {
				mimeType = "application/iso-image";
			} else if ("m2ts".equalsIgnoreCase(extension)) {
				mimeType = "video/m2ts";
			}
		}

		return mimeType;
	}
}
