/*
 * Wraps NetworkHelper calls for one Box account. Each request goes through authorize, which first
 * calls checkExpiration to refresh the token and store the BoxInfo2 row, then adds the Bearer
 * header. The static queryAccessToken does the first sign-in and writes nothing to the database.
 * requestToken serves both paths and writes the new tokens and expiry into the info it is given.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the Box API v2 requests of one account with its Bearer token, refreshing the token first
 * when it is about to expire and saving the new tokens.
 */
public class BoxHelper2 {

	private static final String URI_TOKEN = "https://api.box.com/oauth2/token";

	private static final String URI_USER = "https://api.box.com/2.0/users/me";

	public static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

	private Context context;

	private BoxInfo2 info;

	public BoxHelper2(Context context, BoxInfo2 info) {
		this.context = context;
		this.info = info;
	}

	public BoxInfo2 getBoxInfo() {
		return info;
	}

	public JsonObject execMethodAsJson(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		return NetworkHelper.execMethodAsJson(uri, method, authorize(headers), params);
	}

	public int execMethodAsStatus(String uri, NetworkHelper.HttpMethod method, Map<String, String> headers, Map<String, String> params) {
		return NetworkHelper.execMethodAsStatus(uri, method, authorize(headers), params);
	}

	public InputStream openURLConnection(String uri, Map<String, String> headers) throws IOException {
		return NetworkHelper.openURLConnection(uri, authorize(headers));
	}

	private Map<String, String> authorize(Map<String, String> headers) {
		checkExpiration();
		if (headers == null) {
			headers = new HashMap<>();
		}
		// The caller's map is changed in place, and any Authorization value it held is replaced.
		headers.put("Authorization", "Bearer " + info.accessToken);

		return headers;
	}

	private void checkExpiration() {
		long current = System.currentTimeMillis();
		// Refreshes when 60 seconds or less remain or the token has already expired, so an
		// expiration of 0 always refreshes. For example, a token expiring in 45 s is refreshed
		// first.
		if (info.expiration - current <= 60 * 1000) {
			refreshAccessToken();

			// The row is updated after every refresh attempt, so a new refresh token is stored at
			// once.
			FileDBHelper db = new FileDBHelper(context);
			NetworkDAO helperDAO = new NetworkDAO(db);
			helperDAO.update(info);
			db.close();
		}
	}

	private void refreshAccessToken() {
		Map<String, String> params = new HashMap<>();
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", info.refreshToken);
		requestToken(info, params);
	}

	/**
	 * Signs in with the code that Box's sign-in page showed: the tokens, then the user's id.
	 */
	public static void queryAccessToken(BoxInfo2 info, String code) {
		Map<String, String> params = new HashMap<>();
		params.put("grant_type", "authorization_code");
		params.put("code", code);
		requestToken(info, params);
		if (info.accessToken != null) {
			Map<String, String> headers = new HashMap<>();
			headers.put("Authorization", "Bearer " + info.accessToken);
			JsonObject user = NetworkHelper.execMethodAsJson(URI_USER, new NetworkHelper.GetMethod(), headers, null);
			// A failed user query leaves userId null.
			info.userId = user == null ? null : user.get("id").getAsString();
		}
	}

	private static void requestToken(BoxInfo2 info, Map<String, String> params) {
		// The app's client id and secret go into the body along with the grant.
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);

		JsonObject json = NetworkHelper.execPostAsJson(URI_TOKEN, params);
		// A null answer leaves every field of info unchanged.
		if (json != null) {
			try {
				// Fields are set in order, so if refresh_token is missing, the new access token is
				// kept together with the old refresh token and the old expiration.
				info.accessToken = json.get("access_token").getAsString();
				// Box gives a new refresh token with every access token; the old one is spent.
				info.refreshToken = json.get("refresh_token").getAsString();
				// expires_in is in seconds: 3600 gives now plus 3,600,000 ms.
				info.expiration = System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000;
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when retrive attr from json: " + json, e);
			}
		}
	}
}
