/*
 * Sends authorized HTTP calls to Google Drive for one saved account. Every instance call first
 * runs checkExpiration, which renews the access token at the OAuth token endpoint when a minute or
 * less is left and writes the renewed record to the database. The request then gets a Bearer
 * header and goes to NetworkHelper. Methods without a suffix target the older Documents feed and
 * add GData-Version 3.0 and alt=json. Methods ending in 2 target the Drive v2 API and add only the
 * Bearer header.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class GDriveHelper {

	// 该URI返回用户的帐号等信息
	private static final String URI_DOCS_ABOUT = "https://docs.google.com/feeds/metadata/default";
	
	private static final String URI_DRIVE_ABOUT = "https://www.googleapis.com/drive/v2/about";

	private static final String URI_TOKEN = "https://accounts.google.com/o/oauth2/token";

	private Context context;

	/**
	 * Refreshes update this object in place, so every holder of this GDriveInfo sees the new token
	 * and expiration.
	 */
	private GDriveInfo info;

	public GDriveHelper(Context context, GDriveInfo info) {
		this.context = context;
		this.info = info;
	}

	public final Context getContext() {
		return context;
	}

	public GDriveInfo getGDriveInfo() {
		return info;
	}

	@Deprecated
	public static void queryAccountInfo(GDriveInfo info) {
		// Runs without checkExpiration, so the token in info must still be valid.
		JsonObject json = execMethodAsJson(URI_DOCS_ABOUT, info.accessToken, new NetworkHelper.GetMethod(), null, null);
		if (json != null) {
			try {
				JsonArray authors = json.get("entry").getAsJsonObject().get("author").getAsJsonArray();
				// Each author overwrites info.account, so the last listed email wins.
				for (int i = 0; i < authors.size(); i++) {
					info.account = authors.get(i).getAsJsonObject().get("email").getAsJsonObject().get("$t")
							.getAsString();
				}
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive account info: " + json, e);
			}
		}
	}
	
	public static void queryAccountInfo2(GDriveInfo2 info) {
		JsonObject json = execMethodAsJson2(URI_DRIVE_ABOUT, info.accessToken, new NetworkHelper.GetMethod(), null, null);
		if (json != null) {
			try {
				// Only the top-level name field of the about response is read into info.account.
				info.account = json.get("name").getAsString();
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive account info: " + json, e);
			}
		}
	}
	
	@Deprecated
	public JsonObject execMethodAsJson(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		// checkExpiration may replace info.accessToken just before the next line reads it.
		checkExpiration();
		return execMethodAsJson(uri, info.accessToken, method, headers, params);
	}
	
	public JsonObject execMethodAsJson2(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		checkExpiration();
		return execMethodAsJson2(uri, info.accessToken, method, headers, params);
	}
	
	@Deprecated
	public int execMethodAsStatus(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		checkExpiration();
		// When the caller passes header and parameter maps, they are changed in place and keep the
		// added entries afterwards.
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("GData-Version", "3.0");
		headers.put("Authorization", "Bearer " + info.accessToken);

		if (params == null) {
			params = new HashMap<>();
		}
		params.put("alt", "json");

		return NetworkHelper.execMethodAsStatus(uri, method, headers, params);
	}

	public int execMethodAsStatus2(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		checkExpiration();
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Authorization", "Bearer " + info.accessToken);

		return NetworkHelper.execMethodAsStatus(uri, method, headers, params);
	}
	
	@Deprecated
	public HttpResponse execMethodAsResponse(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) throws IOException {
		checkExpiration();
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("GData-Version", "3.0");
		headers.put("Authorization", "Bearer " + info.accessToken);

		if (params == null) {
			params = new HashMap<>();
		}
		params.put("alt", "json");

		return NetworkHelper.execMethodAsResponse(uri, method, headers, params);
	}
	
	public HttpResponse execMethodAsResponse2(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) throws IOException {
		checkExpiration();
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Authorization", "Bearer " + info.accessToken);

		return NetworkHelper.execMethodAsResponse(uri, method, headers, params);
	}
	
	public InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		checkExpiration();
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Authorization", "Bearer " + info.accessToken);

		return NetworkHelper.openURLConnection(uri, headers);
	}

	@Deprecated
	private static JsonObject execMethodAsJson(String uri, String accessToken, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("GData-Version", "3.0");
		headers.put("Authorization", "Bearer " + accessToken);

		if (params == null) {
			params = new HashMap<>();
		}
		params.put("alt", "json");

		return NetworkHelper.execMethodAsJson(uri, method, headers, params);
	}
	
	private static JsonObject execMethodAsJson2(String uri, String accessToken, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Authorization", "Bearer " + accessToken);

		return NetworkHelper.execMethodAsJson(uri, method, headers, params);
	}
	
	private void checkExpiration() {
		long current = System.currentTimeMillis();
		// expiration is in epoch milliseconds. With expiration 1,000,000 and now 950,000 the gap
		// is 50,000, under the 60,000 margin, so the token is renewed first.
		if (info.expiration - current <= 60 * 1000) {
			refreshAccessToken(info);

			// The database is updated even when the refresh failed, which saves the record as it
			// then stands.
			FileDBHelper db = new FileDBHelper(context);
			NetworkDAO helperDAO = new NetworkDAO(db);
			helperDAO.update(info);
			db.close();
		}
	}

	private void refreshAccessToken(GDriveInfo info) {
		Map<String, String> params = new HashMap<>();
		// Unlike queryAccessToken, no redirect is sent and the refresh token is kept. Only the
		// access token and expiration change.
		params.put("refresh_token", info.refreshToken);
		params.put("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
		params.put("grant_type", "refresh_token");

		JsonObject json = NetworkHelper.execPostAsJson(URI_TOKEN, params);
		if (json != null) {
			try {
				info.accessToken = json.get("access_token").getAsString();
				String expiration = json.get("expires_in").getAsString();
				long current = System.currentTimeMillis();
				int expirationInt = 0;
				try {
					expirationInt = Integer.parseInt(expiration);
				} catch (NumberFormatException e) {
				}
				// expires_in is in seconds, so 3600 gives now + 3,600,000 ms. An unparsable value
				// leaves 0, which makes the expiration now, so the next call refreshes again.
				info.expiration = (current + expirationInt * 1000);
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive attr from json: " + json, e);
			}
		}
	}

	/**
	 * Exchanges the one-time code in info.accessCode for access and refresh tokens, using the
	 * OAuth out-of-band redirect URI. A null reply leaves info unchanged.
	 */
	public static void queryAccessToken(GDriveInfo info) {
		Map<String, String> params = new HashMap<>();
		params.put("code", info.accessCode);
		params.put("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
		params.put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
		params.put("grant_type", "authorization_code");

		JsonObject json = NetworkHelper.execPostAsJson(URI_TOKEN, params);
		if (json != null) {
			try {
				info.accessToken = json.get("access_token").getAsString();
				info.refreshToken = json.get("refresh_token").getAsString();
				String expiration = json.get("expires_in").getAsString();
				long current = System.currentTimeMillis();
				int expirationInt = 0;
				try {
					expirationInt = Integer.parseInt(expiration);
				} catch (NumberFormatException e) {
				}
				info.expiration = (current + expirationInt * 1000);
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive attr from json: " + json, e);
			}
		}
	}

}
