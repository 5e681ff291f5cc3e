// Replacement for the retired Google Documents List API v3 (docs.google.com), for runs on this
// machine; part of CloudServer. Answers the requests of model/GDriveWrapper and
// GDriveHelper.queryAccountInfo: JSON feeds (alt=json), Atom entries for writes, resumable
// upload sessions whose URL names the folder and title (or the file) they write.
package com.draravel.fm.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Gives and checks no ETags, and knows no Google document kinds: every entry is a plain folder or
 * a file of type application/octet-stream.
 */
class GDocsService extends CloudServer.Service {

	private static final String FULL = "https://docs.google.com/feeds/default/private/full";
	private static final String SESSION = "https://docs.google.com/feeds/upload/session/";

	GDocsService(File top) {
		super(top, "root");
	}

	/**
	 * A resource id as the feed URLs carry it, "kind:id" or the bare id; null for one without its
	 * kind (":id").
	 */
	private File resource(String rid) {
		return rid.startsWith(":") ? null : byId(rid.substring(rid.lastIndexOf(':') + 1));
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String path = call.path;
		if (path.equals("/feeds/metadata/default")) {
			// The account email is fixed here, whereas the real metadata feed names the signed-in
			// user.
			JsonObject email = text("user@docs.google.com");
			JsonObject author = new JsonObject();
			author.add("email", email);
			JsonArray authors = new JsonArray();
			authors.add(author);
			JsonObject entry = new JsonObject();
			entry.add("author", authors);
			call.json(200, wrap("entry", entry));
		} else if (path.startsWith("/feeds/download/")) {
			File file = byId(path.substring(16));
			if (file == null || file.isDirectory()) {
				call.send(404, null, new byte[0]);
			} else {
				call.file(file);
			}
		} else if (path.startsWith("/feeds/upload/session/")) {
			upload(call, byId(path.substring(22)));
		} else if (path.startsWith("/feeds/upload/create-session/default/private/full")) {
			// a new file in the folder (POST), or new content for the file (PUT)
			String[] parts = path.substring(49).split("/");
			File target = parts.length < 2 ? top : resource(parts[1]);
			if (target == null) {
				call.send(404, null, new byte[0]);
				return;
			}
			String title = CloudServer.tag(call.text(), "title");
			call.header("Location", SESSION + id(target) + ("POST".equals(call.method) && title != null
					? "?title=" + URLEncoder.encode(title, "UTF-8") : ""));
			// Ignores the X-Upload-Content-Length and X-Upload-Content-Type headers that the real
			// API reads when it opens a session.
			call.send(200, null, new byte[0]);
		} else if (path.startsWith("/feeds/default/private/full")) {
			feed(call, path.substring(27).split("/"));
		} else {
			call.send(404, null, new byte[0]);
		}
	}

	/**
	 * full[/rid[/contents[/child rid]]]
	 */
	private void feed(CloudServer.Call call, String[] parts) throws IOException {
		File file = parts.length < 2 ? top : resource(parts[1]);
		File child = parts.length > 3 ? resource(parts[3]) : null;
		if (file == null || (parts.length > 3 && child == null)) {
			call.send(404, null, new byte[0]);
		} else if ("DELETE".equals(call.method)) {
			// through an edit link, drops the entry from that folder (one moved elsewhere stays)
			if (child == null || file.equals(child.getParentFile())) {
				CloudServer.delete(child == null ? file : child);
			}
			call.send(200, null, new byte[0]);
		} else if ("PUT".equals(call.method)) {
			File entry = child == null ? file : child;
			String title = CloudServer.tag(call.text(), "title");
			if (title != null && CloudServer.move(entry, entry.getParentFile(), title)) {
				call.json(200, wrap("entry", entry(new File(entry.getParentFile(), title))));
			} else {
				call.send(409, null, new byte[0]);
			}
		} else if ("POST".equals(call.method)) {
			// into a folder: the entry of the <id> copied, or a new folder
			String xml = call.text();
			String rid = CloudServer.tag(xml, "id");
			File source = rid == null ? null : resource(rid.substring(rid.lastIndexOf('/') + 1));
			File made = new File(file, source == null ? CloudServer.tag(xml, "title") : source.getName());
			if (made.exists() || (rid != null && source == null)) {
				call.send(409, null, new byte[0]);
			} else if (source == null) {
				made.mkdir();
				call.json(201, wrap("entry", entry(made)));
			} else {
				CloudServer.copy(source, made);
				call.json(201, wrap("entry", entry(made)));
			}
		} else if (parts.length == 3) {
			// The whole folder comes in one feed, with no next link, where the real API pages
			// large feeds.
			JsonArray entries = new JsonArray();
			for (File each : CloudServer.list(file)) {
				entries.add(entry(each));
			}
			JsonObject feed = new JsonObject();
			feed.add("entry", entries);
			call.json(200, wrap("feed", feed));
		} else {
			call.json(200, wrap("entry", entry(child == null ? file : child)));
		}
	}

	private void upload(CloudServer.Call call, File target) throws IOException {
		String title = call.query.get("title");
		if (target == null || (title == null) == target.isDirectory()) {
			call.send(404, null, new byte[0]);
			return;
		}
		File file = title == null ? target : new File(target, title);
		call.write(file);
		call.json(title == null ? 200 : 201, wrap("entry", entry(file)));
	}

	private JsonObject entry(File file) {
		String kind = file.isDirectory() ? "folder" : "file";
		String id = id(file);
		String parent = FULL + "/folder%3A" + id(file.getParentFile());
		JsonObject entry = new JsonObject();
		entry.add("title", text(file.getName()));
		entry.add("gd$resourceId", text(kind + ":" + id));
		entry.add("app$edited", text(CloudServer.time(file, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC")));
		JsonArray links = new JsonArray();
		links.add(link("http://schemas.google.com/docs/2007#parent", parent));
		links.add(link("edit", parent + "/contents/" + kind + "%3A" + id));
		if (!file.isDirectory()) {
			JsonObject content = new JsonObject();
			content.addProperty("type", "application/octet-stream");
			content.addProperty("src", "https://docs.google.com/feeds/download/" + id);
			entry.add("content", content);
			links.add(link("http://schemas.google.com/g/2005#resumable-edit-media",
					"https://docs.google.com/feeds/upload/create-session/default/private/full/file%3A" + id));
		}
		entry.add("link", links);
		return entry;
	}

	private static JsonObject link(String rel, String href) {
		JsonObject link = new JsonObject();
		link.addProperty("rel", rel);
		link.addProperty("href", href);
		return link;
	}

	private static JsonObject text(String value) {
		JsonObject text = new JsonObject();
		text.addProperty("$t", value);
		return text;
	}

	private static JsonObject wrap(String name, JsonObject value) {
		JsonObject json = new JsonObject();
		json.add(name, value);
		return json;
	}
}
