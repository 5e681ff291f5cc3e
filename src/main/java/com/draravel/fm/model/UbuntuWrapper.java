/*
 * Represents one file or folder in Ubuntu One storage by its API path, fetching its metadata
 * lazily and caching it in fields. Metadata comes from a GET to the file_storage API and is copied
 * into the fields by the static initialize, which doListFiles also uses to fill each listed child,
 * while reads and uploads go to the separate files host using the content path from that metadata.
 * Most getters fetch only while the initialized flag is unset, so wrappers built by getFile or
 * doListFiles do not query the server again. The root "/~/Ubuntu One" is special-cased as an
 * existing directory with no parent. Create, delete, rename and mkdir are single PUT or DELETE
 * requests whose reply decides the boolean result.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.UbuntuHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class UbuntuWrapper extends NetworkFileWrapper implements IFolderDeletion, InputStreamSkipper {

	/**
	 * API resource path, for example /~/Ubuntu One/a.txt, appended URL-encoded (slashes kept) to
	 * the API base URL.
	 */
	private String path;
	private String parent_path;
	/**
	 * Path of this file's bytes on the files host; null until metadata is read, and it stays null
	 * if the metadata has none.
	 */
	private String content_path;
	/**
	 * Parent folder's content path, which saveFile uses to build an upload URL when this file has
	 * no content path of its own yet.
	 */
	private String parent_content_path;

	private UbuntuHelper helper;

	/**
	 * Null means the kind is unknown, and isDirectory then reports true.
	 */
	private Boolean isDirectory;
	private long lastModified;
	private Long length;

	/**
	 * Children from the last doListFiles; while null, checkExist reports false and getFile builds
	 * a new wrapper without consulting a list.
	 */
	private List<IFileWrapper> children;

	/**
	 * Set once metadata is loaded or copied, so getters skip the GET even when some fields
	 * remained null.
	 */
	private boolean initialized = false;

	public UbuntuWrapper(UbuntuHelper helper, String path) {
		this.helper = helper;
		this.path = path;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by Ubuntu One API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return openInputStream(0);
	}

	/**
	 * Fetches metadata if the content path is unknown, then opens a GET on the files host; for a
	 * positive offset a Range header from the offset to length() is added, so offset 100 of a
	 * 500-byte file sends bytes=100-500.
	 */
	@Override
	public InputStream openInputStream(long bytesFrom) throws IOException {
		if (content_path == null) {
			initialize();
		}

		if (content_path == null) {
			throw new IOException("Error when retrieve stream from Ubuntu One file, content path is null.");
		}

		Map<String, String> extraHeaders = null;

		if (bytesFrom > 0) {
			extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Range", "bytes=" + bytesFrom + "-" + this.length());
		}

		return helper.openURLConnection("https://files.one.ubuntu.com" + Uri.encode(content_path, "/"), extraHeaders);
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	/**
	 * Looks only at cached children without any network call, so every name reports false until
	 * doListFiles has run.
	 */
	@Override
	public boolean checkExist(Context ctx, String fileName) {
		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName()))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns a cached child by name, otherwise a new wrapper marked initialized with this folder
	 * as its parent; with its fields null it reports a directory of length 0 without querying, and
	 * its parent content path lets saveFile upload to it.
	 */
	@Override
	public IFileWrapper getFile(Context ctx, String fileName) {
		if (fileName == null)
			return null;

		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName()))
					return child;
			}
		}

		StringBuilder entry = new StringBuilder();
		entry.append(path);

		// A separator is added only when missing: /a plus b and /a/ plus b both give /a/b.
		if (!path.endsWith("/")) {
			entry.append("/");
		}

		entry.append(fileName);

		UbuntuWrapper file = new UbuntuWrapper(helper, entry.toString());

		// This folder's metadata is fetched first if it never was, for its content path.
		if (!initialized) {
			initialize();
		}

		file.parent_path = path;
		file.parent_content_path = content_path;
		file.initialized = true;

		return file;
	}

	/**
	 * A PUT with kind file to the API path creates the file; any exception, including one from
	 * building the entity, yields false.
	 */
	@Override
	public boolean createNewFile() {
		try {
			String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
			StringEntity requestEntity = new StringEntity("{\"kind\":\"file\"}", Constants.ENCODING);
			NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(requestEntity);

			int statusCode = helper.execMethodAsStatus(url, method, null, null);
			return NetworkHelper.isSuccessCode(statusCode);
		} catch (Exception ignore) {
		}

		return false;
	}

	/**
	 * One DELETE on the API path; deleteDir sends the same request for folders.
	 */
	@Override
	public boolean delete() {
		String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
		int statusCode = helper.execMethodAsStatus(url, new NetworkHelper.DeleteMethod(), null, null);
		return NetworkHelper.isSuccessCode(statusCode);
	}

	@Override
	public boolean deleteDir() {
		return delete();
	}

	/**
	 * Anything but the root exists only when its metadata GET returns an object, and the fetched
	 * values are cached as a side effect.
	 */
	@Override
	public boolean exists() {
		if ("/~/Ubuntu One".equals(path)) {
			return true;
		}

		return initialize();
	}

	/**
	 * Strips every trailing slash, then keeps the text after the last one: /~/Ubuntu One/docs/
	 * gives docs, and a path with no slash is returned whole.
	 */
	@Override
	public String getName() {
		String nameAfterTrim = path;
		while (nameAfterTrim.endsWith("/")) {
			nameAfterTrim = nameAfterTrim.substring(0, nameAfterTrim.length() - 1);
		}

		int separator = nameAfterTrim.lastIndexOf('/');
		if (separator >= 0) {
			return nameAfterTrim.substring(separator + 1);
		}

		return nameAfterTrim;
	}

	@Override
	public boolean isDirectory() {
		if ("/~/Ubuntu One".equals(path)) {
			return true;
		}

		if (isDirectory == null && !initialized) {
			initialize();
		}

		// A failed fetch or an unknown kind counts as a directory.
		return isDirectory != null ? isDirectory : true;
	}

	/**
	 * On a null reply it returns false and leaves the fields and the initialized flag unchanged,
	 * so a later getter tries again.
	 */
	private boolean initialize() {
		String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
		JsonObject meta = helper.execMethodAsJson(url, new NetworkHelper.GetMethod(), null, null);

		if (meta != null) {
			initialize(meta, this);
			return true;
		}

		return false;
	}

	/**
	 * Copies one metadata object into the given wrapper: a null parent_path becomes null, an
	 * absent content_path keeps the old value, folders get length 0, a null size becomes 0, and
	 * when_changed is parsed as an RFC 3339 timestamp.
	 */
	private static void initialize(JsonObject meta, UbuntuWrapper file) {
		file.parent_path = meta.get("parent_path") instanceof JsonNull ? null : meta.get("parent_path").getAsString();
		JsonElement content_path = meta.get("content_path");
		if (content_path != null)
			file.content_path = content_path.getAsString();

		file.isDirectory = "directory".equals(meta.get("kind").getAsString());

		if (!file.isDirectory) {
			file.length = meta.get("size") instanceof JsonNull ? 0L : meta.get("size").getAsLong();
		} else {
			file.length = 0L;
		}

		file.lastModified = NetworkHelper.parseRfc3339Timestamp(meta.get("when_changed").getAsString());
		file.initialized = true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (!initialized) {
			initialize();
		}

		return lastModified;
	}

	@Override
	public long length() {
		if ("/~/Ubuntu One".equals(path)) {
			return 0;
		}

		if (length == null && !initialized) {
			initialize();
		}

		return length != null ? length : 0L;
	}

	/**
	 * A PUT with kind directory; the reply's metadata is loaded into this wrapper, so on success
	 * it is initialized as a directory. mkdirs calls this, so it creates no missing parents.
	 */
	@Override
	public boolean mkdir() {
		try {
			String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
			StringEntity requestEntity = new StringEntity("{\"kind\":\"directory\"}", Constants.ENCODING);
			NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(requestEntity);
			JsonObject meta = helper.execMethodAsJson(url, method, null, null);
			if (meta != null) {
				initialize(meta, this);
				return true;
			}
		} catch (Exception ignore) {
		}
		return false;
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	@Override
	public String getPath() {
		String prefix = path.startsWith("/") ? "" : "/";
		StringBuilder sb = new StringBuilder();
		sb.append("ubuntu://").append(helper.info.token).append("%40").append(prefix + path);
		return sb.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	/**
	 * Returns a new, uninitialized wrapper for the parent path that fetches its own metadata when
	 * asked; the root or an unknown parent gives null.
	 */
	@Override
	public IFileWrapper getParentFile() {
		if ("/~/Ubuntu One".equals(path)) {
			return null;
		}

		if (parent_path == null && !initialized) {
			initialize();
		}

		return parent_path != null ? new UbuntuWrapper(helper, parent_path) : null;
	}

	@Override
	public boolean hasParent() {
		if ("/~/Ubuntu One".equals(path)) {
			return false;
		}

		if (parent_path == null && !initialized) {
			initialize();
		}

		return parent_path != null;
	}

	/**
	 * Moves only within the same account token by a PUT whose path field is the target with the
	 * first /~/Ubuntu One removed. MessageFormat needs the quoted '{' and '}' so the JSON braces
	 * are not read as placeholders; target /~/Ubuntu One/b.txt gives the body {"path":"/b.txt"}.
	 */
	@Override
	public boolean renameTo(IFileWrapper newFile) {
		if (!(newFile instanceof UbuntuWrapper) || !helper.info.token.equals(((UbuntuWrapper) newFile).helper.info.token)) {
			return false;
		}

		try {
			String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
			String content = "'{'\"path\":\"{0}\"'}'";
			String targetPath = ((UbuntuWrapper) newFile).path.replaceFirst("/~/Ubuntu One", "");
			// escape the path so it stays a single JSON string value
			content = MessageFormat.format(content, targetPath.replace("\\", "\\\\").replace("\"", "\\\""));
			StringEntity requestEntity = new StringEntity(content, Constants.ENCODING);
			NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(requestEntity);

			int statusCode = helper.execMethodAsStatus(url, method, null, null);

			return NetworkHelper.isSuccessCode(statusCode);
		} catch (Exception ignore) {
		}

		return false;
	}

	/**
	 * Rebuilds children from a GET with include_children=true, also reloading this folder's
	 * metadata; each child object becomes an initialized wrapper for its resource_path that
	 * carries this folder's content path, and non-object elements are skipped. A failed request
	 * leaves an empty list, not null.
	 */
	@Override
	protected IFileWrapper[] doListFiles() {

		// clear first
		children = new ArrayList<IFileWrapper>();

		String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
		Map<String, String> params = new HashMap<String, String>();
		params.put("include_children", "true");

		JsonObject meta = helper.execMethodAsJson(url, new NetworkHelper.GetMethod(), null, params);
		if (meta != null) {
			initialize(meta, this);

			boolean has_children = meta.get("has_children").getAsBoolean();
			if (has_children) {
				JsonArray array = meta.get("children").getAsJsonArray();
				for (JsonElement elem : array) {
					if (elem instanceof JsonObject) {
						JsonObject childJson = (JsonObject) elem;
						String path = childJson.get("resource_path").getAsString();
						UbuntuWrapper child = new UbuntuWrapper(helper, path);
						initialize(childJson, child);
						child.parent_content_path = content_path;
						children.add(child);
					}
				}
			}
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	/**
	 * Uploads by PUT to the files host at this file's content path when known, otherwise at the
	 * parent content path plus / plus the name, so parent /c/x and name a.txt give /c/x/a.txt; a
	 * failing status throws an IOException carrying the code.
	 */
	@Override
	public void saveFile(InputStream in, long length, int interval, ProgressListener listener) throws IOException {
		if (!initialized) {
			initialize();
		}

		if (content_path == null && parent_content_path == null) {
			throw new IOException("parent path and content path are both empty when upload file to Ubuntu One.");
		}

		String url;
		if (content_path != null) {
			url = "https://files.one.ubuntu.com" + Uri.encode(content_path, "/");
		} else {
			url = "https://files.one.ubuntu.com" + Uri.encode(parent_content_path + "/" + getName(), "/");
		}

		InputStreamEntity entity = new InputStreamEntity(in, length, listener);
		entity.setContentType("application/octet-stream");
		NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(entity);

		int statusCode = helper.execMethodAsStatus(url, method, null, null);
		if (!NetworkHelper.isSuccessCode(statusCode)) {
			throw new IOException("Error when uploading file to Ubuntu One with status code: " + statusCode);
		}
	}

	@Override
	public int getChildrenSize() {
		// Once a listing has run, the cached count is used; before that the superclass answers.
		return children == null ? super.getChildrenSize() : children.size();
	}

}
