// Replacement for the retired Ubuntu One file storage API v1 (one.ubuntu.com, files.one.ubuntu.com),
// for runs on this machine; part of CloudServer. Answers the requests of model/UbuntuWrapper: the
// folder is the volume "/~/Ubuntu One", metadata is JSON, and content lives under /content. The
// sign-in service (login.ubuntu.com) hands a token for an e-mail address and a password.
package com.draravel.fm.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

class UbuntuService extends CloudServer.Service {

	private static final String VOLUME = "/~/Ubuntu One";
	private static final String API = "/api/file_storage/v1" + VOLUME;
	private static final String CONTENT = "/content" + VOLUME;

	UbuntuService(File top) {
		super(top, VOLUME);
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String path = call.path;
		String method = call.method;
		// Any non-empty e-mail address and password get a token here, whereas the real sign-in
		// service checks them.
		if (path.equals("/api/v2/tokens/oauth")) {
			JsonObject login = call.json();
			JsonObject token = new JsonObject();
			if (!login.has("email") || login.get("email").getAsString().isEmpty() || !login.has("password")
					|| login.get("password").getAsString().isEmpty()) {
				token.addProperty("code", "INVALID_CREDENTIALS");
				call.json(401, token);
				return;
			}
			token.addProperty("token_key", "u1-" + System.nanoTime());
			token.addProperty("token_secret", "u1-secret-" + System.nanoTime());
			token.addProperty("token_name", login.has("token_name") ? login.get("token_name").getAsString() : "");
			call.json(201, token);
			return;
		} else if (path.startsWith(CONTENT)) {
			File file = new File(top, path.substring(CONTENT.length()));
			if ("PUT".equals(method) && file.getParentFile().isDirectory() && !file.isDirectory()) {
				call.write(file);
				call.json(200, node(file, false));
			} else if ("GET".equals(method) && file.isFile()) {
				call.file(file);
			} else {
				call.send(404, null, new byte[0]);
			}
			return;
		}
		// Requests are answered without any check of their token or signature, unlike the real
		// service.
		File file = path.startsWith(API) ? new File(top, path.substring(API.length())) : null;
		if (file == null || !file.getParentFile().exists() && !file.equals(top)) {
			call.send(404, null, new byte[0]);
		} else if ("PUT".equals(method)) {
			// {"kind": ...} makes the node, {"path": ...} moves it within the volume
			JsonObject body = call.json();
			boolean done;
			if (body.has("path")) {
				File to = new File(top, body.get("path").getAsString());
				done = file.exists() && CloudServer.move(file, to.getParentFile(), to.getName());
				file = to;
			} else {
				done = file.exists() || ("directory".equals(body.get("kind").getAsString()) ? file.mkdir() : file.createNewFile());
			}
			if (done) {
				call.json(200, node(file, false));
			} else {
				call.send(400, null, new byte[0]);
			}
		} else if (!file.exists()) {
			call.send(404, null, new byte[0]);
		} else if ("DELETE".equals(method)) {
			call.send(!file.equals(top) && CloudServer.delete(file) ? 200 : 400, null, new byte[0]);
		} else {
			call.json(200, node(file, "true".equals(call.query.get("include_children"))));
		}
	}

	private JsonObject node(File file, boolean withChildren) {
		String path = file.equals(top) ? "" : path(file);
		JsonObject node = new JsonObject();
		node.addProperty("resource_path", VOLUME + path);
		node.addProperty("path", path.isEmpty() ? "/" : path);
		if (file.equals(top)) {
			node.add("parent_path", JsonNull.INSTANCE);
		} else {
			node.addProperty("parent_path", VOLUME + (file.getParentFile().equals(top) ? "" : path(file.getParentFile())));
		}
		node.addProperty("content_path", CONTENT + path);
		node.addProperty("kind", file.isDirectory() ? "directory" : "file");
		if (file.isDirectory()) {
			node.add("size", JsonNull.INSTANCE);
		} else {
			node.addProperty("size", file.length());
		}
		node.addProperty("when_changed", CloudServer.time(file, "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"));
		File[] children = CloudServer.list(file);
		node.addProperty("has_children", children.length > 0);
		if (withChildren) {
			JsonArray array = new JsonArray();
			for (File child : children) {
				array.add(node(child, false));
			}
			node.add("children", array);
		}
		return node;
	}
}
