/*
 * Maps the file operations onto Box API v2 requests sent through BoxHelper2, which returns parsed
 * JSON or a status code. A wrapper built from an id fills its fields lazily, with a GET when its
 * size, time or parent is first needed. Children made by a listing are filled at once from the
 * listing's entries. A wrapper for a name not yet on Box holds only its parent's id until mkdir or
 * saveFile creates it and fills its fields from the response. getPath packs the account, the id
 * and the display path into one string.
 */
package com.draravel.fm.model;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.BoxHelper2;
import com.draravel.fm.network.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A Box file or folder reached through the API v2, addressed by its id and a slash-separated
 * display path. Files and folders have separate ids, so a folder id carries a leading "*" in
 * paths, as in BoxWrapper.
 */
public class BoxWrapper2 extends NetworkFileWrapper {

	private static final String URI_API = "https://api.box.com/2.0/";
	private static final String URI_UPLOAD = "https://upload.box.com/api/2.0/files/";

	private static final String DIR_PREFIX = "*";
	private static final String ROOT = "0";

	private BoxHelper2 helper;
	private String boxId;
	private String parentId;
	private String path;
	/**
	 * Stays false for a child that is not yet on Box, so until then it is treated as a file.
	 */
	private boolean isDirectory;
	private long length;
	private long lastModified;
	/**
	 * Set once a GET, listing, create or upload has filled the fields; a failed GET leaves it
	 * false, so the next call tries again.
	 */
	private boolean initialized = false;
	/**
	 * The last listing of this folder, read by getFile and checkExist without a request; null
	 * until doListFiles has run.
	 */
	private List<IFileWrapper> children;

	/**
	 * A null id means the root folder "0".
	 */
	public BoxWrapper2(BoxHelper2 helper, String id, String path) {
		this.helper = helper;
		// A null or empty path means the root, /.
		this.path = (path == null || path.length() == 0) ? "/" : path;
		if (id == null) {
			boxId = ROOT;
			isDirectory = true;
		} else {
			isDirectory = id.startsWith(DIR_PREFIX);
			// "*123" gives folder 123, and "456" gives file 456.
			boxId = isDirectory ? id.substring(DIR_PREFIX.length()) : id;
		}
	}

	/**
	 * A child of the folder. Until a listing or a create gives it an id, boxId stays null and it
	 * does not exist.
	 */
	private BoxWrapper2(BoxWrapper2 folder, String name) {
		this.helper = folder.helper;
		this.parentId = folder.boxId;
		// Avoids a double slash under the root: / plus a gives /a, and /Docs plus a gives /Docs/a.
		this.path = folder.path + (folder.path.endsWith("/") ? "" : "/") + name;
	}

	private String getResourceUri() {
		// Files and folders live under separate resources, so isDirectory must be right before
		// this is used.
		return URI_API + (isDirectory ? "folders/" : "files/") + boxId;
	}

	private boolean initialize() {
		if (boxId == null) {
			return false;
		}
		// Sends a request on every call; callers guard it with initialized or parentId.
		JsonObject json = helper.execMethodAsJson(getResourceUri(), new NetworkHelper.GetMethod(), null, null);
		if (json != null) {
			decorateFile(this, json);
		}
		return json != null;
	}

	private static void decorateFile(BoxWrapper2 file, JsonObject json) {
		file.boxId = json.get("id").getAsString();
		file.isDirectory = "folder".equals(json.get("type").getAsString());
		// A missing size counts as 0.
		file.length = json.get("size") == null ? 0 : json.get("size").getAsLong();
		JsonElement modified = json.get("modified_at");
		// The root folder has no modification time.
		file.lastModified = modified == null || modified.isJsonNull() ? -1
				: NetworkHelper.parseRfc3339Timestamp(modified.getAsString());
		JsonElement parent = json.get("parent");
		// Only a parent object updates parentId; a missing or null parent keeps the value already
		// held.
		if (parent != null && parent.isJsonObject()) {
			file.parentId = parent.getAsJsonObject().get("id").getAsString();
		}
		file.initialized = true;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by box API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (boxId == null) {
			throw new IOException("Error when retrieve stream from box file, id is null.");
		}
		return helper.openURLConnection(URI_API + "files/" + boxId + "/content", null);
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean delete() {
		if (boxId == null) {
			return false;
		}
		// For a folder, asks Box to delete it together with its contents.
		String uri = getResourceUri() + (isDirectory ? "?recursive=true" : "");
		int status = helper.execMethodAsStatus(uri, new NetworkHelper.DeleteMethod(), null, null);
		return NetworkHelper.isSuccessCode(status);
	}

	@Override
	public boolean exists() {
		// The root never needs a request. Any other id costs a GET on every call, and a child with
		// no id returns false.
		return ROOT.equals(boxId) || initialize();
	}

	@Override
	public String getName() {
		if ("/".equals(path)) {
			return "/";
		}
		// The last segment of the display path: /Docs/a.txt gives a.txt.
		return path.substring(path.lastIndexOf('/') + 1);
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
		if (!initialized) {
			initialize();
		}
		// Still 0 if the lookup failed.
		return lastModified;
	}

	@Override
	public long length() {
		if (!initialized) {
			initialize();
		}
		// Folders report 0, as the other wrappers do.
		return isDirectory ? 0 : length;
	}

	@Override
	public boolean mkdir() {
		if (parentId == null) {
			return false;
		}
		// Posts the name and parent id to the folders resource; on success this object takes on
		// the new folder's id and fields.
		NetworkHelper.PostMethod method = new NetworkHelper.PostMethod(toEntity(toJson(getName(), parentId)));
		JsonObject json = helper.execMethodAsJson(URI_API + "folders", method, null, null);
		if (json != null) {
			decorateFile(this, json);
		}
		return json != null;
	}

	@Override
	public boolean mkdirs() {
		// Creates one level only: a child whose parent folder has no id has no parentId, so the
		// call returns false.
		return mkdir();
	}

	@Override
	public String getPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("box2://").append(helper.getBoxInfo().userId);
		if (boxId != null && !ROOT.equals(boxId)) {
			builder.append("%3A").append(isDirectory ? DIR_PREFIX : "").append(boxId);
		}
		builder.append("%40").append(path);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		if (!hasParent()) {
			return null;
		}
		// Cut at the last slash: /Docs/a.txt gives /Docs, while /a gives an empty string that
		// becomes /.
		String parentPath = path.substring(0, path.lastIndexOf('/'));
		// The prefix tells the constructor that the id is a folder's.
		return new BoxWrapper2(helper, DIR_PREFIX + parentId, parentPath.length() == 0 ? "/" : parentPath);
	}

	@Override
	public boolean hasParent() {
		if (ROOT.equals(boxId) || "/".equals(path)) {
			return false;
		}
		// May cost a GET to learn the parent id.
		if (parentId == null && !initialized) {
			initialize();
		}
		return parentId != null;
	}

	/**
	 * Different names mean a rename in place; the same name means a move into the target's folder.
	 */
	@Override
	public boolean renameTo(IFileWrapper dest) {
		if (!(dest instanceof BoxWrapper2) || boxId == null) {
			return false;
		}
		BoxWrapper2 file = (BoxWrapper2) dest;
		// Moves and renames only within one account, compared by user id.
		if (!helper.getBoxInfo().userId.equals(file.helper.getBoxInfo().userId)) {
			return false;
		}

		boolean rename = !getName().equals(file.getName());
		// A move needs the target's folder id; a target made as a child of a folder carries that
		// id as parentId.
		if (!rename && file.parentId == null) {
			return false;
		}

		// Renaming to b.txt sends {"name":"b.txt"}, and moving into folder 7 sends
		// {"parent":{"id":"7"}}.
		JsonObject json = rename ? toJson(file.getName(), null) : toJson(null, file.parentId);
		NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(toEntity(json));
		return NetworkHelper.isSuccessCode(helper.execMethodAsStatus(getResourceUri(), method, null, null));
	}

	/**
	 * A file with no id is created in its parent folder; otherwise a new version of it is uploaded.
	 */
	@Override
	public void saveFile(InputStream in, long length, int interval, ProgressListener listener) throws IOException {
		if (boxId == null && parentId == null) {
			throw new IOException("Parent id is empty when upload file to box.");
		}

		MultipartEntity entity = new MultipartEntity();
		String uri;
		// A new file goes to the upload content resource, with a JSON attributes part giving its
		// name and folder; an existing file sends a new version to its own id.
		if (boxId == null) {
			uri = URI_UPLOAD + "content";
			String attributes = toJson(getName(), parentId).toString();
			entity.addPart("attributes", new StringBody(attributes, "application/json", Charset.forName(Constants.ENCODING)));
		} else {
			uri = URI_UPLOAD + boxId + "/content";
		}
		entity.addPart("file", new InputStreamBody(in, getName(), listener));

		JsonObject json = helper.execMethodAsJson(uri, new NetworkHelper.PostMethod(entity), null, null);
		if (json == null || json.get("entries") == null || json.get("entries").getAsJsonArray().size() == 0) {
			throw new IOException("Error when uploading file to box: " + path);
		}
		// The first entry of the reply describes the stored file, so a new file gains its id here.
		decorateFile(this, json.get("entries").getAsJsonArray().get(0).getAsJsonObject());
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Replaced on every listing, so getFile and checkExist see only the latest one.
		children = new ArrayList<IFileWrapper>();

		// One request returns up to 1000 items.
		String uri = URI_API + "folders/" + boxId + "/items?limit=1000&fields=type,id,name,size,modified_at";
		JsonObject json = helper.execMethodAsJson(uri, new NetworkHelper.GetMethod(), null, null);
		// A failed request gives an empty listing rather than an error.
		if (json != null) {
			for (JsonElement element : json.get("entries").getAsJsonArray()) {
				JsonObject entry = element.getAsJsonObject();
				// Built as a child, so its path and parent id come from this folder; decorateFile
				// then sets its id and type.
				BoxWrapper2 file = new BoxWrapper2(this, entry.get("name").getAsString());
				decorateFile(file, entry);
				children.add(file);
			}
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		IFileWrapper child = findChild(children, name);
		// A name that is not in the last listing gets a wrapper with no id, which mkdir or
		// saveFile can then create.
		return child != null ? child : new BoxWrapper2(this, name);
	}

	@Override
	public boolean checkExist(Context context, String name) {
		// Checks only the last listing, without a request.
		return findChild(children, name) != null;
	}

	@Override
	public int getChildrenSize() {
		// -1 until a listing has run.
		return children == null ? super.getChildrenSize() : children.size();
	}

	/**
	 * {"name":name,"parent":{"id":parentId}}, leaving out what is null.
	 */
	private static JsonObject toJson(String name, String parentId) {
		JsonObject json = new JsonObject();
		if (name != null) {
			json.addProperty("name", name);
		}
		if (parentId != null) {
			JsonObject parent = new JsonObject();
			parent.addProperty("id", parentId);
			json.add("parent", parent);
		}
		return json;
	}

	private static StringEntity toEntity(JsonObject json) {
		StringEntity entity = new StringEntity(json.toString(), Constants.ENCODING);
		entity.setContentType("application/json");
		return entity;
	}
}
