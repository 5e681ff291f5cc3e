// Stands in for the old Box Android library v1 (com.box.androidlib), which no registry serves.
// Written from the calls of model/BoxWrapper; it speaks the Box REST v1 protocol below over HttpURLConnection.
//
// Wire protocol (a local replacement server must answer exactly these; every answer is XML, HTTP 200):
//
// Calls: GET https://www.box.net/api/1.0/rest?action=ACTION&api_key=KEY&auth_token=TOKEN&...
// (names and values URL-encoded as by URLEncoder: UTF-8, space as '+'; in this order; the answer's <status>
// text, trimmed, goes to the listener as is)
//   get_account_tree  folder_id=ID&params%5B%5D=onelevel&params%5B%5D=show_path_ids&params%5B%5D=web_links
//                     &params%5B%5D=nozip  (the caller's params, then nozip)
//       <response><status>listing_ok</status><tree>
//         <folder id="ID" name="N" path_ids="0/12" size="BYTES" updated="SECONDS">
//           <folders><folder id= name= size= updated= /></folders>
//           <files><file id= file_name= size= updated= large_thumbnail="URL" larger_thumbnail="URL"/></files>
//         </folder></tree></response>
//       path_ids: the ids of the folder's ancestors from the root joined by '/', "" for the root.
//   get_file_info     file_id=ID
//       <response><status>s_get_file_info</status><info><file_id>ID</file_id><folder_id>PARENT</folder_id>
//         <file_name>N</file_name><size>BYTES</size><updated>SECONDS</updated>
//         [<large_thumbnail>URL</large_thumbnail><larger_thumbnail>URL</larger_thumbnail>]</info></response>
//   create_folder     parent_id=ID&name=N&share=0|1
//       <response><status>create_ok</status><folder><folder_id>ID</folder_id><folder_name>N</folder_name>
//         <parent_folder_id>PARENT</parent_folder_id></folder></response>
//   delete            target=file|folder&target_id=ID                       status s_delete_node
//   rename            target=file|folder&target_id=ID&new_name=N            status s_rename_node
//   move              target=file|folder&target_id=ID&destination_id=DEST   status s_move_node
//   copy              target=file|folder&target_id=ID&destination_id=DEST   status s_copy_node
//       <response><status>STATUS</status></response>   (any other status text means failure)
//
// Upload: POST https://upload.box.net/api/1.0/upload/TOKEN/FOLDER_ID (new file into a folder)
//     or  POST https://upload.box.net/api/1.0/overwrite/TOKEN/FILE_ID (new content for a file)
//   multipart/form-data, chunked, one part: name="file"; filename="N", Content-Type application/octet-stream
//       <response><status>upload_ok</status><files><file id= file_name= folder_id= size= updated= /></files></response>
//
// Any field may come as an attribute or as a child element of the same name. A missing number reads as 0,
// a missing parent as the enclosing folder (listings), the destination (upload) or -1. An HTTP error or a
// reply that is not XML goes to onIOException (404 on upload to onFileNotFoundException).
//
// Threads: each call runs on a new thread, as the asynchronous library did, and calls its listener as soon as
// the answer is read, which may be before the caller waits for it. A cancelled upload calls no listener.
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CopyListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.GetFileInfoListener;
import com.box.androidlib.ResponseListeners.MoveListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.ResponseListeners.ResponseListener;
import com.box.androidlib.ResponseListeners.StatusListener;
import com.box.androidlib.Utils.Cancelable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Box {
	private static final String REST_URL = "https://www.box.net/api/1.0/rest";
	private static final String UPLOAD_URL = "https://upload.box.net/api/1.0/";
	private static final Map<String, Box> INSTANCES = new HashMap<String, Box>();

	private final String apiKey;

	private Box(String apiKey) {
		this.apiKey = apiKey;
	}

	public static synchronized Box getInstance(String apiKey) {
		Box box = INSTANCES.get(apiKey);
		if (box == null) {
			box = new Box(apiKey);
			INSTANCES.put(apiKey, box);
		}
		return box;
	}

	public void getAccountTree(final String authToken, final long folderId, final String[] params,
			final GetAccountTreeListener listener) {
		final String[] query = new String[2 + 2 * params.length + 2];
		query[0] = "folder_id";
		query[1] = String.valueOf(folderId);
		for (int i = 0; i < params.length; i++) {
			query[2 + 2 * i] = "params[]";
			query[3 + 2 * i] = params[i];
		}
		query[query.length - 2] = "params[]";
		query[query.length - 1] = "nozip";
		start(listener, new AtomicBoolean(), () -> {
			final Element answer = send(rest(authToken, "get_account_tree", query));
			final BoxFolder folder = folder(child(child(answer, "tree"), "folder"), -1L);
			return () -> listener.onComplete(folder, status(answer));
		});
	}

	public void getFileInfo(final String authToken, final long fileId, final GetFileInfoListener listener) {
		start(listener, new AtomicBoolean(), () -> {
			final Element answer = send(rest(authToken, "get_file_info", "file_id", String.valueOf(fileId)));
			final BoxFile file = file(child(answer, "info"), -1L);
			return () -> listener.onComplete(file, status(answer));
		});
	}

	public void createFolder(final String authToken, final long parentId, final String name, final boolean share,
			final CreateFolderListener listener) {
		start(listener, new AtomicBoolean(), () -> {
			final Element answer = send(rest(authToken, "create_folder", "parent_id", String.valueOf(parentId),
					"name", name, "share", share ? "1" : "0"));
			final BoxFolder folder = folder(child(answer, "folder"), parentId);
			return () -> listener.onComplete(folder, status(answer));
		});
	}

	public void delete(String authToken, String type, long id, DeleteListener listener) {
		statusCall(listener, authToken, "delete", "target", type, "target_id", String.valueOf(id));
	}

	public void rename(String authToken, String type, long id, String newName, RenameListener listener) {
		statusCall(listener, authToken, "rename", "target", type, "target_id", String.valueOf(id), "new_name",
				newName);
	}

	public void move(String authToken, String type, long id, long destinationId, MoveListener listener) {
		statusCall(listener, authToken, "move", "target", type, "target_id", String.valueOf(id),
				"destination_id", String.valueOf(destinationId));
	}

	public void copy(String authToken, String type, long id, long destinationId, CopyListener listener) {
		statusCall(listener, authToken, "copy", "target", type, "target_id", String.valueOf(id),
				"destination_id", String.valueOf(destinationId));
	}

	/**
	 * action is "upload" (destinationId is a folder) or "overwrite" (destinationId is the file).
	 * onProgress is called on the upload thread as the bytes go out.
	 */
	public Cancelable upload(final String authToken, final String action, final InputStream in,
			final String name, final long destinationId, final FileUploadListener listener) {
		final AtomicBoolean cancelled = new AtomicBoolean();
		start(listener, cancelled, () -> {
			final String boundary = "BoxUpload" + System.nanoTime();
			final HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL + action + "/"
					+ authToken + "/" + destinationId).openConnection();
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(8192);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
						+ name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				final byte[] buffer = new byte[8192];
				long sent = 0L;
				for (int n; (n = in.read(buffer)) != -1;) {
					if (cancelled.get()) {
						connection.disconnect();
						throw new InterruptedIOException("Upload cancelled");
					}
					out.write(buffer, 0, n);
					sent += n;
					listener.onProgress(sent);
				}
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			final Element answer = send(connection);
			final BoxFile file = file(child(child(answer, "files"), "file"),
					"upload".equals(action) ? destinationId : -1L);
			return () -> listener.onComplete(file, status(answer));
		});
		return () -> cancelled.set(true);
	}

	private void statusCall(final StatusListener listener, final String authToken, final String action,
			final String... params) {
		start(listener, new AtomicBoolean(), () -> {
			final String status = status(send(rest(authToken, action, params)));
			return () -> listener.onComplete(status);
		});
	}

	private HttpURLConnection rest(String authToken, String action, String... params) throws IOException {
		final StringBuilder url = new StringBuilder(REST_URL).append("?action=").append(encode(action))
				.append("&api_key=").append(encode(apiKey)).append("&auth_token=").append(encode(authToken));
		for (int i = 0; i < params.length; i += 2) {
			url.append('&').append(encode(params[i])).append('=').append(encode(params[i + 1]));
		}
		return (HttpURLConnection) new URL(url.toString()).openConnection();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Sends the request (writing any body first is the caller's part) and parses the XML answer. */
	private static Element send(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Bad answer from " + connection.getURL().getHost(), ex);
		} finally {
			connection.disconnect();
		}
	}

	private interface Call {
		/** Does the request and returns the callback that hands its result to the listener. */
		Runnable call() throws IOException;
	}

	private static void start(final ResponseListener listener, final AtomicBoolean cancelled, final Call call) {
		final Thread worker = new Thread(() -> {
			Runnable callback = null;
			IOException error = null;
			try {
				callback = call.call();
			} catch (IOException ex) {
				error = ex;
			} catch (RuntimeException ex) {
				error = new IOException(ex);
			}
			if (cancelled.get()) {
				return;
			}
			if (error == null) {
				callback.run();
			} else if (listener instanceof FileUploadListener upload && error instanceof MalformedURLException ex) {
				upload.onMalformedURLException(ex);
			} else if (listener instanceof FileUploadListener upload && error instanceof FileNotFoundException ex) {
				upload.onFileNotFoundException(ex);
			} else {
				listener.onIOException(error);
			}
		}, "Box request");
		worker.setDaemon(true);
		worker.start();
	}

	private static String status(Element answer) {
		final Element status = child(answer, "status");
		return status == null ? null : status.getTextContent().trim();
	}

	private static Element child(Element e, String tag) {
		if (e != null) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && tag.equals(n.getNodeName())) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	/** The attribute of that name, else the text of the child element of that name; the first name found wins. */
	private static String value(Element e, String... names) {
		for (String name : names) {
			if (e.hasAttribute(name)) {
				return e.getAttribute(name);
			}
			final Element child = child(e, name);
			if (child != null) {
				return child.getTextContent();
			}
		}
		return null;
	}

	private static long number(Element e, long missing, String... names) {
		final String value = value(e, names);
		return value == null || value.trim().length() == 0 ? missing : Long.parseLong(value.trim());
	}

	private static BoxFile file(Element e, long folderId) {
		if (e == null) {
			return null;
		}
		final BoxFile file = new BoxFile();
		file.id = number(e, 0L, "id", "file_id");
		file.folderId = number(e, folderId, "folder_id");
		file.fileName = value(e, "file_name", "name");
		file.size = number(e, 0L, "size");
		file.updated = number(e, 0L, "updated");
		file.largeThumbnail = value(e, "large_thumbnail");
		file.largerThumbnail = value(e, "larger_thumbnail");
		return file;
	}

	private static BoxFolder folder(Element e, long parentId) {
		if (e == null) {
			return null;
		}
		final BoxFolder folder = new BoxFolder();
		folder.id = number(e, 0L, "id", "folder_id");
		folder.parentFolderId = number(e, parentId, "parent_id", "parent_folder_id");
		folder.folderName = value(e, "name", "folder_name");
		final String pathIds = value(e, "path_ids");
		folder.folderPathIds = pathIds == null ? "" : pathIds;
		folder.size = number(e, 0L, "size");
		folder.updated = number(e, 0L, "updated");
		final Element folders = child(e, "folders");
		for (Node n = folders == null ? null : folders.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "folder".equals(n.getNodeName())) {
				folder.foldersInFolder.add(folder((Element) n, folder.id));
			}
		}
		final Element files = child(e, "files");
		for (Node n = files == null ? null : files.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "file".equals(n.getNodeName())) {
				folder.filesInFolder.add(file((Element) n, folder.id));
			}
		}
		return folder;
	}
}
