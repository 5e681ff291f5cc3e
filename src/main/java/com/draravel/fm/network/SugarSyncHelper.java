/*
 * Performs the authorized SugarSync requests of one account for SugarSyncWrapper and returns an
 * XML element, a created URL or a bare status. Each request goes through authorize, which calls
 * checkExpiration; that renews the access token with a POST carrying the refresh token, then
 * writes the SugarSyncInfo row. The static queryRefreshToken gets the refresh token beforehand
 * from the user's name and password. escape, toEntity, parse and getText build and read the XML
 * bodies.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends the SugarSync requests (XML) of one account. The access token, an authorization URL, goes
 * into the Authorization header; it is renewed from the refresh token when it is about to expire,
 * and the new one is saved.
 */
public class SugarSyncHelper {

	private static final String URI_AUTHORIZATION = "https://api.sugarsync.com/authorization";

	private static final String URI_USER = "https://api.sugarsync.com/user";

	private static final String URI_APP_AUTHORIZATION = "https://api.sugarsync.com/app-authorization";

	public static final String ACCESS_KEY_ID = "YOUR_SUGARSYNC_ACCESS_KEY_ID";
	public static final String PRIVATE_ACCESS_KEY = "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY";
	public static final String APPLICATION_ID = "YOUR_SUGARSYNC_APPLICATION_ID";

	private Context context;

	private SugarSyncInfo info;

	public SugarSyncHelper(Context context, SugarSyncInfo info) {
		this.context = context;
		this.info = info;
	}

	public SugarSyncInfo getSugarSyncInfo() {
		return info;
	}

	/**
	 * The folder shown as the top of the account: the user's Magic Briefcase.
	 */
	public String queryRootFolder() {
		// getText accepts null, so a failed user query gives null, and SugarSyncWrapper tries
		// again on its next call.
		return getText(execMethodAsXml(URI_USER, new NetworkHelper.GetMethod()), "magicBriefcase");
	}

	/**
	 * Returns the root element of the XML answer, or null on a failed request or a non-2xx status.
	 */
	public Element execMethodAsXml(String uri, NetworkHelper.HttpMethod method) {
		HttpResponse response = null;
		try {
			response = NetworkHelper.execMethodAsResponse(uri, method, authorize(null), null);
			// A non-2xx answer gives null without parsing. A body that fails to parse is caught
			// with the other exceptions and also gives null.
			if (NetworkHelper.isSuccessCode(response.getStatusLine().getStatusCode())) {
				return parse(response.getEntity().getContent());
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when requesting " + uri, e);
		} finally {
			NetworkHelper.consumeResponse(response);
		}
		return null;
	}

	/**
	 * Creates a file or folder: returns the new resource's URL (the Location header), or null.
	 */
	public String execMethodAsLocation(String uri, NetworkHelper.HttpMethod method) {
		HttpResponse response = null;
		try {
			response = NetworkHelper.execMethodAsResponse(uri, method, authorize(null), null);
			Header location = response.getFirstHeader("Location");
			// Needs both a 2xx status and a Location header. Only IOException is caught here,
			// unlike in execMethodAsXml.
			if (NetworkHelper.isSuccessCode(response.getStatusLine().getStatusCode()) && location != null) {
				return location.getValue();
			}
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when requesting " + uri, e);
		} finally {
			NetworkHelper.consumeResponse(response);
		}
		return null;
	}

	public int execMethodAsStatus(String uri, NetworkHelper.HttpMethod method) {
		return NetworkHelper.execMethodAsStatus(uri, method, authorize(null), null);
	}

	public InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		return NetworkHelper.openURLConnection(uri, authorize(headers));
	}

	private Map<String, String> authorize(Map<String, String> headers) {
		checkExpiration();
		if (headers == null) {
			headers = new HashMap<>();
		}
		// The token goes in as it is, with no "Bearer" prefix.
		headers.put("Authorization", info.accessToken);

		return headers;
	}

	private void checkExpiration() {
		long current = System.currentTimeMillis();
		// Uses the same 60-second margin as BoxHelper2, so an expiration of 0, or one already
		// passed, renews first. The row is written after every renewal attempt.
		if (info.expiration - current <= 60 * 1000) {
			refreshAccessToken();

			FileDBHelper db = new FileDBHelper(context);
			NetworkDAO helperDAO = new NetworkDAO(db);
			helperDAO.update(info);
			db.close();
		}
	}

	/**
	 * The answer gives the access token as its Location header and its expiration time in the
	 * body.
	 */
	private void refreshAccessToken() {
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tokenAuthRequest><accessKeyId>" + ACCESS_KEY_ID
				+ "</accessKeyId><privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey><refreshToken>"
				+ escape(info.refreshToken) + "</refreshToken></tokenAuthRequest>";
		HttpResponse response = null;
		try {
			// Sent with no headers rather than through authorize, because authorize would call
			// checkExpiration and come back here.
			response = NetworkHelper.execMethodAsResponse(URI_AUTHORIZATION,
					new NetworkHelper.PostMethod(toEntity(request)), null, null);
			Header location = response.getFirstHeader("Location");
			if (NetworkHelper.isSuccessCode(response.getStatusLine().getStatusCode()) && location != null) {
				info.accessToken = location.getValue();
				// The body is read only after the Location check. If it fails to parse, the new
				// access token is already set while the expiration keeps its old value.
				String expiration = getText(parse(response.getEntity().getContent()), "expiration");
				info.expiration = NetworkHelper.parseRfc3339Timestamp(expiration);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when refresh SugarSync access token: ", e);
		} finally {
			NetworkHelper.consumeResponse(response);
		}
	}

	/**
	 * Signs in with the user's name and password: the answer's Location header is the refresh
	 * token.
	 */
	public static void queryRefreshToken(SugarSyncInfo info, String userName, String password) {
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><appAuthorization><username>" + escape(userName)
				+ "</username><password>" + escape(password) + "</password><application>" + APPLICATION_ID
				+ "</application><accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId><privateAccessKey>" + PRIVATE_ACCESS_KEY
				+ "</privateAccessKey></appAuthorization>";
		HttpResponse response = null;
		try {
			response = NetworkHelper.execMethodAsResponse(URI_APP_AUTHORIZATION,
					new NetworkHelper.PostMethod(toEntity(request)), null, null);
			Header location = response.getFirstHeader("Location");
			if (NetworkHelper.isSuccessCode(response.getStatusLine().getStatusCode()) && location != null) {
				info.refreshToken = location.getValue();
			}
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when signing in to SugarSync: ", e);
		} finally {
			NetworkHelper.consumeResponse(response);
		}
	}

	public static StringEntity toEntity(String xml) {
		StringEntity entity = new StringEntity(xml, "UTF-8");
		// The content type names UTF-8, matching both the encoding of the bytes and the XML
		// declaration.
		entity.setContentType("application/xml; charset=UTF-8");
		return entity;
	}

	public static String escape(String text) {
		// & is replaced first so that the entities added afterwards are not escaped again: "a<b"
		// gives "a&lt;b", not "a&amp;lt;b". A null text throws NullPointerException.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Element parse(InputStream in) throws Exception {
		// Builds a new factory and builder on each call and returns the document's root element.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	/**
	 * The text of the element's first child element of that name, or null.
	 */
	public static String getText(Element element, String name) {
		if (element != null) {
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Searches only direct children, takes the first match and trims its text:
				// <user><magicBriefcase> url </magicBriefcase></user> gives "url".
				if (node instanceof Element && name.equals(node.getNodeName())) {
					return node.getTextContent().trim();
				}
			}
		}
		return null;
	}
}
