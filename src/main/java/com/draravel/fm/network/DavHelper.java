/*
 * Creates Sardine WebDAV clients and keeps a static list with one key per saved WebDAV place,
 * built from its scheme, address and user. isRootPath checks against that list, and resetRootPaths
 * fills it from the database.
 */
package com.draravel.fm.network;

import android.content.Context;

import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.impl.SardineImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the WebDAV clients and knows the root folder of every saved WebDAV place, where going up stops.
 */
public class DavHelper {

	/** "user@scheme://address" of each saved place, without the trailing '/'. */
	private static List<String> rootPaths;

	public static Sardine newSardine(String user, String password) {
		return new SardineImpl(user, password);
	}

	private static String key(String url, String userName) {
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return (userName != null ? userName : "") + "@" + url;
	}

	/**
	 * A folder is a root when a saved place of that user starts there, or when it is the server itself.
	 */
	public static synchronized boolean isRootPath(String url, String userName) {
		int slash = url.indexOf('/', url.indexOf("://") + "://".length());
		if (slash < 0 || slash == url.length() - 1)
			return true;
		// Before the first reset the list is null, and only server roots count.
		return rootPaths != null && rootPaths.contains(key(url, userName));
	}

	/**
	 * Reads the roots from the database when they are not known yet, or always when force is true.
	 */
	public static synchronized void resetRootPaths(Context context, boolean force) {
		if (rootPaths != null && !force)
			return;

		List<String> paths = new ArrayList<String>();
		FileDBHelper helper = new FileDBHelper(context);
		for (NetInfo info : new NetworkDAO(helper).queryNetworkInfos()) {
			if (info instanceof DavInfo) {
				DavInfo dav = (DavInfo) info;
				paths.add(key((dav.https ? "https://" : "http://") + dav.address, dav.username));
			}
		}
		helper.close();
		rootPaths = paths;
	}
}
