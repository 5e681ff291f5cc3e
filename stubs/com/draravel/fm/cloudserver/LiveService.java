// Replacement for the retired Live Connect REST API v5 (apis.live.net) and its OAuth 2 sign-in
// (login.live.com), for runs on this machine; part of CloudServer. Answers the requests of the
// com.microsoft.live stand-in (see the protocol in stubs/com/microsoft/live/LiveConnectClient.java)
// and of model/SkyDriveWrapper's downloads. The sign-in page approves at once: it redirects to the
// desktop page with a code. Ids are "folder.N" and "file.N"; "me/skydrive" is the top folder and
// "me" the signed-in user.
package com.draravel.fm.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * Objects carry only id, name, type, size, updated_time and parent_id, fewer fields than the real
 * API returns, with no from or link.
 */
class LiveService extends CloudServer.Service {

	LiveService(File top) {
		super(top, "me/skydrive");
	}

	@Override
	String id(File file) {
		return (file.isDirectory() ? "folder." : "file.") + CloudServer.ino(file);
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		if (call.path.equals("/oauth20_authorize.srf")) {
			// Hands out a code with no sign-in or consent page, and always redirects to the
			// desktop page, whatever redirect_uri was sent.
			call.header("Location", "https://login.live.com/oauth20_desktop.srf?code=live-code-" + System.nanoTime());
			call.send(302, null, new byte[0]);
			return;
		} else if (call.path.equals("/oauth20_token.srf")) {
			CloudServer.token(call, "live-");
			return;
		}
		String path = call.path.substring("/v5.0/".length());
		if (path.equals("me")) {
			JsonObject user = new JsonObject();
			// The user is fixed here, whereas the real me object describes the signed-in account.
			user.addProperty("id", "cloud-user");
			user.addProperty("name", "Cloud User");
			call.json(200, user);
			return;
		}
		String[] parts = path.replaceFirst("^me/skydrive", rootId.replace('/', '.')).split("/", 3);
		File file = parts[0].equals("me.skydrive") ? top : byId(parts[0].substring(parts[0].indexOf('.') + 1));
		String method = call.method;
		if (file == null) {
			error(call, 404, "resource_not_found", "The resource " + parts[0] + " does not exist.");
		} else if (parts.length == 3 && "PUT".equals(method)) {
			// {folder}/files/{name}: the upload
			File upload = new File(file, parts[2]);
			if (upload.exists() && !"true".equals(call.query.get("overwrite"))) {
				error(call, 400, "resource_already_exists", "The resource " + parts[2] + " already exists.");
				return;
			}
			call.write(upload);
			JsonObject answer = new JsonObject();
			answer.addProperty("id", id(upload));
			answer.addProperty("source", "https://apis.live.net/v5.0/" + id(upload) + "/content");
			call.json(201, answer);
		} else if (parts.length == 2 && "files".equals(parts[1])) {
			JsonArray data = new JsonArray();
			for (File child : CloudServer.list(file)) {
				data.add(object(child));
			}
			JsonObject answer = new JsonObject();
			answer.add("data", data);
			call.json(200, answer);
		} else if (parts.length == 2 && "content".equals(parts[1]) && file.isFile()) {
			call.file(file);
		} else if (parts.length == 2) {
			error(call, 404, "resource_not_found", "No " + parts[1] + " for " + parts[0] + ".");
		} else if ("GET".equals(method)) {
			call.json(200, object(file));
		} else if ("DELETE".equals(method)) {
			call.send(CloudServer.delete(file) ? 204 : 409, null, new byte[0]);
		} else {
			change(call, file);
		}
	}

	/**
	 * PUT of a new name, POST of a new folder, MOVE or COPY to a destination folder.
	 */
	private void change(CloudServer.Call call, File file) throws IOException {
		JsonObject body = call.json();
		String method = call.method;
		File folder = "PUT".equals(method) ? file.getParentFile() : "POST".equals(method) ? file
				: byId(body.get("destination").getAsString().replaceFirst("^.*?\\.", ""));
		File to = new File(folder, body.has("name") ? body.get("name").getAsString() : file.getName());
		boolean done;
		if ("POST".equals(method)) {
			done = to.mkdir();
		} else if ("COPY".equals(method)) {
			done = !to.exists();
			if (done) {
				CloudServer.copy(file, to);
			}
		} else {
			done = CloudServer.move(file, folder, to.getName());
		}
		if (done) {
			call.json("PUT".equals(method) ? 200 : 201, object(to));
		} else {
			error(call, 400, "resource_already_exists", "The resource " + to.getName() + " already exists.");
		}
	}

	private JsonObject object(File file) {
		JsonObject object = new JsonObject();
		object.addProperty("id", id(file));
		object.addProperty("name", file.getName());
		object.addProperty("type", file.isDirectory() ? "folder" : "file");
		object.addProperty("size", CloudServer.size(file));
		object.addProperty("updated_time", CloudServer.time(file, "yyyy-MM-dd'T'HH:mm:ssZ", "UTC"));
		if (file.equals(top)) {
			object.add("parent_id", JsonNull.INSTANCE);
		} else {
			object.addProperty("parent_id", id(file.getParentFile()));
		}
		return object;
	}

	private static void error(CloudServer.Call call, int status, String code, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		call.json(status, answer);
	}
}
