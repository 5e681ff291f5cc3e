// Replacement for the retired SugarSync API (api.sugarsync.com), for runs on this machine; part of
// CloudServer. Answers the requests (XML) of model/SugarSyncWrapper and network/SugarSyncHelper:
// resources are the URLs https://api.sugarsync.com/folder/N and .../file/N, the top folder is the
// user's Magic Briefcase. A user name and password get a refresh token (app-authorization), and a
// refresh token gets an access token.
package com.draravel.fm.cloudserver;

import java.io.File;
import java.io.IOException;

/**
 * Any non-empty user name and password, or any non-empty refresh token, is accepted here, whereas
 * the real service checks them against an account.
 */
class SugarSyncService extends CloudServer.Service {

	private static final String API = "https://api.sugarsync.com/";

	SugarSyncService(File top) {
		super(top, "briefcase");
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	private String url(File file) {
		return API + (file.isDirectory() ? "folder/" : "file/") + id(file);
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String[] parts = call.path.substring(1).split("/");
		String method = call.method;
		if (parts[0].endsWith("authorization")) {
			String request = call.text();
			boolean app = parts[0].equals("app-authorization");
			if (isEmpty(CloudServer.tag(request, app ? "username" : "refreshToken")) || app && isEmpty(CloudServer.tag(request, "password"))) {
				call.send(401, null, new byte[0]);
				return;
			}
			call.header("Location", API + parts[0] + "/cloud-" + System.nanoTime());
			if (app) {
				call.send(201, null, new byte[0]);
				return;
			}
			call.xml(201, "<authorization><expiration>"
					+ CloudServer.time(System.currentTimeMillis() + 3600 * 1000, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "America/Los_Angeles")
					+ "</expiration><user>" + API + "user/1</user></authorization>");
			return;
		} else if (parts[0].equals("user")) {
			// The same fixed user and nickname are answered for every caller, whatever token was
			// issued.
			call.xml(200, "<user><username>user@sugarsync.com</username><nickname>Cloud User</nickname><magicBriefcase>" + url(top)
					+ "</magicBriefcase></user>");
			return;
		}
		// No access token is checked on resource requests here, whereas the real service refuses
		// them without a valid one.
		File file = parts.length < 2 ? null : byId(parts[1]);
		if (file == null || file.isDirectory() != "folder".equals(parts[0])) {
			call.send(404, null, new byte[0]);
		} else if (parts.length == 3 && "contents".equals(parts[2])) {
			StringBuilder xml = new StringBuilder();
			File[] children = CloudServer.list(file);
			for (File child : children) {
				xml.append(child.isDirectory() ? "<collection type=\"folder\">" : "<file>").append("<displayName>")
						.append(CloudServer.escape(child.getName())).append("</displayName><ref>").append(url(child)).append("</ref>");
				xml.append(child.isDirectory() ? "<contents>" + url(child) + "/contents</contents></collection>" : fields(child) + "</file>");
			}
			call.xml(200, "<collectionContents start=\"0\" hasMore=\"false\" end=\"" + children.length + "\">" + xml
					+ "</collectionContents>");
		} else if (parts.length == 3 && "data".equals(parts[2])) {
			if ("PUT".equals(method)) {
				call.write(file);
				call.send(204, null, new byte[0]);
			} else {
				call.file(file);
			}
		} else if ("GET".equals(method)) {
			String type = file.isDirectory() ? "folder" : "file";
			call.xml(200, "<" + type + "><displayName>" + CloudServer.escape(file.getName()) + "</displayName>"
					+ (file.equals(top) ? "" : "<parent>" + url(file.getParentFile()) + "</parent>")
					+ (file.isDirectory() ? "<contents>" + url(file) + "/contents</contents>" : fields(file)) + "</" + type + ">");
		} else if ("DELETE".equals(method)) {
			call.send(!file.equals(top) && CloudServer.delete(file) ? 204 : 403, null, new byte[0]);
		} else if ("POST".equals(method)) {
			// a new folder or (empty) file in this folder
			String xml = call.text();
			File made = new File(file, CloudServer.tag(xml, "displayName"));
			if (made.exists() || !(xml.contains("<folder") ? made.mkdir() : made.createNewFile())) {
				call.send(400, null, new byte[0]);
				return;
			}
			call.header("Location", url(made));
			call.send(201, null, new byte[0]);
		} else {
			// PUT of a new displayName or parent
			String xml = call.text();
			String name = CloudServer.tag(xml, "displayName");
			String parent = CloudServer.tag(xml, "parent");
			File folder = parent == null ? file.getParentFile() : byId(parent.substring(parent.lastIndexOf('/') + 1));
			boolean done = folder != null && CloudServer.move(file, folder, name == null ? file.getName() : name);
			call.send(done ? 204 : 400, null, new byte[0]);
		}
	}

	private String fields(File file) {
		return "<size>" + file.length() + "</size><lastModified>"
				+ CloudServer.time(file, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "America/Los_Angeles")
				+ "</lastModified><mediaType>application/octet-stream</mediaType><presentOnServer>true</presentOnServer><fileData>"
				+ url(file) + "/data</fileData>";
	}
}
