/*
 * Maps one SugarSync file or folder onto the app's file interface, and every remote call goes
 * through SugarSyncHelper. A wrapper starts with only a URL and a path. The first query that needs
 * more does a GET on the URL, and decorateFile fills in the type, size, time and parent URL. A
 * folder listing fills its children the same way, with no request per child. Children made by
 * getFile or by a listing carry their folder's URL as parentUrl: mkdir and saveFile need it to
 * create them, and renameTo uses it as a move target. The last listing is kept in children and
 * serves getFile, checkExist and getChildrenSize.
 */
package com.draravel.fm.model;

import android.content.Context;

import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.SugarSyncHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SugarSync file or folder, addressed by its resource URL and a slash-separated display path.
 * The top folder "/" is the user's Magic Briefcase; its URL is looked up on first use.
 */
public class SugarSyncWrapper extends NetworkFileWrapper {

	private SugarSyncHelper helper;
	private String resourceUrl;
	private String parentUrl;
	private String path;
	/**
	 * Null while the type is unknown. Only the root and wrappers that were created, listed or
	 * fetched have it set.
	 */
	private Boolean isDirectory;
	private long length;
	private long lastModified;
	/**
	 * Set by decorateFile. While it is false, length and lastModified fetch the resource again on
	 * each call.
	 */
	private boolean initialized = false;
	/**
	 * Null until doListFiles runs. After that it holds the last listing, which is empty when that
	 * listing failed.
	 */
	private List<IFileWrapper> children;

	public SugarSyncWrapper(SugarSyncHelper helper, String resourceUrl, String path) {
		this.helper = helper;
		this.resourceUrl = resourceUrl;
		// A null or empty path means the top folder, so the "" that getParentFile makes for "/a"
		// becomes "/" here.
		this.path = (path == null || path.length() == 0) ? "/" : path;
		if (isRoot()) {
			isDirectory = true;
		}
	}

	/**
	 * A child of the folder. Until a listing or a create gives it a URL, it does not exist.
	 */
	private SugarSyncWrapper(SugarSyncWrapper folder, String name) {
		this.helper = folder.helper;
		// Reading the folder's URL through getResourceUrl gives a child of the root the Magic
		// Briefcase URL, looking it up here if it is not yet known.
		this.parentUrl = folder.getResourceUrl();
		// Joins the names without doubling the slash: folder "/" and "a.txt" give "/a.txt", and
		// folder "/docs" gives "/docs/a.txt".
		this.path = folder.path + (folder.path.endsWith("/") ? "" : "/") + name;
	}

	private boolean isRoot() {
		return "/".equals(path);
	}

	private String getResourceUrl() {
		// Only the root can look itself up. A failed lookup leaves the URL null, so the next call
		// tries again. A child with no URL stays null until it is created.
		if (resourceUrl == null && isRoot()) {
			resourceUrl = helper.queryRootFolder();
		}
		return resourceUrl;
	}

	/**
	 * Returns false with no request for a wrapper that has no URL, and false for a failed GET; in
	 * both cases the fields are left as they were.
	 */
	private boolean initialize() {
		if (getResourceUrl() == null) {
			return false;
		}
		Element element = helper.execMethodAsXml(resourceUrl, new NetworkHelper.GetMethod());
		if (element != null) {
			decorateFile(this, element);
		}
		return element != null;
	}

	/**
	 * Reads a <file> or <folder> answer, or an entry of a folder's contents (<file> or
	 * <collection>).
	 */
	private static void decorateFile(SugarSyncWrapper file, Element element) {
		// Any node name other than "file", such as "folder" or "collection", counts as a
		// directory.
		file.isDirectory = !"file".equals(element.getNodeName());
		String size = SugarSyncHelper.getText(element, "size");
		// A missing size gives 0. A missing time gives -1, unlike the 0 of a wrapper that was
		// never fetched.
		file.length = size == null ? 0 : Long.parseLong(size);
		String modified = SugarSyncHelper.getText(element, "lastModified");
		file.lastModified = modified == null ? -1 : NetworkHelper.parseRfc3339Timestamp(modified);
		String parent = SugarSyncHelper.getText(element, "parent");
		// Kept only when given, so a parent URL set by the listing folder is not erased by an
		// entry that lacks one.
		if (parent != null) {
			file.parentUrl = parent;
		}
		file.initialized = true;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by SugarSync API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (resourceUrl == null) {
			throw new IOException("Error when retrieve stream from SugarSync file, resource url is null.");
		}
		// The content is read from the resource URL plus "/data", the same address that saveFile
		// uploads to.
		return helper.openURLConnection(resourceUrl + "/data", null);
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
		// A wrapper that was never created or listed has no URL, so there is nothing to delete.
		// The fields are left unchanged after a delete.
		if (resourceUrl == null) {
			return false;
		}
		int status = helper.execMethodAsStatus(resourceUrl, new NetworkHelper.DeleteMethod());
		return NetworkHelper.isSuccessCode(status);
	}

	@Override
	public boolean exists() {
		// The root counts as existing without a request. Any other wrapper does a GET on every
		// call, which also refreshes its fields.
		return isRoot() || initialize();
	}

	@Override
	public String getName() {
		// Takes the part after the last '/': "/docs/a.txt" gives "a.txt", and the root gives an
		// empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean isDirectory() {
		if (isDirectory == null) {
			initialize();
		}
		// When the GET fails, the type stays unknown and false is returned, so the next call tries
		// again.
		return isDirectory == null ? false : isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (!initialized) {
			// A failed fetch leaves initialized false, so every later call retries. Until one
			// succeeds, the value returned is 0.
			initialize();
		}
		return lastModified;
	}

	@Override
	public long length() {
		if (!initialized) {
			initialize();
		}
		return length;
	}

	@Override
	public boolean mkdir() {
		// Only a wrapper made inside a folder knows where to create itself. A wrapper built from a
		// URL and a path alone returns false.
		if (parentUrl == null) {
			return false;
		}
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><folder><displayName>"
				+ SugarSyncHelper.escape(getName()) + "</displayName></folder>";
		// The POST to the parent folder answers with the new folder's URL in its Location header,
		// and that URL becomes this wrapper's URL.
		String location = helper.execMethodAsLocation(parentUrl,
				new NetworkHelper.PostMethod(SugarSyncHelper.toEntity(request)));
		if (location != null) {
			resourceUrl = location;
			isDirectory = true;
		}
		return location != null;
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	@Override
	public String getPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("sugarsync://").append(helper.getSugarSyncInfo().refreshToken);
		if (resourceUrl != null && !isRoot()) {
			builder.append("%3A").append(resourceUrl);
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
		// Cuts at the last '/': "/docs/a.txt" gives "/docs", and "/a.txt" gives "", which the
		// constructor turns into the root path "/".
		String parentPath = path.substring(0, path.lastIndexOf('/'));
		// The parent URL becomes the new wrapper's resource URL, so the parent needs no lookup.
		return new SugarSyncWrapper(helper, parentUrl, parentPath);
	}

	@Override
	public boolean hasParent() {
		if (isRoot()) {
			return false;
		}
		// Fetches only when the parent URL is still unknown and no fetch has succeeded yet. If the
		// fetch fails, the result is false.
		if (parentUrl == null && !initialized) {
			initialize();
		}
		return parentUrl != null;
	}

	/**
	 * Different names mean a rename in place; the same name means a move into the target's folder.
	 */
	@Override
	public boolean renameTo(IFileWrapper dest) {
		if (!(dest instanceof SugarSyncWrapper) || resourceUrl == null || isRoot()) {
			return false;
		}
		SugarSyncWrapper file = (SugarSyncWrapper) dest;
		// Both wrappers must belong to the same account, compared by refresh token.
		if (!helper.getSugarSyncInfo().refreshToken.equals(file.helper.getSugarSyncInfo().refreshToken)) {
			return false;
		}

		String change;
		// A rename never moves the file: when both the name and the folder differ, only the
		// display name changes.
		if (!getName().equals(file.getName())) {
			change = "<displayName>" + SugarSyncHelper.escape(file.getName()) + "</displayName>";
		} else if (file.parentUrl != null) {
			// The target's parentUrl is the folder it was made in, for example by getFile on the
			// destination folder. A target without one cannot say where to move, so false is
			// returned.
			change = "<parent>" + SugarSyncHelper.escape(file.parentUrl) + "</parent>";
		} else {
			return false;
		}
		// The XML root element must name folder or file, and isDirectory() may itself do a GET
		// when the type is not yet known.
		String type = isDirectory() ? "folder" : "file";
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + type + ">" + change + "</" + type + ">";
		int status = helper.execMethodAsStatus(resourceUrl, new NetworkHelper.PutMethod(SugarSyncHelper.toEntity(request)));
		return NetworkHelper.isSuccessCode(status);
	}

	/**
	 * A file with no URL is first created in its parent folder; then its content is uploaded.
	 */
	@Override
	public void saveFile(InputStream in, long length, int interval, ProgressListener listener) throws IOException {
		// The upload address is built from the resource URL. A new file is therefore first created
		// by a POST to its folder, and the Location answer becomes its URL.
		if (resourceUrl == null) {
			if (parentUrl == null) {
				throw new IOException("Parent folder is unknown when upload file to SugarSync.");
			}
			String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><file><displayName>"
					+ SugarSyncHelper.escape(getName()) + "</displayName><mediaType>application/octet-stream</mediaType></file>";
			resourceUrl = helper.execMethodAsLocation(parentUrl,
					new NetworkHelper.PostMethod(SugarSyncHelper.toEntity(request)));
			if (resourceUrl == null) {
				throw new IOException("Error when creating file in SugarSync: " + path);
			}
			isDirectory = false;
		}

		// The whole stream, of the given length, is sent as the body of a single PUT, and the
		// listener is handed to the entity.
		InputStreamEntity entity = new InputStreamEntity(in, length, listener);
		entity.setContentType("application/octet-stream");
		int status = helper.execMethodAsStatus(resourceUrl + "/data", new NetworkHelper.PutMethod(entity));
		if (!NetworkHelper.isSuccessCode(status)) {
			throw new IOException("Error when uploading file to SugarSync with status code: " + status);
		}
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Replaced before the request, so a failed listing leaves an empty list and
		// getChildrenSize gives 0.
		children = new ArrayList<IFileWrapper>();

		Element contents = getResourceUrl() == null ? null
				: helper.execMethodAsXml(resourceUrl + "/contents", new NetworkHelper.GetMethod());
		if (contents != null) {
			// Only element children are entries. Text nodes, such as whitespace between elements,
			// are skipped.
			for (Node node = contents.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					Element element = (Element) node;
					// Each entry becomes a child whose path joins this folder's path and the
					// entry's displayName. Its URL comes from ref, and its fields come from the
					// same element.
					SugarSyncWrapper file = new SugarSyncWrapper(this, SugarSyncHelper.getText(element, "displayName"));
					file.resourceUrl = SugarSyncHelper.getText(element, "ref");
					decorateFile(file, element);
					children.add(file);
				}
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
		// A name not in the last listing gives a wrapper that does not exist yet, ready for mkdir
		// or saveFile.
		return child != null ? child : new SugarSyncWrapper(this, name);
	}

	@Override
	public boolean checkExist(Context context, String name) {
		return findChild(children, name) != null;
	}

	@Override
	public int getChildrenSize() {
		// Before any listing, the count comes from the superclass.
		return children == null ? super.getChildrenSize() : children.size();
	}
}
