// Replacement for the retired Box REST API v1 (www.box.net, upload.box.net), for runs on this
// machine; part of CloudServer. Answers the requests of the com.box.androidlib stand-in (see the
// protocol in stubs/com/box/androidlib/Box.java) and model/BoxWrapper's downloads. The top folder
// has id 0; every answer is XML with HTTP 200, and an error is told by its status text.
package com.draravel.fm.cloudserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

class BoxService extends CloudServer.Service {

	BoxService(File top) {
		super(top, "0");
	}

	@Override
	void handle(CloudServer.Call call) throws IOException {
		String[] parts = call.path.split("/");
		if (call.path.startsWith("/api/1.0/rest")) {
			rest(call, call.query);
		} else if (parts.length == 6 && "download".equals(parts[3])) {
			File file = byId(parts[5]);
			if (file == null || !file.isFile()) {
				call.send(404, null, new byte[0]);
			} else {
				call.file(file);
			}
		} else if (parts.length == 6 && ("upload".equals(parts[3]) || "overwrite".equals(parts[3]))) {
			// multipart with one part "file" named by its filename
			File target = byId(parts[5]);
			byte[][] part = call.parts().get(0);
			String name = new String(part[0], "UTF-8").replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
			File file = "upload".equals(parts[3]) && target != null && target.isDirectory() ? new File(target, name)
					: target != null && target.isFile() ? target : null;
			if (file == null) {
				call.xml(200, "<response><status>upload_not_ok</status></response>");
				return;
			}
			Files.write(file.toPath(), part[1]);
			call.xml(200, "<response><status>upload_ok</status><files>" + file(file, "file") + "</files></response>");
		} else {
			call.send(404, null, new byte[0]);
		}
	}

	private void rest(CloudServer.Call call, Map<String, String> params) throws IOException {
		String action = params.get("action");
		File target = byId(params.getOrDefault("target_id", ""));
		String type = params.get("target");
		if (target != null && !("folder".equals(type) ? target.isDirectory() : target.isFile())) {
			target = null;
		}
		String status;
		String answer = "";
		if ("get_account_tree".equals(action)) {
			File folder = byId(params.get("folder_id"));
			if (folder == null || !folder.isDirectory()) {
				status = "e_folder_id";
			} else {
				// The params[] options are not read here: the tree is always one level deep and
				// plain XML, as onelevel and nozip ask, whatever else the request holds, while Box
				// v1 sent a tree asked for without nozip zipped.
				status = "listing_ok";
				answer = "<tree>" + folder(folder, true) + "</tree>";
			}
		} else if ("get_file_info".equals(action)) {
			File file = byId(params.get("file_id"));
			if (file == null || !file.isFile()) {
				status = "e_access_denied";
			} else {
				status = "s_get_file_info";
				answer = file(file, "info");
			}
		} else if ("create_folder".equals(action)) {
			File parent = byId(params.get("parent_id"));
			File folder = parent == null ? null : new File(parent, params.get("name"));
			if (folder == null || !folder.mkdir()) {
				status = "e_no_parent_folder";
			} else {
				status = "create_ok";
				answer = "<folder><folder_id>" + id(folder) + "</folder_id><folder_name>" + CloudServer.escape(folder.getName())
						+ "</folder_name><parent_folder_id>" + id(parent) + "</parent_folder_id></folder>";
			}
		} else if ("delete".equals(action)) {
			status = target != null && !target.equals(top) && CloudServer.delete(target) ? "s_delete_node" : "e_delete_node";
		} else if ("rename".equals(action)) {
			status = target != null && CloudServer.move(target, target.getParentFile(), params.get("new_name")) ? "s_rename_node"
					: "e_rename_node";
		} else if ("move".equals(action) || "copy".equals(action)) {
			File folder = byId(params.get("destination_id"));
			File to = folder == null || target == null ? null : new File(folder, target.getName());
			boolean done = to != null && ("move".equals(action) ? CloudServer.move(target, folder, to.getName()) : !to.exists());
			if (done && "copy".equals(action)) {
				CloudServer.copy(target, to);
			}
			status = (done ? "s_" : "e_") + action + "_node";
		} else {
			status = "wrong_input";
		}
		call.xml(200, "<response><status>" + status + "</status>" + answer + "</response>");
	}

	/**
	 * A folder, with its folders and files when withChildren.
	 */
	private String folder(File folder, boolean withChildren) {
		String pathIds = "";
		for (File parent = folder; !parent.equals(top);) {
			parent = parent.getParentFile();
			pathIds = id(parent) + (pathIds.isEmpty() ? "" : "/" + pathIds);
		}
		StringBuilder xml = new StringBuilder("<folder id=\"").append(id(folder)).append("\" name=\"")
				.append(CloudServer.escape(folder.equals(top) ? "" : folder.getName())).append("\" path_ids=\"").append(pathIds)
				.append("\" size=\"").append(CloudServer.size(folder)).append("\" updated=\"").append(folder.lastModified() / 1000)
				.append("\">");
		if (withChildren) {
			StringBuilder files = new StringBuilder();
			xml.append("<folders>");
			for (File child : CloudServer.list(folder)) {
				if (child.isDirectory()) {
					xml.append(folder(child, false));
				} else {
					files.append(file(child, "file"));
				}
			}
			xml.append("</folders><files>").append(files).append("</files>");
		}
		return xml.append("</folder>").toString();
	}

	/**
	 * A file as an element of that name, its fields as child elements.
	 */
	private String file(File file, String element) {
		return "<" + element + "><file_id>" + id(file) + "</file_id><folder_id>" + id(file.getParentFile())
				+ "</folder_id><file_name>" + CloudServer.escape(file.getName()) + "</file_name><size>" + file.length()
				+ "</size><updated>" + file.lastModified() / 1000 + "</updated></" + element + ">";
	}
}
