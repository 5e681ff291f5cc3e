// Replacement for the retired cloud services (Google Documents List and Drive v2, Live/SkyDrive,
// Box v1 and v2, Dropbox v1, SugarSync, Ubuntu One), for runs on this machine. One HTTPS server on
// 127.0.0.2:443 answers for all their hosts: the run's hosts file (-Djdk.net.hosts.file) points the
// host names the code keeps at 127.0.0.2, and its trust store trusts the key that .ci/run makes
// (/tmp/fm-test/cloud.p12). Each service keeps its files in its own folder under one folder, so
// what one request writes the next one reads; an entry's id is its inode number, which a rename or
// a move keeps. Sign-in answers hand a token to any request that brings a code, a refresh token or
// a user name and password, and refuse one without; no token is checked after that.
package com.draravel.fm.cloudserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class CloudServer {

	public static final String ADDRESS = "127.0.0.2";
	public static final String KEY_STORE = "/tmp/fm-test/cloud.p12";

	private final Map<String, Service> services = new HashMap<String, Service>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpsServer server;

	/**
	 * Serves the files under folder until stop().
	 */
	public CloudServer(File folder) throws IOException, GeneralSecurityException {
		add(new GDocsService(new File(folder, "gdocs")), "docs.google.com");
		add(new GDriveService(new File(folder, "gdrive")), "www.googleapis.com", "accounts.google.com");
		add(new LiveService(new File(folder, "skydrive")), "apis.live.net", "login.live.com");
		add(new BoxService(new File(folder, "box")), "www.box.net", "upload.box.net");
		add(new Box2Service(new File(folder, "box2")), "api.box.com", "upload.box.com");
		add(new DropboxService(new File(folder, "dropbox")), "api.dropbox.com", "api-content.dropbox.com");
		add(new SugarSyncService(new File(folder, "sugarsync")), "api.sugarsync.com");
		add(new UbuntuService(new File(folder, "ubuntu")), "one.ubuntu.com", "files.one.ubuntu.com", "login.ubuntu.com");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		// sets up the JDK's TLS tables on the starting thread: under Robolectric, set up on a server
		// thread, they fail (its provider is asked for curves it does not know)
		SSLEngine engine = ssl.createSSLEngine();
		engine.setUseClientMode(false);
		engine.beginHandshake();

		server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void add(Service service, String... hosts) {
		for (String host : hosts) {
			services.put(host, service);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Call call = new Call(exchange);
		try {
			Service service = services.get(call.host);
			if (service == null) {
				call.send(404, null, new byte[0]);
			} else {
				service.handle(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, from any service, becomes a 500 whose plain-text body is the
			// exception's text, where the real services answer their errors in their own formats.
			call.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/**
	 * One service: its folder, and the id its requests give the folder itself.
	 */
	abstract static class Service {
		final File top;
		final String rootId;

		Service(File top, String rootId) {
			this.top = top;
			this.rootId = rootId;
			top.mkdirs();
		}

		abstract void handle(Call call) throws IOException;

		String id(File file) {
			return top.equals(file) ? rootId : ino(file);
		}

		/**
		 * The entry with that id, or null.
		 */
		File byId(String id) {
			if (rootId.equals(id)) {
				return top;
			}
			try (Stream<Path> paths = Files.walk(top.toPath())) {
				return paths.map(Path::toFile).filter(file -> ino(file).equals(id)).findFirst().orElse(null);
			} catch (IOException | UncheckedIOException e) {
				return null;
			}
		}

		/**
		 * The entry at that path from the folder ("/" or "" for the folder itself), or null when it
		 * does not exist.
		 */
		File byPath(String path) {
			File file = new File(top, path);
			return file.exists() && file.toPath().normalize().startsWith(top.toPath()) ? file : null;
		}

		/**
		 * The path of the entry from the folder, starting with '/'.
		 */
		String path(File file) {
			return "/" + top.toPath().relativize(file.toPath()).toString();
		}
	}

	/**
	 * An OAuth 2 token endpoint: a code (grant_type authorization_code) or a refresh token gets new
	 * tokens, whose names start with the prefix; a request without either is refused.
	 */
	static void token(Call call, String prefix) throws IOException {
		Map<String, String> params = call.params();
		String grant = params.get("authorization_code".equals(params.get("grant_type")) ? "code" : "refresh_token");
		JsonObject token = new JsonObject();
		if (grant == null || grant.isEmpty()) {
			token.addProperty("error", "invalid_grant");
			call.json(400, token);
			return;
		}
		token.addProperty("access_token", prefix + System.nanoTime());
		// Every grant, a refresh grant too, gets a new refresh token, while Google's endpoint
		// answers a refresh grant without one.
		token.addProperty("refresh_token", prefix + "refresh-" + System.nanoTime());
		token.addProperty("expires_in", 3600);
		token.addProperty("token_type", "Bearer");
		call.json(200, token);
	}

	static String ino(File file) {
		try {
			return String.valueOf(Files.getAttribute(file.toPath(), "unix:ino"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static File[] list(File folder) {
		File[] files = folder.listFiles();
		files = files == null ? new File[0] : files;
		Arrays.sort(files);
		return files;
	}

	static long size(File file) {
		try (Stream<Path> paths = Files.walk(file.toPath())) {
			return paths.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
		} catch (IOException e) {
			return 0;
		}
	}

	static boolean delete(File file) {
		for (File child : list(file)) {
			delete(child);
		}
		return file.delete();
	}

	static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdir();
			for (File child : list(from)) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Moves the entry into the folder under the name; false when another entry has that name.
	 */
	static boolean move(File file, File folder, String name) {
		File to = new File(folder, name);
		return to.equals(file) || (!to.exists() && file.renameTo(to));
	}

	static String time(File file, String pattern, String zone) {
		return time(file.lastModified(), pattern, zone);
	}

	static String time(long millis, String pattern, String zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date(millis));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The text of the first element of that name in the XML, or null.
	 */
	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
				: null;
	}

	static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/**
	 * One request and its answer.
	 */
	static class Call {
		final HttpExchange exchange;
		final String method;
		final String host;
		/** The decoded path. */
		final String path;
		/** The decoded query parameters. */
		final Map<String, String> query;
		private byte[] body;

		Call(HttpExchange exchange) {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String host = exchange.getRequestHeaders().getFirst("Host");
			this.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			path = exchange.getRequestURI().getPath();
			query = form(exchange.getRequestURI().getRawQuery());
		}

		static Map<String, String> form(String text) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			if (text != null && text.length() > 0) {
				for (String pair : text.split("&")) {
					int index = pair.indexOf('=');
					// A name that comes more than once keeps only its last value, where a real
					// server sees every one; for example, the several params[] of a Box v1
					// get_account_tree reach the service as params[]=nozip alone.
					values.put(decode(index < 0 ? pair : pair.substring(0, index)), index < 0 ? "" : decode(pair.substring(index + 1)));
				}
			}
			return values;
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		byte[] body() throws IOException {
			if (body == null) {
				body = exchange.getRequestBody().readAllBytes();
			}
			return body;
		}

		String text() throws IOException {
			return new String(body(), StandardCharsets.UTF_8);
		}

		JsonObject json() throws IOException {
			return JsonParser.parseString(text()).getAsJsonObject();
		}

		/**
		 * The query parameters and those of a form-encoded body.
		 */
		Map<String, String> params() throws IOException {
			Map<String, String> params = new LinkedHashMap<String, String>(query);
			params.putAll(form(text()));
			return params;
		}

		/**
		 * The parts of a multipart body in their order: each is its headers and its content.
		 */
		List<byte[][]> parts() throws IOException {
			// A name that comes more than once keeps only its last value, where a real server sees
			// every one: the several params[] of a Box v1 get_account_tree reach the service as
			// params[]=nozip alone.
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("Content-Type"));
			byte[] boundary = ("--" + (m.find() ? m.group(1) : "")).getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = body();
			List<byte[][]> parts = new ArrayList<byte[][]>();
			int start = indexOf(data, boundary, 0);
			while (start >= 0) {
				int from = start + boundary.length + 2;
				int end = indexOf(data, boundary, from);
				if (end < 0) {
					break;
				}
				int split = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
				parts.add(new byte[][] { Arrays.copyOfRange(data, from, split), Arrays.copyOfRange(data, split + 4, end - 2) });
				start = end;
			}
			return parts;
		}

		private static int indexOf(byte[] data, byte[] part, int from) {
			for (int i = from; i <= data.length - part.length; i++) {
				if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
					return i;
				}
			}
			return -1;
		}

		void header(String name, String value) {
			exchange.getResponseHeaders().set(name, value);
		}

		void send(int status, String type, byte[] data) throws IOException {
			if (type != null) {
				header("Content-Type", type);
			}
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}

		void json(int status, JsonElement json) throws IOException {
			send(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		void xml(int status, String xml) throws IOException {
			send(status, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Sends the file, or the part of it a "Range: bytes=from-[to]" header asks for.
		 */
		void file(File file) throws IOException {
			byte[] data = Files.readAllBytes(file.toPath());
			String range = header("Range");
			Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
			if (m == null || !m.matches()) {
				send(200, "application/octet-stream", data);
				return;
			}
			// A range that starts at or past the end still gets a 206 with an empty body: a
			// 10-byte file asked for bytes=20- gives from 10, to 9 and Content-Range bytes
			// 10-9/10, and bytes=5-3 gives bytes 5-3/10 with no body; an HTTP server answers 416
			// to the first and ignores the second, sending the whole file with 200.
			int from = (int) Math.min(Long.parseLong(m.group(1)), data.length);
			int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), data.length - 1);
			header("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(206, "application/octet-stream", Arrays.copyOfRange(data, from, Math.max(from, to + 1)));
		}

		void write(File file) throws IOException {
			Files.write(file.toPath(), body());
		}
	}
}
