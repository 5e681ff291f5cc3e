// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
//
// Wire protocol (Live Connect REST v5). Every URL is https://apis.live.net/v5.0/ + path + ('?' or
// '&') + "access_token=" + URL-encoded token; path is what the caller passes (an id such as
// "me/skydrive", "folder.x/files", "file.y/picture?type=album").
//
//   get(path)            GET    {path}
//   delete(path)         DELETE {path}
//   put(path, json)      PUT    {path}    body: the JSON object, e.g. {"name":"new name"}
//   post(path, json)     POST   {path}    body: the JSON object, e.g. {"name":"folder name"}
//   move(path, dest)     MOVE   {path}    body: {"destination":"<folder id>"}
//   copyAsync(path, dest)COPY   {path}    body: {"destination":"<folder id>"}
//   upload(path, name, in)           PUT {folder}/files/{name}{?query}&overwrite=false
//   uploadAsync(path, name, in, size, option, ...)
//                                    PUT {folder}/files/{name}{?query}&overwrite=true|false
//        where path = {folder}{?query} (e.g. "folder.x?downsize_photo_uploads=false"), name is
//        URL-encoded (space as %20); body: the raw bytes, Content-Type application/octet-stream,
//        Content-Length = size for uploadAsync, chunked for upload (size unknown).
//   download(path)       GET    {path}    the response body is handed over as a stream.
// JSON bodies are sent as UTF-8 with Content-Type application/json.
//
// Answers read: every call but download returns the server's JSON object as getResult(); callers
// read "id", "name", "size", "updated_time" (yyyy-MM-dd'T'HH:mm:ssZ), "parent_id" (string or
// null), "data" (array of such objects, for {folder}/files), and on failure an
// {"error":{"code":..,"message":..}} object (any HTTP status). An empty body counts as {} for a
// 2xx status (e.g. DELETE 204); an empty body with another status, a body that is not JSON, or an
// I/O error raises LiveOperationException. download throws LiveOperationException for a non-2xx
// status; redirects of GET are followed.
package com.microsoft.live;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Live Connect REST service, acting for one session.
 */
public class LiveConnectClient {

	private static final String API_URL = "https://apis.live.net/v5.0/";
	private static final int TIMEOUT = 60 * 1000;

	private final LiveConnectSession session;
	private final HttpClient httpClient;

	/**
	 * Builds the HTTP client here, so a failing createSSLSocketFactory() fails the constructor.
	 */
	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", createSSLSocketFactory(), 443));
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * The socket factory for https connections; subclasses may supply their own trust store.
	 */
	protected SSLSocketFactory createSSLSocketFactory() {
		return SSLSocketFactory.getSocketFactory();
	}

	public LiveConnectSession getSession() {
		return session;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		return execute(request("GET", path, null));
	}

	public LiveOperation delete(String path) throws LiveOperationException {
		return execute(request("DELETE", path, null));
	}

	public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
		return execute(request("PUT", path, body));
	}

	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		return execute(request("POST", path, body));
	}

	public LiveOperation move(String path, String destination) throws LiveOperationException {
		return execute(request("MOVE", path, toDestination(destination)));
	}

	/**
	 * The listener is called on another thread once the answer is read.
	 */
	public LiveOperation copyAsync(String path, String destination, LiveOperationListener listener) {
		return startAsync(new LiveOperation(request("COPY", path, toDestination(destination))), listener, null);
	}

	public LiveDownloadOperation download(String path) throws LiveOperationException {
		HttpResponse response = send(request("GET", path, null));
		int status = response.getStatusLine().getStatusCode();
		if (status / 100 != 2) {
			JSONObject error = readJson(response).optJSONObject("error");
			throw new LiveOperationException(error == null ? "HTTP " + status : error.optString("message"));
		}
		try {
			return new LiveDownloadOperation(response.getEntity().getContent());
		} catch (IOException e) {
			throw new LiveOperationException("Error when opening the download", e);
		}
	}

	public LiveOperation upload(String path, String filename, InputStream input) throws LiveOperationException {
		return execute(uploadOperation(path, filename, input, -1, OverwriteOption.DoNotOverwrite, null));
	}

	/**
	 * Sends the bytes on another thread, reporting progress to the listener as they are read,
	 * then its completion or failure.
	 */
	public LiveOperation uploadAsync(String path, String filename, InputStream input, long size,
			OverwriteOption option, LiveUploadOperationListener listener, Object userState) {
		// userState is dropped here, so it is not handed back through the operation as the SDK
		// does.
		return startAsync(uploadOperation(path, filename, input, size, option, listener), null, listener);
	}

	private LiveOperation uploadOperation(String path, String filename, InputStream input, final long size,
			OverwriteOption option, final LiveUploadOperationListener listener) {
		int query = path.indexOf('?');
		String target = (query < 0 ? path : path.substring(0, query)) + "/files/" + encode(filename)
				+ (query < 0 ? "?" : path.substring(query) + "&") + "overwrite=" + option.value;
		Request request = request("PUT", target, null);
		final LiveOperation operation = new LiveOperation(request);
		InputStream counted = listener == null ? input : new FilterInputStream(input) {
			private long sent;

			@Override
			public int read(byte[] buffer, int offset, int count) throws IOException {
				int read = super.read(buffer, offset, count);
				if (read > 0) {
					sent += read;
					listener.onUploadProgress((int) size, (int) (size - sent), operation);
				}
				return read;
			}
		};
		InputStreamEntity entity = new InputStreamEntity(counted, size);
		entity.setContentType("application/octet-stream");
		entity.setChunked(size < 0);
		request.setEntity(entity);
		return operation;
	}

	private LiveOperation execute(LiveOperation operation) throws LiveOperationException {
		operation.result = readJson(send(operation.request));
		return operation;
	}

	private LiveOperation execute(Request request) throws LiveOperationException {
		return execute(new LiveOperation(request));
	}

	/**
	 * Runs the request on a new thread and reports to whichever listener is given, unless the
	 * operation was cancelled.
	 */
	private LiveOperation startAsync(final LiveOperation operation, final LiveOperationListener listener,
			final LiveUploadOperationListener uploadListener) {
		// The listeners are called on this background thread, whereas the SDK's asynchronous calls
		// report on the UI thread.
		new Thread() {
			@Override
			public void run() {
				LiveOperationException error = null;
				try {
					execute(operation);
				} catch (LiveOperationException e) {
					error = e;
				}
				if (operation.isCancelled()) {
					return;
				}
				if (listener != null) {
					if (error == null) {
						listener.onComplete(operation);
					} else {
						listener.onError(error, operation);
					}
				} else if (uploadListener != null) {
					if (error == null) {
						uploadListener.onUploadCompleted(operation);
					} else {
						uploadListener.onUploadFailed(error, operation);
					}
				}
			}
		}.start();
		return operation;
	}

	private HttpResponse send(HttpUriRequest request) throws LiveOperationException {
		try {
			return httpClient.execute(request);
		} catch (IOException e) {
			throw new LiveOperationException("Error when sending " + request.getMethod() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * An answer holding an error object is returned as the result whatever the status, whereas the
	 * SDK raises LiveOperationException for it.
	 */
	private static JSONObject readJson(HttpResponse response) throws LiveOperationException {
		int status = response.getStatusLine().getStatusCode();
		try {
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			if (text.length() > 0) {
				return new JSONObject(text);
			}
		} catch (IOException | JSONException e) {
			throw new LiveOperationException("Error when reading the answer, HTTP " + status, e);
		}
		if (status / 100 != 2) {
			throw new LiveOperationException("HTTP " + status + " without an answer");
		}
		return new JSONObject();
	}

	private Request request(String method, String path, JSONObject body) {
		String url = API_URL + path + (path.indexOf('?') < 0 ? '?' : '&')
				+ "access_token=" + encode(session.getAccessToken());
		Request request = new Request(method, url);
		if (body != null) {
			ByteArrayEntity entity = new ByteArrayEntity(body.toString().getBytes(StandardCharsets.UTF_8));
			entity.setContentType("application/json");
			request.setEntity(entity);
		}
		return request;
	}

	private static JSONObject toDestination(String destination) {
		return new JSONObject(Collections.singletonMap("destination", destination));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A request of any method, MOVE and COPY included, with or without a body.
	 */
	private static class Request extends HttpEntityEnclosingRequestBase {

		private final String method;

		Request(String method, String url) {
			this.method = method;
			setURI(URI.create(url));
		}

		@Override
		public String getMethod() {
			return method;
		}
	}
}
