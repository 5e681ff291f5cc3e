// Replacement for the Box API v2 (api.box.com, upload.box.com) and its OAuth 2 token endpoint, for
// runs on this machine; part of CloudServer. Answers the requests of model/BoxWrapper2 and
// network/BoxHelper2. The top folder has id "0".
package com.draravel.fm.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

class Box2Service extends CloudServer.Service {

	Box2Service(File top) {
		super(top, "0");
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String path = call.path;
		String method = call.method;
		if (path.equals("/oauth2/token")) {
			CloudServer.token(call, "box-");
			return;
		} else if (path.equals("/2.0/users/me")) {
			JsonObject user = new JsonObject();
			user.addProperty("type", "user");
			// Every caller gets this one fixed user, id 42, whatever its token, where Box answers
			// with the user the token belongs to.
			user.addProperty("id", "42");
			user.addProperty("name", "Cloud User");
			call.json(200, user);
			return;
		}
		boolean upload = path.startsWith("/api/2.0/files/");
		String[] parts = path.substring(upload ? 15 : path.indexOf("/2.0/") + 5).split("/");
		if (upload) {
			// files/content (new file: attributes, then the file) or files/{id}/content
			List<byte[][]> body = call.parts();
			File file;
			if (parts[0].equals("content")) {
				JsonObject attributes = JsonParser.parseString(new String(body.get(0)[1], StandardCharsets.UTF_8)).getAsJsonObject();
				File folder = byId(attributes.getAsJsonObject("parent").get("id").getAsString());
				file = folder == null ? null : new File(folder, attributes.get("name").getAsString());
				if (file != null && file.exists()) {
					error(call, 409, "item_name_in_use");
					return;
				}
			} else {
				file = byId(parts[0]);
			}
			if (file == null) {
				error(call, 404, "not_found");
				return;
			}
			Files.write(file.toPath(), body.get(body.size() - 1)[1]);
			JsonArray entries = new JsonArray();
			entries.add(item(file));
			JsonObject answer = new JsonObject();
			answer.addProperty("total_count", 1);
			answer.add("entries", entries);
			call.json(201, answer);
			return;
		}
		if (parts.length == 1 && "folders".equals(parts[0]) && "POST".equals(method)) {
			JsonObject meta = call.json();
			File folder = byId(meta.getAsJsonObject("parent").get("id").getAsString());
			File made = folder == null ? null : new File(folder, meta.get("name").getAsString());
			if (made == null || !made.mkdir()) {
				error(call, made == null ? 404 : 409, made == null ? "not_found" : "item_name_in_use");
				return;
			}
			call.json(201, item(made));
			return;
		}
		File file = parts.length < 2 ? null : byId(parts[1]);
		if (file == null || file.isDirectory() != "folders".equals(parts[0])) {
			error(call, 404, "not_found");
		} else if (parts.length == 3 && "items".equals(parts[2])) {
			// All entries come in one answer with no offset or limit fields, and a limit or offset
			// in the query changes nothing, while Box pages this listing by limit and offset.
			JsonArray entries = new JsonArray();
			for (File child : CloudServer.list(file)) {
				entries.add(item(child));
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("total_count", entries.size());
			answer.add("entries", entries);
			call.json(200, answer);
		} else if (parts.length == 3 && "content".equals(parts[2])) {
			// The bytes come straight back with 200, or 206 for a range, where Box answers a
			// download with a 302 redirect to the content.
			call.file(file);
		} else if ("GET".equals(method)) {
			call.json(200, item(file));
		} else if ("DELETE".equals(method)) {
			if (file.isDirectory() && CloudServer.list(file).length > 0 && !"true".equals(call.query.get("recursive"))) {
				error(call, 400, "folder_not_empty");
			} else {
				call.send(CloudServer.delete(file) ? 204 : 409, null, new byte[0]);
			}
		} else {
			// PUT of a new name and/or a new parent
			JsonObject meta = call.json();
			File folder = meta.has("parent") ? byId(meta.getAsJsonObject("parent").get("id").getAsString()) : file.getParentFile();
			String name = meta.has("name") ? meta.get("name").getAsString() : file.getName();
			if (folder == null || !CloudServer.move(file, folder, name)) {
				error(call, 409, "item_name_in_use");
			} else {
				call.json(200, item(new File(folder, name)));
			}
		}
	}

	private JsonObject item(File file) {
		JsonObject item = new JsonObject();
		item.addProperty("type", file.isDirectory() ? "folder" : "file");
		item.addProperty("id", id(file));
		item.addProperty("name", file.equals(top) ? "All Files" : file.getName());
		item.addProperty("size", CloudServer.size(file));
		if (file.equals(top)) {
			item.add("modified_at", JsonNull.INSTANCE);
			item.add("parent", JsonNull.INSTANCE);
		} else {
			item.addProperty("modified_at", CloudServer.time(file, "yyyy-MM-dd'T'HH:mm:ssXXX", "America/Los_Angeles"));
			JsonObject parent = new JsonObject();
			parent.addProperty("type", "folder");
			parent.addProperty("id", id(file.getParentFile()));
			item.add("parent", parent);
		}
		return item;
	}

	private static void error(CloudServer.Call call, int status, String code) throws IOException {
		// Only type, status and code go out, while Box's error objects also carry a message and a
		// request id.
		JsonObject error = new JsonObject();
		error.addProperty("type", "error");
		error.addProperty("status", status);
		error.addProperty("code", code);
		call.json(status, error);
	}
}
