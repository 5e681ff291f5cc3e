// Replacement for the Google Drive API v2 (www.googleapis.com) and Google's OAuth 2 token endpoint
// (accounts.google.com), for runs on this machine; part of CloudServer. Answers the requests of
// model/GDriveWrapper2 and network/GDriveHelper. An entry has one parent: adding a parent moves it
// there, and removing a parent it no longer has changes nothing.
package com.draravel.fm.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists carry no nextPageToken, so a folder's children always come in one answer, and items carry
 * no etag.
 */
class GDriveService extends CloudServer.Service {

	private static final String FOLDER = "application/vnd.google-apps.folder";

	GDriveService(File top) {
		super(top, "root");
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String path = call.path;
		if (path.equals("/o/oauth2/token")) {
			CloudServer.token(call, "ya29.cloud-");
		} else if (path.equals("/drive/v2/about")) {
			JsonObject about = new JsonObject();
			// The name and root id are fixed values here; the real about resource describes the
			// signed-in account and also gives quota fields.
			about.addProperty("name", "Cloud User");
			about.addProperty("rootFolderId", rootId);
			call.json(200, about);
		} else if (path.equals("/upload/drive/v2/files") && "POST".equals(call.method)) {
			// multipart: the metadata, then the content
			List<byte[][]> parts = call.parts();
			JsonObject meta = JsonParser.parseString(new String(parts.get(0)[1], StandardCharsets.UTF_8)).getAsJsonObject();
			File folder = byId(meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString());
			if (folder == null || !folder.isDirectory()) {
				call.send(404, null, new byte[0]);
				return;
			}
			// An existing file of this title is overwritten; the real API would add a second file
			// with the same title, since Drive titles need not be unique.
			File file = new File(folder, meta.get("title").getAsString());
			Files.write(file.toPath(), parts.get(1)[1]);
			call.json(200, item(file));
		} else if (path.equals("/drive/v2/files") && "POST".equals(call.method)) {
			JsonObject meta = call.json();
			File file = new File(byId(meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString()),
					meta.get("title").getAsString());
			if (!(FOLDER.equals(meta.get("mimeType").getAsString()) ? file.mkdir() : file.createNewFile())) {
				call.send(409, null, new byte[0]);
				return;
			}
			call.json(200, item(file));
		} else if (path.equals("/drive/v2/files")) {
			// Only the first "in parents" term of q is read, and other conditions such as trashed
			// = false are ignored, unlike the real API.
			Matcher m = Pattern.compile("'([^']*)' in parents").matcher(call.query.getOrDefault("q", ""));
			File folder = m.find() ? byId(m.group(1)) : null;
			JsonArray items = new JsonArray();
			for (File file : folder == null ? new File[0] : CloudServer.list(folder)) {
				items.add(item(file));
			}
			JsonObject list = new JsonObject();
			list.add("items", items);
			call.json(200, list);
		} else if (path.startsWith("/drive/v2/files/") || path.startsWith("/upload/drive/v2/files/")) {
			String[] parts = path.substring(path.indexOf("/files/") + 7).split("/");
			File file = byId(parts[0]);
			if (file == null) {
				JsonObject error = new JsonObject();
				error.addProperty("code", 404);
				error.addProperty("message", "File not found: " + parts[0]);
				JsonObject answer = new JsonObject();
				answer.add("error", error);
				call.json(404, answer);
			} else {
				file(call, file, parts);
			}
		} else {
			call.send(404, null, new byte[0]);
		}
	}

	/**
	 * files/{id}[/copy | /parents[/{parent}] | /children/{child}]
	 */
	private void file(CloudServer.Call call, File file, String[] parts) throws IOException {
		String method = call.method;
		if (call.path.startsWith("/upload/")) {
			call.write(file);
			call.json(200, item(file));
		} else if (parts.length == 1 && "GET".equals(method)) {
			if ("media".equals(call.query.get("alt"))) {
				call.file(file);
			} else {
				call.json(200, item(file));
			}
		} else if (parts.length == 1 && "DELETE".equals(method)) {
			call.send(CloudServer.delete(file) ? 204 : 409, null, new byte[0]);
		} else if (parts.length == 1) {
			// PATCH or PUT of the title
			JsonObject meta = call.json();
			String name = meta.has("title") ? meta.get("title").getAsString() : file.getName();
			if (!CloudServer.move(file, file.getParentFile(), name)) {
				call.send(409, null, new byte[0]);
				return;
			}
			call.json(200, item(new File(file.getParentFile(), name)));
		} else if ("copy".equals(parts[1])) {
			JsonObject meta = call.json();
			File copy = new File(byId(meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString()),
					meta.get("title").getAsString());
			if (copy.exists()) {
				call.send(409, null, new byte[0]);
				return;
			}
			CloudServer.copy(file, copy);
			call.json(200, item(copy));
		} else if ("POST".equals(method)) {
			// parents: moves the entry into the folder
			File folder = byId(call.json().get("id").getAsString());
			if (folder == null || !CloudServer.move(file, folder, file.getName())) {
				call.send(409, null, new byte[0]);
				return;
			}
			JsonObject parent = new JsonObject();
			parent.addProperty("id", id(folder));
			call.json(200, parent);
		} else {
			// DELETE of parents/{parent} or children/{child}: drops the entry from that folder
			File folder = "children".equals(parts[1]) ? file : byId(parts[2]);
			File entry = "children".equals(parts[1]) ? byId(parts[2]) : file;
			if (entry != null && entry.getParentFile().equals(folder)) {
				CloudServer.delete(entry);
			}
			call.send(204, null, new byte[0]);
		}
	}

	private JsonObject item(File file) {
		String id = id(file);
		JsonObject item = new JsonObject();
		item.addProperty("kind", "drive#file");
		item.addProperty("id", id);
		item.addProperty("title", file.getName());
		item.addProperty("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream");
		item.addProperty("modifiedDate", CloudServer.time(file, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"));
		JsonArray parents = new JsonArray();
		if (!file.equals(top)) {
			JsonObject parent = new JsonObject();
			parent.addProperty("id", id(file.getParentFile()));
			parent.addProperty("isRoot", file.getParentFile().equals(top));
			parents.add(parent);
		}
		item.add("parents", parents);
		if (!file.isDirectory()) {
			item.addProperty("fileSize", String.valueOf(file.length()));
			item.addProperty("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media");
		}
		return item;
	}
}
