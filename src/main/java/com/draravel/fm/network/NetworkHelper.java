/*
 * Wraps HTTP requests for the cloud-drive code. A lazily built, shared Apache HttpClient runs
 * requests made by HttpMethod strategies, and helpers return the raw response, the status code, or
 * the body parsed as a JSON object. execMethodAsResponse puts params in the query string, while
 * the post helpers send them as a form body. openURLConnection uses HttpURLConnection instead and
 * returns a stream that disconnects when it is closed. parseRfc3339Timestamp turns server
 * timestamps into epoch milliseconds.
 */
package com.draravel.fm.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draravel.fm.core.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NetworkHelper {

	/**
	 * STATUS_CODE_ERROR is what execMethodAsStatus returns when no status line was obtained; the
	 * other constants are HTTP codes that callers compare against.
	 */
	public static final int STATUS_CODE_ERROR = -1;
	public static final int STATUS_CODE_OK = 200;
	public static final int STATUS_CODE_CREATED = 201;
	public static final int STATUS_RESUME_INCOMPLETE = 308;

	/**
	 * Once built, this client is shared by every request in the process; it is only read through
	 * getHttpClient.
	 */
	private static HttpClient httpClient;
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	/**
	 * Built once on first use, by one thread at a time. Connect and read timeouts are 60 s each. The
	 * thread-safe manager pools up to 100 connections across callers.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			ConnManagerParams.setMaxTotalConnections(params, 100);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

			httpClient = new DefaultHttpClient(cm, params);
		}

		return httpClient;
	}

	public static HttpResponse execMethodAsResponse(String uri, HttpMethod method, Map<String, String> header, Map<String, String> params) throws IOException {
		if (params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder(uri);
			if (uri.contains("?"))
				sb.append('&');
			else
				sb.append('?');
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			Map.Entry<String, String> param = iter.next();
			sb.append(param.getKey()).append('=').append(param.getValue());
			while (iter.hasNext()) {
				param = iter.next();
				sb.append('&').append(param.getKey()).append('=').append(param.getValue());
			}
			uri = sb.toString();
		}

		// The method object only builds the request from the finished URI, so any body it carries
		// is separate from params.
		HttpUriRequest httpRequest = method.createRequest(uri);
		if (header != null)
			for (Map.Entry<String, String> entry : header.entrySet())
				httpRequest.addHeader(entry.getKey(), entry.getValue());

		// The response comes back with its body still open; the caller reads it or passes it to
		// consumeResponse.
		return getHttpClient().execute(httpRequest);
	}

	public static InputStream openURLConnection(String uri, Map<String, String> header) throws IOException {
		URL url = new URL(uri);

		// Disable HTTP keep-alive below API level 8
		if (Constants.API_LEVEL < 8) {
			// This sets a process-wide system property, so it affects every later
			// HttpURLConnection, not only this one.
			System.setProperty("http.keepAlive", "false");
		}

		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (header != null) {
			for (Map.Entry<String, String> entry : header.entrySet()) {
				conn.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		// A request that fails here is disconnected at once, as no stream is returned to close.
		InputStream in;
		try {
			in = conn.getInputStream();
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		}
		// The caller must close the returned stream; closing it also disconnects the connection.
		return new BufferedInputStream(in) {

			@Override
			public void close() throws IOException {
				super.close();

				if (conn != null)
					conn.disconnect();
			}

		};
	}

	/**
	 * Unlike execMethodAsResponse, params go in a URL-encoded form body, and a null map sends a
	 * POST with no body. The entity is returned unread, and the status code is not looked at.
	 */
	private static HttpEntity execPostAsEntity(String uri, Map<String, String> params) throws IOException {
		HttpPost httpRequest = new HttpPost(uri);
		if (params != null) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet())
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			httpRequest.setEntity(new UrlEncodedFormEntity(nvps));
		}

		HttpResponse response = getHttpClient().execute(httpRequest);

		return response.getEntity();
	}

	public static JsonObject execMethodAsJson(String uri, HttpMethod method, Map<String, String> header, Map<String, String> params) {
		String content = null;

		try {
			HttpResponse resp = execMethodAsResponse(uri, method, header, params);

			HttpEntity entity = resp.getEntity();
			// A null entity returns before the status check, since there is no body to consume.
			if (entity == null) {
				return null;
			}

			// A missing status line skips the check, and the body is then parsed the same as a
			// success.
			if (resp.getStatusLine() != null) {
				int code = resp.getStatusLine().getStatusCode();

				if (!isSuccessCode(code)) {
					// Consuming the error body before returning null lets the pooled connection be
					// reused.
					consumeResponse(resp);
					return null;
				}
			}

			content = EntityUtils.toString(entity, Constants.ENCODING);

			if (content != null && content.length() != 0) {
				// getAsJsonObject throws if the body is a JSON array or a plain value; the catch
				// below turns that into null as well.
				return new JsonParser().parse(content).getAsJsonObject();
			}

			return null;
		} catch (Exception e) {
			// content is non-null only once the body has been read, so the log includes the body
			// only for failures that happen after reading, such as parse errors.
			String msg = new StringBuilder()
				.append("Error when requesting ")
				.append(method.toString()).append(' ').append(uri)
				.append(content == null ? ":" : " with response message:\n" + content).toString();
			Log.e("com.draravel.fm", msg, e);
			return null;
		}
	}

	public static boolean isSuccessCode(int code) {
		// The range is inclusive: 200, 201 and 204 pass, while 199 and 308
		// (STATUS_RESUME_INCOMPLETE) do not.
		return code >= 200 && code <= 299;
	}

	public static int execMethodAsStatus(String uri, HttpMethod method, Map<String, String> header, Map<String, String> params) {
		HttpResponse response = null;
		StatusLine status = null;
		try {
			// The finally block consumes every response, so the body is always discarded and
			// callers get only the code.
			response = execMethodAsResponse(uri, method, header, params);
			status = response.getStatusLine();

			if (status != null)
				return status.getStatusCode();
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when requesting " + method.toString() + " " + uri + ": ", e);
			// status is still null when the request itself failed, which gives -1; an exception
			// thrown after the status line was read still returns that code.
			return status == null ? STATUS_CODE_ERROR : status.getStatusCode();
		} finally {
			consumeResponse(response);
		}

		// This is reached only when the response has no status line.
		return STATUS_CODE_ERROR;
	}

	/**
	 * Unlike execMethodAsJson there is no status check, so an error body that is a JSON object is
	 * returned like any other. Only IOException is caught, so a body that is not a JSON object
	 * throws out of this method.
	 */
	public static JsonObject execPostAsJson(String uri, Map<String, String> params) {

		String content = null;

		try {
			HttpEntity entity = execPostAsEntity(uri, params);
			if (entity == null) {
				return null;
			}

			content = EntityUtils.toString(entity, Constants.ENCODING);

			if (content != null && content.length() != 0) {
				return new JsonParser().parse(content).getAsJsonObject();
			}
			return null;
		} catch (IOException e) {
			String msg = new StringBuilder()
				.append("Error when requesting post ").append(uri)
				.append(content == null ? ":" : " with response message:\n" + content).toString();
			Log.e("com.draravel.fm", msg, e);
			return null;
		}
	}

	public static void consumeResponse(HttpResponse resp) {
		// This accepts a null response. consumeContent reads out whatever body remains, and an
		// IOException from it is ignored because the response is being discarded anyway.
		if (resp != null && resp.getEntity() != null) {
			try {
				resp.getEntity().consumeContent();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Strategy for the HTTP verb: execMethodAsResponse calls createRequest once with the final URI
	 * and then adds the headers.
	 */
	public interface HttpMethod {
		HttpUriRequest createRequest(String uri);
	}

	public static class GetMethod implements HttpMethod {

		@Override
		public HttpUriRequest createRequest(String uri) {
			return new HttpGet(uri);
		}
	}

	/**
	 * An entity passed to the constructor is set on every request this object creates; the
	 * no-argument form sends a POST with no body.
	 */
	public static class PostMethod implements HttpMethod {

		private HttpEntity entity;

		public PostMethod() {
		}

		public PostMethod(HttpEntity entity) {
			this.entity = entity;
		}

		@Override
		public HttpUriRequest createRequest(String uri) {
			HttpPost post = new HttpPost(uri);

			if (entity != null) {
				post.setEntity(entity);
			}

			return post;
		}

	}

	/**
	 * Works like PostMethod but builds PUT requests.
	 */
	public static class PutMethod implements HttpMethod {

		private HttpEntity entity;

		public PutMethod() {
		}

		public PutMethod(HttpEntity entity) {
			this.entity = entity;
		}

		@Override
		public HttpUriRequest createRequest(String uri) {
			HttpPut put = new HttpPut(uri);

			if (entity != null) {
				put.setEntity(entity);
			}

			return put;
		}

	}

	public static class DeleteMethod implements HttpMethod {

		@Override
		public HttpUriRequest createRequest(String uri) {
			return new HttpDelete(uri);
		}
	}

	public static class PatchMethod implements HttpMethod {

		private HttpEntity entity;

		public PatchMethod(HttpEntity entity) {
			this.entity = entity;
		}

		@Override
		public HttpUriRequest createRequest(String uri) {
			// PATCH is built as an anonymous entity-enclosing request whose getMethod reports
			// PATCH. URI.create throws IllegalArgumentException for a malformed uri.
			HttpEntityEnclosingRequestBase httpPatch = new HttpEntityEnclosingRequestBase() {

				@Override
				public String getMethod() {
					return "PATCH";
				}
			};
			httpPatch.setURI(URI.create(uri));

			if (entity != null) {
				httpPatch.setEntity(entity);
			}

			return httpPatch;
		}
	}

	// Parses an RFC 3339 timestamp; the colon in a numeric timezone offset is removed
	// so that SimpleDateFormat's Z pattern can parse it. Returns 0 on failure.
	public static long parseRfc3339Timestamp(String datestring) {
		long result = 0;

		try {
			// A value ending in Z without a fraction parses with the first X pattern. A value with
			// six fractional digits fails that pattern and is retried with the lenient fractional
			// one.
			if (datestring.endsWith("Z")) {
				Date date;
				try {
					date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(datestring);
				} catch(ParseException e) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX");
					formatter.setLenient(true);
					date = formatter.parse(datestring);
				}
				result = date.getTime();
			} else {
				// The last - or + marks the offset; a minus offset comes after the date's hyphens,
				// so it still wins. A suffix of +02:00 becomes +0200, which the Z pattern accepts.
				int offsetIndex = Math.max(datestring.lastIndexOf('-'), datestring.lastIndexOf('+'));
				String firstpart = datestring.substring(0, offsetIndex);
				String secondpart = datestring.substring(offsetIndex);
				secondpart = secondpart.substring(0, secondpart.indexOf(":"))
						+ secondpart.substring(secondpart.indexOf(":") + 1);
				datestring = firstpart + secondpart;
				Date date;
				try {
					date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(datestring);
				} catch(ParseException e) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
					formatter.setLenient(true);
					date = formatter.parse(datestring);
				}
				result = date.getTime();
			}
		} catch (Exception e) {

		}
		// result stays 0 whenever a step throws, including for a null string or an offset with no
		// colon, where the substring call fails.
		return result;
	}

}
