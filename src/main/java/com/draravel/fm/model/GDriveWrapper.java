/*
 * Represents one remote Drive entry, a file or a folder, as an IFileWrapper, turning file
 * operations into HTTP calls on the Atom-based document-list feed through GDriveHelper and
 * NetworkHelper. A wrapper is built either from a path (a resourceId starting with "*" marks a
 * folder) or by decorateFile from a JSON feed entry, which fills in the type, id, name, timestamp,
 * links and parent count. doListFiles records each listed folder's path and id in a static map
 * shared by all instances, and hasParent reads that map to find a parent id for wrappers built
 * from a path, so the lookup succeeds only after the parent has been listed. Uploads open a
 * resumable session, whose Location header then receives the bytes through a PUT, and the returned
 * entry redecorates the wrapper.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class GDriveWrapper extends NetworkFileWrapper {

	/**
	 * Base feed; mkdir posts new folders here when the parent is the root.
	 */
	private static final String URI_RESOURCE = "https://docs.google.com/feeds/default/private/full";

	/**
	 * MessageFormat fills {0} with the resource id, which no longer carries its type prefix.
	 */
	private static final String URI_RESOURCE_WITHID = "https://docs.google.com/feeds/default/private/full/{0}";
	/**
	 * "%3A" is an encoded colon, so the path reads folder:<id>/contents.
	 */
	private static final String URI_FOLDER_CONTENT = "https://docs.google.com/feeds/default/private/full/folder%3A{0}/contents";
	/**
	 * Session endpoint for new uploads; a folder target appends "/folder%3A<id>/contents".
	 */
	private static final String URI_RESUMABLE_RESOURCE = "https://docs.google.com/feeds/upload/create-session/default/private/full";

	private static final String CONTENT_TYPE_XML = "application/atom+xml";
	private static final String PARAM_UPLOAD_LENGTH = "X-Upload-Content-Length";
	private static final String PARAM_UPLOAD_TYPE = "X-Upload-Content-Type";
	private static final String PARAM_CONTENT_TYPE = "Content-Type";
	private static final String PARAM_CONVERT = "convert";
	private static final String PARAM_EXPORT_FORMAT = "exportFormat";
	private static final String PARAM_IF_MATCH = "If-Match";
	/**
	 * Key under which the JSON form of the feed keeps an element's text content.
	 */
	private static final String PLACE_HOLDER = "$t";
	/**
	 * Id of the top-level folder; exists and hasParent answer for it without a request.
	 */
	private static final String ROOT = "root";
	/**
	 * Marks a folder id inside a path; the constructor strips it and toPath adds it back.
	 */
	private static final String DIR_PREFIX = "*";

	/**
	 * The {0} slots in these templates take an XML-escaped title, except ENTITY_RESOURCE, which
	 * takes a raw resource id.
	 */
	private static final String ENTITY_NEW_COLLECTION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#folder\"/><title>{0}</title></entry>";
	private static final String ENTITY_NEW_FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\"><category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#file\"/><title>{0}</title></entry>";
	private static final String ENTITY_RESOURCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><id>{0}</id></entry>";

	private static final String ENTITY_CHANGE_NAME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><title>{0}</title></entry>";

	private String resourceId;
	private GDriveHelper helper;
	/**
	 * Part of gd$resourceId before the colon, such as "folder" or "document"; it sets isDirectory
	 * and the export format.
	 */
	private String type;
	private String name;
	private boolean isDirectory = false;

	private String contentLink;
	private String editLink;
	private String resumableEditLink;

	/**
	 * Stays -1 until decorateFile parses the entry's edited time.
	 */
	private long lastModified = -1;
	/**
	 * Number of parent links in the last decorated entry; delete picks its request by whether it
	 * exceeds one.
	 */
	private int parentCount = 0;

	/**
	 * Id of the containing folder, set by doListFiles or getFile, or found lazily by hasParent.
	 */
	private String parentResourceId;

	/**
	 * Null until doListFiles runs; getFile, checkExist and getChildrenSize read it as a cache.
	 */
	private List<IFileWrapper> children;

	/**
	 * Keys are "path_accessCode", e.g. "/Docs_abc" maps to that folder's id, so several accounts
	 * share one map; entries are only ever added.
	 */
	private static Map<String, String> resourceIdsMapping = new HashMap<String, String>();

	private String drivePath;

	/**
	 * Used for wrappers that decorateFile or getFile fill in; drivePath stays null until the
	 * caller sets it.
	 */
	private GDriveWrapper(GDriveHelper helper) {
		this.helper = helper;
	}

	public GDriveWrapper(GDriveHelper helper, String resourceId, String drivePath) {
		this.helper = helper;
		// A null or empty path becomes "/"; a null id means the root, and "*f1" gives folder id
		// "f1".
		this.drivePath = drivePath == null || drivePath.length() == 0 ? "/" : drivePath;
		if (resourceId == null) { // root dir
			isDirectory = true;
			this.resourceId = ROOT;
		} else if (resourceId.startsWith(DIR_PREFIX)) {
			isDirectory = true;
			this.resourceId = resourceId.substring(1);
		} else {
			this.resourceId = resourceId;
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// Writes go through saveFile instead, which needs the full length up front.
		throw new IOException("OutputStream is not supported by Document List API");
	}

	@Override
	protected boolean supportStreaming() {
		return false;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// Only decorateFile sets contentLink, and only for non-folders, so a wrapper built from a
		// path throws here.
		if (contentLink == null) {
			throw new IOException("No content link available for gdrive file: " + drivePath);
		}

		String link = contentLink;
		String format = getExportFormat();
		// For example, type "spreadsheet" downloads "<contentLink>?exportFormat=xlsx"; other types
		// keep the link unchanged.
		if (format != null) {
			link = contentLink + "?" + PARAM_EXPORT_FORMAT + "=" + format;
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("GData-Version", "3.0");

		return helper.openURLConnection(link, headers);
	}

	/**
	 * Maps native document types to download formats; every other type yields null, which means
	 * raw content.
	 */
	private String getExportFormat() {
		if ("document".equals(type)) {
			return "docx";
		}
		if ("drawing".equals(type)) {
			return "png";
		}
		if ("presentation".equals(type)) {
			return "ppt";
		}
		if ("spreadsheet".equals(type)) {
			return "xlsx";
		}
		return null;
	}

	private String getMime() {
		String extension = PropertiesHelper.getFileExtension(this);
		String mime = PropertiesHelper.getMimeTypeFromExtension(extension);
		return mime != null ? mime : "*/*";
	}

	// escapes text placed inside the XML entities
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities added for "<" and ">" are not escaped twice; null
		// passes through.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		// Folders accept new children, while a file counts as writable only once a resumable-edit
		// link is known.
		return isDirectory() || resumableEditLink != null;
	}

	@Override
	public boolean createNewFile() {
		try {

			String uri;
			if (ROOT.equals(parentResourceId)) {
				uri = URI_RESUMABLE_RESOURCE;
			} else {
				uri = URI_RESUMABLE_RESOURCE + "/folder%3A" + parentResourceId + "/contents";
			}

			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_NEW_FILE, escapeXml(getName())), Constants.ENCODING);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
			// A zero upload length creates the file empty.
			headers.put(PARAM_UPLOAD_LENGTH, "0");
			headers.put(PARAM_UPLOAD_TYPE, getMime());

			Map<String, String> params = new HashMap<String, String>();
			// convert=false keeps the upload as a plain file instead of converting it into a
			// native document.
			params.put(PARAM_CONVERT, "false");

			HttpResponse response = helper.execMethodAsResponse(uri, new NetworkHelper.PostMethod(entity), headers, params);
			// The body is released before the Location header is read from the same response.
			NetworkHelper.consumeResponse(response);

			// get resume media link
			String edit = null;
			Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader != null) {
				edit = locationHeader.getValue();
			}

			if (edit != null) {
				// An empty PUT to the session URL completes it, and the returned entry gives this
				// wrapper its real id and links.
				JsonObject obj = NetworkHelper.execMethodAsJson(edit, new NetworkHelper.PutMethod(new ByteArrayEntity(new byte[]{})), null, null);
				if (obj != null) {
					decorateFile(this, obj.get("entry").getAsJsonObject());
					return true;
				}
			}

		} catch (IOException e) {
			// Any I/O failure is logged and the method returns false.
			Log.e("com.draravel.fm", "Error when create new gdrive file " + drivePath, e);
		}

		return false;
	}

	@Override
	public boolean delete() {
		boolean result = true;

		// the file has more than one parent, delete it through its edit link
		if (parentCount > 1 && editLink != null) {

			Map<String, String> headers = new HashMap<String, String>();
			// If-Match "*" makes the request apply whatever the entry's current version tag is.
			headers.put(PARAM_IF_MATCH, "*");

			int code = helper.execMethodAsStatus(editLink, new NetworkHelper.DeleteMethod(), headers, null);
			// Only status 200 counts as success.
			if (code != HttpURLConnection.HTTP_OK) {
				result = false;
			}

		} else {

			Map<String, String> params = new HashMap<String, String>();
			params.put("delete", "true");

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_IF_MATCH, "*");

			int code = helper.execMethodAsStatus(MessageFormat.format(URI_RESOURCE_WITHID, resourceId), new NetworkHelper.DeleteMethod(), headers, params);
			if (code != HttpURLConnection.HTTP_OK) {
				result = false;
			}

		}

		return result;
	}

	@Override
	public boolean exists() {
		// The root is taken to exist; any other entry costs one GET and exists only on status 200.
		return ROOT.equals(resourceId) || HttpURLConnection.HTTP_OK == helper.execMethodAsStatus(MessageFormat.format(URI_RESOURCE_WITHID, resourceId), new NetworkHelper.GetMethod(), null, null);
	}

	@Override
	public String getName() {
		// Cached once set; decorateFile and getFile assign it directly, otherwise it is the last
		// path segment, e.g. "/a/b.txt" gives "b.txt".
		if (name == null) {
			int index = drivePath.lastIndexOf('/');
			if (index >= 0) {
				name = drivePath.substring(index + 1);
			} else {
				name = drivePath;
			}
		}
		return name;
	}

	@Override
	public boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public long length() {
		// Size is not tracked, so the length is always reported as unknown.
		return -1;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Each call replaces the previous child list.
		children = new ArrayList<IFileWrapper>();

		// Registering this folder first lets its children resolve their parent id later through
		// hasParent.
		resourceIdsMapping.put(drivePath + "_" + helper.getGDriveInfo().accessCode, resourceId);

		Map<String, String> params = new HashMap<String, String>();
		params.put("showfolders", "true");
		params.put("showroot", "true");
		// A single request returns at most 1000 entries.
		params.put("max-results", "1000");

		JsonObject result = helper.execMethodAsJson(MessageFormat.format(URI_FOLDER_CONTENT, resourceId), new NetworkHelper.GetMethod(), null, params);

		if (result != null) {

			// The feed holds no "entry" array when the folder is empty, giving an empty result.
			JsonArray array = (JsonArray) ((JsonObject) result.get("feed")).get("entry");
			if (array != null) {
				Iterator<JsonElement> iter = array.iterator();
				while (iter.hasNext()) {
					JsonElement elem = iter.next();
					if (elem instanceof JsonObject) {
						String name = elem.getAsJsonObject().get("title").getAsJsonObject().get(PLACE_HOLDER).getAsString();
						// Avoids a double slash at the root: "/" plus "x" gives "/x", "/a" plus
						// "x" gives "/a/x".
						String separator = drivePath.endsWith("/") ? "" : "/";
						String path = drivePath + separator + name;

						GDriveWrapper wrapper = new GDriveWrapper(helper);
						decorateFile(wrapper, (JsonObject) elem);
						wrapper.drivePath = path;
						wrapper.parentResourceId = resourceId;
						children.add(wrapper);
					}
				}

			}

		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	private static void decorateFile(GDriveWrapper wrapper, JsonObject json) {
		// A value such as "document:abc123" splits at the first colon into type "document" and id
		// "abc123".
		String value = json.get("gd$resourceId").getAsJsonObject().get(PLACE_HOLDER).getAsString();
		int index = value.indexOf(':');
		wrapper.type = value.substring(0, index);
		wrapper.resourceId = value.substring(index + 1);
		wrapper.isDirectory = "folder".equals(wrapper.type);

		wrapper.name = json.get("title").getAsJsonObject().get(PLACE_HOLDER).getAsString();

		value = json.get("app$edited").getAsJsonObject().get(PLACE_HOLDER).getAsString();
		// The RFC 3339 edited time becomes lastModified.
		wrapper.lastModified = NetworkHelper.parseRfc3339Timestamp(value);

		// A missing content element is only logged, and contentLink keeps its earlier value.
		try {
			if (!wrapper.isDirectory) {
				wrapper.contentLink = json.get("content").getAsJsonObject().get("src").getAsString();
			}
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when parsing contentLink from gDrive response " + json.toString());
		}

		JsonArray links = json.get("link").getAsJsonArray();

		Iterator<JsonElement> iter = links.iterator();
		// Reset so that decorating the same wrapper again does not add to the old count.
		wrapper.parentCount = 0;
		while (iter.hasNext()) {
			JsonObject obj = iter.next().getAsJsonObject();

			String rel = obj.get("rel").getAsString();
			// editLink and resumableEditLink keep their earlier values when the new entry lacks
			// those links.
			if ("edit".equals(rel)) {
				wrapper.editLink = obj.get("href").getAsString();
			}
			if ("http://schemas.google.com/g/2005#resumable-edit-media".equals(rel)) {
				wrapper.resumableEditLink = obj.get("href").getAsString();
			}
			if ("http://schemas.google.com/docs/2007#parent".equals(rel)) {
				wrapper.parentCount++;
			}

		}
	}

	@Override
	public boolean mkdir() {
		// The parent id, set by getFile or doListFiles, is needed to choose the target feed.
		if (parentResourceId == null || getName() == null) {
			return false;
		}

		String uri;
		if (ROOT.equals(parentResourceId)) {
			uri = URI_RESOURCE;
		} else {
			uri = MessageFormat.format(URI_FOLDER_CONTENT, parentResourceId);
		}

		try {
			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_NEW_COLLECTION, escapeXml(getName())), Constants.ENCODING);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

			JsonObject obj = helper.execMethodAsJson(uri, new NetworkHelper.PostMethod(entity), headers, null);
			if (obj != null) {
				decorateFile(this, obj.get("entry").getAsJsonObject());
			}
			// On success this wrapper is redecorated as the newly created folder.
			return obj != null;
		} catch (UnsupportedCharsetException e) {
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		// No intermediate folders are created; this behaves exactly like mkdir.
		return mkdir();
	}

	@Override
	public String getPath() {
		return toPath(helper.getGDriveInfo().accessCode, drivePath, resourceId, isDirectory());
	}

	private static String toPath(String accessCode, String drivePath, String resourceId, boolean isDirectory) {
		StringBuilder builder = new StringBuilder();
		builder.append("gdrive://");
		builder.append(accessCode);
		// Without an id the "%3A<id>" part is left out entirely.
		if (resourceId != null) {
			builder.append("%3A");
			if (isDirectory) {
				builder.append(DIR_PREFIX);
			}
			builder.append(resourceId);
		}

		// "%40" is an encoded "@" that separates the id from the path.
		builder.append("%40");
		builder.append(drivePath);

		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		IFileWrapper wrapper = null;
		// hasParent runs first because it may fill parentResourceId from the shared map.
		if (hasParent() && parentResourceId != null) {
			int index = drivePath.lastIndexOf('/');
			// "/a/b" gives the parent path "/a".
			String parentPath = drivePath.substring(0, index);
			wrapper = FileHelper.toFile(helper.getContext(), toPath(helper.getGDriveInfo().accessCode, parentPath, parentResourceId, true));
		}
		return wrapper;
	}

	@Override
	public boolean hasParent() {
		// The root has no parent; for others the id is looked up once and then kept.
		if (ROOT.equals(resourceId)) {
			return false;
		} else if (parentResourceId == null) {
			int index = drivePath.lastIndexOf('/');
			String parentPath = drivePath.substring(0, index);
			// "/a" yields an empty parent path, which becomes "/", so the key matches the root's
			// listing.
			if (parentPath.length() == 0) {
				parentPath = "/";
			}

			String key = parentPath + "_" + helper.getGDriveInfo().accessCode;

			parentResourceId = resourceIdsMapping.get(key);
		}

		return parentResourceId != null;
	}

	@Override
	public int getChildrenSize() {
		// Before any listing, the count comes from the superclass.
		return children == null ? super.getChildrenSize() : children.size();
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Destinations that are not GDriveWrapper return false.
		if (dest instanceof GDriveWrapper) {
			GDriveWrapper wrapper = (GDriveWrapper) dest;
			// A different name renames this entry in place; the same name means a move to the
			// destination's parent folder.
			if (!getName().equals(wrapper.getName())) {
				String newName = wrapper.getName();

				if (editLink == null) {
					return false;
				}

				Map<String, String> headers = new HashMap<String, String>();
				headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
				headers.put(PARAM_IF_MATCH, "*");

				try {
					StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_CHANGE_NAME, escapeXml(newName)), Constants.ENCODING);
					JsonObject obj = helper.execMethodAsJson(editLink, new NetworkHelper.PutMethod(entity), headers, null);
					if (obj != null) {
						// The reply redecorates this wrapper, which updates its name.
						decorateFile(this, obj.get("entry").getAsJsonObject());
					}

					return obj != null;
				} catch (UnsupportedCharsetException e) {
					return false;
				}

			} else {
				// move the file to another directory
				if (wrapper.parentResourceId != null && resourceId != null && editLink != null) {
					StringEntity entity;

					Map<String, String> headers = new HashMap<String, String>();
					headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

					try {
						entity = new StringEntity(MessageFormat.format(ENTITY_RESOURCE, resourceId), Constants.ENCODING);
						int status = helper.execMethodAsStatus(MessageFormat.format(URI_FOLDER_CONTENT, wrapper.parentResourceId), new NetworkHelper.PostMethod(entity), headers, null);
						// The DELETE is sent only after a 201; if it fails the method returns
						// false while the entry is already in the new folder.
						if (HttpURLConnection.HTTP_CREATED == status) {

							Map<String, String> headers1 = new HashMap<String, String>();
							headers1.put(PARAM_IF_MATCH, "*");

							status = helper.execMethodAsStatus(editLink, new NetworkHelper.DeleteMethod(), headers1, null);
							if (status == HttpURLConnection.HTTP_OK) {
								return true;
							}
						}

					} catch (UnsupportedCharsetException e) {
						return false;
					}

				}
			}

		}

		return false;
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		// Cached children are checked first; otherwise a new wrapper with only a name, parent id
		// and path is returned, with no id or links.
		if (children != null) {
			for (IFileWrapper wrapper : children) {
				if (name.equals(wrapper.getName())) {
					return wrapper;
				}
			}
		}

		GDriveWrapper wrapper = new GDriveWrapper(helper);
		wrapper.parentResourceId = resourceId;
		wrapper.name = name;
		// A separator is added unless drivePath already ends with "/".
		wrapper.drivePath = new StringBuilder().append(drivePath).append(drivePath != null && !drivePath.endsWith("/") ? "/" : "").append(name).toString();

		return wrapper;
	}

	@Override
	public boolean checkExist(Context context, String name) {
		// Checks only the cached listing and sends no request, so it answers false before
		// doListFiles has run.
		if (children != null) {
			for (IFileWrapper wrapper : children) {
				if (name.equals(wrapper.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper source) throws IOException {
		boolean result = true;
		if (source instanceof GDriveWrapper) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

			// For another Drive entry, the source is added to this wrapper's parent folder on the
			// server, so no bytes are sent; only a 201 counts as success.
			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_RESOURCE, ((GDriveWrapper) source).resourceId), Constants.ENCODING);
			int status = helper.execMethodAsStatus(MessageFormat.format(URI_FOLDER_CONTENT, parentResourceId), new NetworkHelper.PostMethod(entity), headers, null);
			if (HttpURLConnection.HTTP_CREATED != status) {
				result = false;
			}
		} else {
			// Other sources fall back to the superclass copy.
			result = super.fastCopyFile(source);
		}

		return result;
	}

	@Override
	public void saveFile(InputStream inputStream, long length, int refreshInterval, ProgressListener listener) throws IOException {
		String mime = getMime();

		HttpResponse response;
		// An existing file opens an update session with a PUT, and If-Match "*" overwrites it at
		// any version; a new file opens a creation session with a POST.
		if (resumableEditLink != null) {
			Map<String, String> headers = new HashMap<String, String>();
			// The total length is declared up front, so the session expects exactly that many
			// bytes.
			headers.put(PARAM_UPLOAD_LENGTH, length + "");
			headers.put(PARAM_UPLOAD_TYPE, mime);
			headers.put(PARAM_IF_MATCH, "*");
			headers.put(PARAM_CONTENT_TYPE, "text/plain");

			Map<String, String> params = new HashMap<String, String>();

			response = helper.execMethodAsResponse(resumableEditLink, new NetworkHelper.PutMethod(), headers, params);
		} else {
			String uri;
			if (ROOT.equals(parentResourceId)) {
				uri = URI_RESUMABLE_RESOURCE;
			} else {
				uri = URI_RESUMABLE_RESOURCE + "/folder%3A" + parentResourceId + "/contents";
			}

			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_NEW_FILE, escapeXml(getName())), Constants.ENCODING);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
			headers.put(PARAM_UPLOAD_LENGTH, length + "");
			headers.put(PARAM_UPLOAD_TYPE, mime);

			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_CONVERT, "false");

			response = helper.execMethodAsResponse(uri, new NetworkHelper.PostMethod(entity), headers, params);
		}

		NetworkHelper.consumeResponse(response);

		// get resume media link
		String edit = null;
		// The Location header carries the URL of the upload session.
		Header locationHeader = response.getFirstHeader("Location");
		if (locationHeader != null) {
			edit = locationHeader.getValue();
		}

		// Without a Location header nothing is uploaded, and that throws, as does a PUT without a
		// JSON entry.
		if (edit != null) {
			// The stream is sent through the session URL with the listener attached, and the
			// returned entry refreshes the id, links and timestamp.
			JsonObject obj = NetworkHelper.execMethodAsJson(edit, new NetworkHelper.PutMethod(new InputStreamEntity(inputStream, length, listener)), null, null);
			if (obj != null) {
				decorateFile(this, obj.get("entry").getAsJsonObject());
			} else {
				throw new IOException("Error when put contents to GDrive, no Json response received.");
			}
		} else {
			throw new IOException("Error when open an upload session on GDrive, status: " + response.getStatusLine());
		}
	}

}
