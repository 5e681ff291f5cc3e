/*
 * Turns a location string into a file object: each registered handler is asked in order whether it
 * accepts the string, and the first that does builds the object. A local file object is the
 * fallback when no handler accepts or the accepting one returns null. Remote handlers share one
 * parser that splits off the scheme and the percent-encoded user and password before building a
 * remote object, sometimes after looking up a saved account in the database. The class also hides
 * credentials for display, and can decode a location while keeping its credential separators
 * encoded.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.BoxWrapper;
import com.draravel.fm.model.BoxWrapper2;
import com.draravel.fm.model.CompressFileWrapper;
import com.draravel.fm.model.DavWrapper;
import com.draravel.fm.model.DropboxWrapper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.GDriveWrapper;
import com.draravel.fm.model.GDriveWrapper2;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.model.SkyDriveWrapper;
import com.draravel.fm.model.SmbFileWrapper;
import com.draravel.fm.model.SugarSyncWrapper;
import com.draravel.fm.model.UbuntuWrapper;
import com.draravel.fm.model.YandexWrapper;
import com.draravel.fm.network.BoxHelper2;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DavHelper;
import com.draravel.fm.network.DavInfo;
import com.draravel.fm.network.FTPClientManager;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.GDriveInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.LANAuthenticator;
import com.draravel.fm.network.LANInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.NetType;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.SkyDriveInfo;
import com.draravel.fm.network.SugarSyncHelper;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuHelper;
import com.draravel.fm.network.UbuntuInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class FileParser {
	/**
	 * Percent-encoded ':' that separates user name from password inside the credential part of a
	 * location.
	 */
	public static final String COLON = "%3A";

	/**
	 * Percent-encoded '@' that ends the credential part; only its first occurrence is treated as
	 * the separator.
	 */
	public static final String AT = "%40";

	/**
	 * Placeholder that lets an encoded AT survive decodeURI; it must not occur in real locations,
	 * or decoding would turn it into AT.
	 */
	private static final String ESC_AT = "$$_A-T_$$_T-A_$";

	private static final String ESC_COLON = "$_CO_L-O_N_$$";

	/**
	 * Contract for one kind of location. The caller always calls supported first and calls toFile
	 * on the same handler right after, because a compressed-file handler keeps state from
	 * supported for toFile.
	 */
	private interface PathHandler {
		boolean supported(Context context, String path);

		IFileWrapper toFile(Context context, String path);
	}

	/**
	 * Search order matters: scheme-prefixed handlers come first, archive handlers only accept
	 * paths whose archive exists on disk, and the shell handler comes last because it accepts
	 * every path once its preference is on.
	 */
	private static List<PathHandler> handlers = new ArrayList<PathHandler>();

	static {
		handlers.add(new DropboxHandler());
		handlers.add(new BoxHandler());
		handlers.add(new Box2Handler());
		handlers.add(new GDriveHandler());
		handlers.add(new GDrive2Handler());
		handlers.add(new SkyDriveHandler());

		handlers.add(new SMBPathHandler());
		handlers.add(new FTPPathHandler());
		handlers.add(new DavPathHandler());
		handlers.add(new SugarSyncHandler());
		handlers.add(new YandexHandler());
		handlers.add(new UbuntuHandler());

		handlers.add(new ZipPathHandler());
		handlers.add(new RarPathHandler());
		handlers.add(new ShellPathHandler());

	}

	/**
	 * @param context
	 *            The context of current application
	 * @param path
	 *            The path string.
	 */
	static IFileWrapper toFile(Context context, String path) {
		IFileWrapper returnValue = null;

		// Only the first accepting handler is used; later handlers are not consulted even if it
		// returns null.
		for (PathHandler handler : handlers) {
			if (handler.supported(context, path)) {
				returnValue = handler.toFile(context, path);
				break;
			}
		}

		if (returnValue == null) {
			if (path.startsWith("file://"))
				path = path.replace("file://", "");

			// 防止出现连续//的情况
			path = path.replaceAll("//", "/");
			returnValue = new FileWrapper(new File(path));
		}

		return returnValue;
	}

	/**
	 * 使路径更简洁。将用户名/密码等参数隐藏掉。
	 */
	public static String toDisplayedPath(String location) {
		// Null gives an empty string rather than an exception.
		if (location == null)
			return "";

		location = location.replaceFirst("2://", "://");// 替换链接

		if (location.startsWith("yandex://"))
			location = location.replaceFirst("webdav.yandex.ru", "");
		else if (location.startsWith("ubuntu://"))
			location = location.replaceFirst("~/Ubuntu One", "");

		int index = -1;
		String protocol = null;
		if ((index = location.indexOf("://")) >= 0) {
			protocol = location.substring(0, index + "://".length());
			location = location.substring(index + "://".length());
			// /去掉前面的/
			while (location.startsWith("/"))
				location = location.substring(1);
		}

		// Drops everything up to and including the first encoded '@', leaving "host:21/dir".
		if ((index = location.indexOf(AT)) >= 0) {
			location = location.substring(index + AT.length());
		}

		if (protocol != null) {
			// /去掉前面的/
			while (location.startsWith("/"))
				location = location.substring(1);
		}

		String server = location;
		String dir = "";

		// Strictly greater than zero, so a local path such as "/sdcard/x" keeps the whole string
		// as server and gets an empty dir.
		if ((index = location.indexOf("/")) > 0) {
			server = location.substring(0, index);
			dir = location.substring(index);
		}

		if ((index = server.indexOf(":")) > 0) {
			server = server.substring(0, index);
		}

		String displayed = server + dir;

		if (protocol != null) {
			displayed = protocol + displayed;

			// 如果title为Dropbox等，则将protocal作为title
			if (displayed.endsWith("://"))
				displayed = displayed.substring(0, displayed.lastIndexOf(':'));
		}

		return displayed;
	}

	public static String decodeURI(String uri) {
		return Uri.decode(uri.replace(COLON, ESC_COLON).replace(AT, ESC_AT)).replace(ESC_COLON, COLON).replace(ESC_AT, AT);
	}

	private static String sqlLiteral(String value) {
		// String.valueOf turns a null user name into the text "null", and sqlEscapeString quotes
		// it, so a lookup with no user name matches only a stored value of that text.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Handler for FTP, WebDAV etc.
	 * 
	 */
	private static abstract class AuthPathHandler implements PathHandler {
		@Override
		public final IFileWrapper toFile(Context context, String path) {
			String username = null;
			String password = null;
			String protocol = null;

			int index = -1;
			if ((index = path.indexOf("://")) >= 0) {
				protocol = path.substring(0, index + "://".length());
				path = path.substring(index + "://".length());

				while (path.startsWith("/"))
					path = path.substring(1);
			}

			if ((index = path.indexOf(AT)) >= 0) {
				String authPart = path.substring(0, index);
				path = path.substring(index + AT.length());

				// Only the first encoded colon splits, so a password may itself contain an encoded
				// colon; a credential part without one yields a user name and a null password.
				if ((index = authPart.indexOf(COLON)) >= 0) {
					username = authPart.substring(0, index);
					password = authPart.substring(index + COLON.length());
				} else {
					username = authPart;
				}
			}

			if (needPrefix() && protocol != null)
				path = protocol + path;

			return toFile(context, username, password, path);
		}

		public abstract boolean needPrefix();

		/**
		 * Return the right object according to the parameter.
		 * 
		 * @param context
		 *            Application context
		 * @param username
		 *            nullable
		 * @param password
		 *            nullable
		 * @param path
		 *            The path after the protocol and the credentials, prefixed
		 *            with the protocol when needPrefix() is true.
		 */
		public abstract IFileWrapper toFile(Context context, String username, String password, String path);
	}

	private static class FTPPathHandler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			// Which strings count as FTP is decided entirely by the FTP client manager.
			return FTPClientManager.INSTANCE.supported(path);
		}

		@Override
		public boolean needPrefix() {
			return true;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			// Receives the scheme-prefixed path because needPrefix is true.
			return FTPClientManager.INSTANCE.toFile(context, username, password, path);
		}
	}

	private static class DavPathHandler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			// Case-insensitive, unlike most other scheme checks here, which match exact case.
			return path != null && path.toLowerCase().startsWith("dav://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			DavHelper.resetRootPaths(context, false);

			String scheme = "http";
			if (username != null) {
				String sig = DavInfo.HTTPS_PREFIX;
				// A user name starting with the HTTPS marker selects https, and the marker is
				// removed before the user name is used.
				if (username.startsWith(sig)) {
					scheme = "https";
					username = username.substring(sig.length());
				}
			}

			// The path has no scheme because needPrefix is false, so the chosen scheme is
			// prepended here.
			String serverPath = scheme + "://" + path;
			return new DavWrapper(serverPath, username, password);
		}
	}

	private static class BoxHandler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("box://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			return new BoxWrapper(username, password, path);
		}
	}

	private static class Box2Handler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("box2://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {

			FileDBHelper databaseHelper = new FileDBHelper(context);
			NetworkDAO networkDao = new NetworkDAO(databaseHelper);

			// The user name is not a login here; it is the key matched against the extra3 column
			// of saved BOX2 accounts, and the password is passed on to the wrapper unchanged.
			NetInfo netInfo = networkDao.queryNetworkInfo("type=" + NetType.BOX2.value() + " and extra3=" + sqlLiteral(username));

			// The helper is closed once the account is read; netInfo is already in memory and does
			// not need the open database.
			databaseHelper.close();

			if (netInfo instanceof BoxInfo2) {
				BoxHelper2 helper = new BoxHelper2(context, (BoxInfo2) netInfo);
				return new BoxWrapper2(helper, password, path);
			}

			// A missing account gives null, so FileParser.toFile falls back to a local file
			// object.
			return null;
		}
	}

	private static class DropboxHandler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("dropbox://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			return new DropboxWrapper(username, password, path);
		}
	}

	private static class ZipPathHandler extends CompressPathHandler {

		public ZipPathHandler() {
			super(".zip");
		}

		@Override
		protected CompressFileWrapper newInstance(Context context, File zipFile) {
			// The true flag is the only difference from the rar handler; its effect is decided by
			// CompressFileWrapper.
			return CompressFileWrapper.newInstance(context, zipFile, true);
		}
	}

	private static class RarPathHandler extends CompressPathHandler {

		public RarPathHandler() {
			super(".rar");
		}

		@Override
		protected CompressFileWrapper newInstance(Context context, File zipFile) {
			return CompressFileWrapper.newInstance(context, zipFile, false);
		}
	}

	private static class ShellPathHandler implements PathHandler {

		@Override
		public boolean supported(Context context, String path) {
			if (context != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Ignores the path: with the preference on, every location not taken by an earlier
				// handler becomes a shell object, so the local fallback is reached only through
				// null results.
				return prefs.getBoolean("rootExplorer", false);
			}

			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String path) {
			if (path.startsWith("file://"))
				path = path.replace("file://", "");

			// 防止出现连续//的情况
			path = path.replaceAll("//", "/");
			return new ShellWrapper(path);
		}
	}

	private static abstract class CompressPathHandler implements PathHandler {
		/**
		 * Lower-case suffix that marks an archive, matched case-insensitively against the path.
		 */
		private String extension;

		/**
		 * Result of the last supported call, read back by toFile; one instance is shared by all
		 * callers because handlers are static.
		 */
		private IFileWrapper zipFile;

		public CompressPathHandler(String extension) {
			this.extension = extension;
		}

		public boolean supported(Context context, String path) {
			// The archive is opened during the check, so an accepted path is not resolved again in
			// toFile.
			zipFile = tryRetrieveZipFile(context, path);

			return zipFile != null;
		}

		public IFileWrapper toFile(Context context, String path) {
			return zipFile;
		}

		/**
		 * Try to retrieve the Zip file, return null if not found. If found and
		 * nothing follows, return the file itself.
		 */
		private IFileWrapper tryRetrieveZipFile(Context context, String path) {
			IFileWrapper returnValue = null;

			if (path != null) {
				if (path.startsWith("file://"))
					path = path.replace("file://", "");

				// Trailing slash and doubled slashes are normalised so the suffix test works on
				// "/a.zip/" as on "/a.zip".
				path = path.replaceAll("//", "/");

				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);

				// Uses the first occurrence, so "/a.zip/b.zip/c" opens "/a.zip" and looks up the
				// entry "b.zip/c".
				int index = path.toLowerCase().indexOf(extension);

				if (index != -1) {
					// The path names the archive itself; the archive is returned with password
					// input enabled.
					if (path.length() == index + extension.length()) {
						File zip = new File(path);

						if (zip.exists() && zip.isDirectory() == false) {
							CompressFileWrapper zipFile = newInstance(context, zip);
							zipFile.setNeedInputPassword(true);
							returnValue = zipFile;
						}
					} else {
						// Trace for "/sdcard/a.zip/dir/f.txt": index is 8, zipPath
						// "/sdcard/a.zip", filePath "dir/f.txt", the +1 skipping the slash. A name
						// like "/sdcard/a.zipx/y" cuts at "/sdcard/a.zip" and is rejected unless
						// that file exists.
						String zipPath = path.substring(0, index + extension.length());
						File zip = new File(zipPath);
						if (zip.exists() && zip.isDirectory() == false) {
							CompressFileWrapper zipFile = newInstance(context, zip);

							String filePath = path.substring(index + extension.length() + 1);
							// The entry lookup may return null, in which case supported reports
							// false and later handlers are tried.
							returnValue = zipFile.getEntry(filePath);
						}
					}
				}
			}

			return returnValue;
		}

		protected abstract CompressFileWrapper newInstance(Context context, File zipFile);
	}

	private static class GDriveHandler extends AuthPathHandler {

		@Override
		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("gdrive://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			FileDBHelper databaseHelper = new FileDBHelper(context);
			NetworkDAO networkDao = new NetworkDAO(databaseHelper);
			// Same account lookup as the box2 handler, but keyed on the extra4 column of GDRIVE
			// accounts.
			NetInfo netInfo = networkDao.queryNetworkInfo("type=" + NetType.GDRIVE.value() + " and extra4=" + sqlLiteral(username));

			databaseHelper.close();

			if (netInfo instanceof GDriveInfo) {
				GDriveHelper helper = new GDriveHelper(context, (GDriveInfo) netInfo);

				return new GDriveWrapper(helper, password, path);
			}

			return null;
		}
	}

	private static class GDrive2Handler extends AuthPathHandler {

		@Override
		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("gdrive2://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			FileDBHelper databaseHelper = new FileDBHelper(context);
			NetworkDAO networkDao = new NetworkDAO(databaseHelper);
			// GDRIVE2 accounts are keyed on extra2; both Google variants share the same helper
			// class.
			NetInfo netInfo = networkDao.queryNetworkInfo("type=" + NetType.GDRIVE2.value() + " and extra2=" + sqlLiteral(username));

			databaseHelper.close();

			if (netInfo instanceof GDriveInfo2) {
				GDriveHelper helper = new GDriveHelper(context, (GDriveInfo2) netInfo);

				return new GDriveWrapper2(helper, password, path);
			}

			return null;
		}
	}

	private static class SMBPathHandler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			return path != null && path.toLowerCase().startsWith("smb://");
		}

		@Override
		public boolean needPrefix() {
			return true;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			SmbFileWrapper smbFile = null;

			try {
				NtlmPasswordAuthentication auth = null;

				// 完整路径中包含用户名、密码等信息
				if (username != null) {
					// A user name of the form "domain;user" is split at the first semicolon;
					// without a semicolon the domain stays null.
					int index = username.indexOf(';');

					String domain = null;

					if (index >= 0) {
						domain = username.substring(0, index);
						username = username.substring(index + 1);
					}

					auth = new NtlmPasswordAuthentication(domain, username, password);
				}
				// 子目录中不包含用户名、密码信息，从共享文件列表或数据库中寻找，可能没有。
				else {
					try {
						// Sub-paths carry no credentials, so the shared authenticator is asked
						// first for ones already known for this path.
						auth = LANAuthenticator.getInstance().getAuth(path);
					} catch (LANAuthenticator.AuthNotFoundException e1) {
						String server = LANAuthenticator.parseServer(path);

						FileDBHelper databaseHelper = new FileDBHelper(context);
						NetworkDAO networkDao = new NetworkDAO(databaseHelper);
						// Fallback to a saved LAN entry whose address contains the server name;
						// the found entry is registered so later sub-paths hit the authenticator
						// directly. If nothing matches, auth stays null.
						NetInfo netInfo = networkDao.queryNetworkInfo("address like " + sqlLiteral("%" + server + "%") + " and type=" + NetType.LAN.value());

						databaseHelper.close();

						if (netInfo instanceof LANInfo) {
							auth = LANAuthenticator.getInstance().registerAuth(server, ((LANInfo) netInfo).domain, ((LANInfo) netInfo).username,
									((LANInfo) netInfo).password);
						}
					}
				}

				// A malformed URL is swallowed, so null is returned and FileParser.toFile falls
				// back to a local file object.
				smbFile = new SmbFileWrapper(initSmbFile(path, auth));
			} catch (MalformedURLException e) {
			}

			return smbFile;
		}

		private static SmbFile initSmbFile(String url, NtlmPasswordAuthentication auth) throws MalformedURLException {
			SmbFile smbFile = new SmbFile(url, auth);

			try {
				// A directory URL without a trailing slash is rebuilt with one; if the existence
				// check fails with an SmbException, the URL is used as given.
				if (url.endsWith("/") == false && smbFile.isDirectory())
					smbFile = new SmbFile(url + '/', auth);
			} catch (SmbException e) {
			}

			return smbFile;
		}
	}

	private static class SkyDriveHandler extends AuthPathHandler {

		@Override
		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("skydrive://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			FileDBHelper databaseHelper = new FileDBHelper(context);
			NetworkDAO networkDao = new NetworkDAO(databaseHelper);
			// SKYDRIVE accounts are keyed on extra3, like box2.
			NetInfo netInfo = networkDao.queryNetworkInfo("type=" + NetType.SKYDRIVE.value() + " and extra3=" + sqlLiteral(username));

			databaseHelper.close();

			if (netInfo instanceof SkyDriveInfo) {
				SkyDriveHelper helper = new SkyDriveHelper(context, (SkyDriveInfo) netInfo);
				return new SkyDriveWrapper(helper, password, path);
			}

			return null;
		}
	}

	private static class SugarSyncHandler extends AuthPathHandler {

		@Override
		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("sugarsync://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			FileDBHelper databaseHelper = new FileDBHelper(context);
			NetworkDAO networkDao = new NetworkDAO(databaseHelper);
			// SUGARSYNC accounts are keyed on extra2.
			NetInfo netInfo = networkDao.queryNetworkInfo("type=" + NetType.SUGARSYNC.value() + " and extra2=" + sqlLiteral(username));

			databaseHelper.close();

			if (netInfo instanceof SugarSyncInfo) {
				SugarSyncHelper helper = new SugarSyncHelper(context, (SugarSyncInfo) netInfo);
				return new SugarSyncWrapper(helper, password, path);
			}

			return null;
		}
	}

	private static class UbuntuHandler extends AuthPathHandler {

		@Override
		public boolean supported(Context context, String path) {
			return path != null && path.startsWith("ubuntu://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			FileDBHelper databaseHelper = new FileDBHelper(context);
			NetworkDAO networkDao = new NetworkDAO(databaseHelper);
			// UBUNTU accounts are keyed on the extra column; the parsed password is not passed to
			// the wrapper.
			NetInfo netInfo = networkDao.queryNetworkInfo("type=" + NetType.UBUNTU.value() + " and extra=" + sqlLiteral(username));

			databaseHelper.close();

			if (netInfo instanceof UbuntuInfo) {
				UbuntuHelper helper = new UbuntuHelper((UbuntuInfo) netInfo);
				return new UbuntuWrapper(helper, path);
			}

			return null;
		}
	}

	private static class YandexHandler extends AuthPathHandler {

		public boolean supported(Context context, String path) {
			return path != null && path.toLowerCase().startsWith("yandex://");
		}

		@Override
		public boolean needPrefix() {
			return false;
		}

		@Override
		public IFileWrapper toFile(Context context, String username, String password, String path) {
			// Always uses https; the host and path come from the location after its credential
			// part.
			return new YandexWrapper("https://" + path, username, password);
		}
	}
}
