/*
 * Matches files against one of the search prompt's kinds. filter gets the extension and the MIME
 * type it maps to from PropertiesHelper, then getFileType sorts that type into a kind code, by
 * prefix or by substring, and the file passes when the code equals the chosen one.
 */
package com.draravel.fm.search;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;

/**
 * Accepts the files whose MIME type (from the extension) falls in one kind. The codes follow the
 * order of the array searchTypes, which the search prompt offers.
 */
public class FileTypeFilter implements IFilter {

	public static final int TYPE_ANY = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_TEXT = 4;
	public static final int TYPE_ARCHIVE = 5;
	public static final int TYPE_APK = 6;
	public static final int TYPE_DOCUMENT = 7;

	private int fileType;

	public FileTypeFilter(int fileType) {
		this.fileType = fileType;
	}

	@Override
	public boolean filter(IFileWrapper file) {
		// The any kind accepts everything, folders included, and does no lookup.
		if (fileType == TYPE_ANY) {
			return true;
		}
		// Folders have no type of their own.
		return !file.isDirectory()
				&& getFileType(PropertiesHelper.getMimeTypeFromExtension(PropertiesHelper.getFileExtension(file))) == fileType;
	}

	/**
	 * The kind of a MIME type; 0 for none or one no kind covers.
	 */
	public static int getFileType(String mime) {
		// TYPE_ANY also means "no kind" here, so a filter for a real kind never matches an unknown
		// type.
		if (mime == null) {
			return TYPE_ANY;
		} else if (mime.startsWith("image/")) {
			return TYPE_IMAGE;
		} else if (mime.startsWith("audio/")) {
			return TYPE_AUDIO;
		} else if (mime.startsWith("video/")) {
			return TYPE_VIDEO;
		} else if (mime.startsWith("text/")) {
			// The branch order settles overlaps: any text/ type counts as text even if its name
			// contains one of the archive substrings below.
			return TYPE_TEXT;
		} else if (mime.equals("application/vnd.android.package-archive")) {
			return TYPE_APK;
		} else if (mime.contains("zip") || mime.contains("rar") || mime.contains("tar") || mime.contains("7z")) {
			// epub is a zip inside but a document to the reader.
			return mime.contains("epub") ? TYPE_DOCUMENT : TYPE_ARCHIVE;
		} else if (mime.equals("application/pdf") || mime.contains("msword") || mime.contains("ms-excel")
				|| mime.contains("ms-powerpoint") || mime.contains("officedocument") || mime.contains("opendocument")) {
			return TYPE_DOCUMENT;
		}
		// Anything else, for example application/octet-stream, has no kind, and only the any
		// filter accepts it.
		return TYPE_ANY;
	}
}
