// Replacement for the retired Dropbox Core API v1 (api.dropbox.com, api-content.dropbox.com), for
// runs on this machine; part of CloudServer. Answers the requests that the served Dropbox SDK
// (com.dropbox.client2 1.5.3) sends for model/DropboxWrapper: entries are addressed by their path
// under the root "dropbox", and answers are the SDK's metadata JSON. The OAuth 1 sign-in approves
// each request token at once.
package com.draravel.fm.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Keeps no revision history: rev is the file's modification time in hex, where the real service
 * gives each change its own revision.
 */
class DropboxService extends CloudServer.Service {

	DropboxService(File top) {
		super(top, "/");
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String path = call.path;
		Map<String, String> params = call.params();
		if (path.startsWith("/1/oauth/")) {
			// the signed header names the app, and for the access token also the request token
			String auth = String.valueOf(call.header("Authorization"));
			// Only checks that the keys are present; the real service also verifies the OAuth
			// signature.
			if (!auth.matches(".*oauth_consumer_key=\"[^\"]+\".*")
					|| path.endsWith("/access_token") && !auth.matches(".*oauth_token=\"[^\"]+\".*")) {
				error(call, 401, "Unauthorized");
				return;
			}
			String token = "oauth_token_secret=s" + System.nanoTime() + "&oauth_token=t" + System.nanoTime();
			// The uid is always 42 here, while the real reply carries the signed-in account's own
			// uid.
			call.send(200, "text/plain", (path.endsWith("/access_token") ? token + "&uid=42" : token).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/1/metadata/dropbox")) {
			File file = byPath(path.substring(19));
			if (file == null) {
				error(call, 404, "Path '" + path.substring(19) + "' not found");
			} else {
				call.json(200, entry(file, "true".equals(params.get("list"))));
			}
		} else if (path.startsWith("/1/files/dropbox")) {
			File file = byPath(path.substring(16));
			if (file == null || !file.isFile()) {
				error(call, 404, "File not found");
			} else {
				call.header("X-Dropbox-Metadata", entry(file, false).toString());
				call.file(file);
			}
		} else if (path.startsWith("/1/files_put/dropbox")) {
			File file = new File(top, path.substring(20));
			if (!file.getParentFile().isDirectory() || file.isDirectory()) {
				error(call, 403, "Cannot write " + path.substring(20));
				return;
			}
			// Always replaces an existing file and ignores the overwrite argument that the real
			// API reads.
			call.write(file);
			call.json(200, entry(file, false));
		} else if (path.startsWith("/1/fileops/")) {
			String op = path.substring(11);
			File file = byPath(params.getOrDefault("delete".equals(op) ? "path" : "from_path", ""));
			File to = new File(top, params.getOrDefault("create_folder".equals(op) ? "path" : "to_path", ""));
			boolean done;
			if ("create_folder".equals(op)) {
				done = to.mkdir();
			} else if ("delete".equals(op)) {
				to = file;
				done = file != null && !file.equals(top) && CloudServer.delete(file);
			} else {
				done = file != null && !to.exists() && to.getParentFile().isDirectory();
				if (done && "copy".equals(op)) {
					CloudServer.copy(file, to);
				} else if (done) {
					done = file.renameTo(to);
				}
			}
			if (!done) {
				error(call, file == null && !"create_folder".equals(op) ? 404 : 403, "Cannot " + op + " " + params);
			} else if ("delete".equals(op)) {
				JsonObject entry = entry(top, false);
				entry.addProperty("path", params.get("path"));
				entry.addProperty("is_deleted", true);
				call.json(200, entry);
			} else {
				call.json(200, entry(to, false));
			}
		} else {
			error(call, 404, "Unknown " + path);
		}
	}

	private JsonObject entry(File file, boolean list) {
		JsonObject entry = new JsonObject();
		long bytes = file.isDirectory() ? 0 : file.length();
		entry.addProperty("size", bytes + " bytes");
		entry.addProperty("bytes", bytes);
		entry.addProperty("is_dir", file.isDirectory());
		entry.addProperty("path", file.equals(top) ? "/" : path(file));
		entry.addProperty("root", "dropbox");
		entry.addProperty("modified", CloudServer.time(file, "EEE, dd MMM yyyy HH:mm:ss Z", "UTC"));
		entry.addProperty("rev", Long.toHexString(file.lastModified()));
		entry.addProperty("thumb_exists", false);
		entry.addProperty("icon", file.isDirectory() ? "folder" : "page_white");
		if (list && file.isDirectory()) {
			JsonArray contents = new JsonArray();
			for (File child : CloudServer.list(file)) {
				contents.add(entry(child, false));
			}
			entry.add("contents", contents);
			entry.addProperty("hash", Long.toHexString(file.lastModified()));
		}
		return entry;
	}

	private static void error(CloudServer.Call call, int status, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		call.json(status, error);
	}
}
