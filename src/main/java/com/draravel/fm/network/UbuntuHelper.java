/*
 * Sends Ubuntu One requests for one account through NetworkHelper, adding the account's token as a
 * bearer Authorization header. queryToken runs first, with the user's credentials, and stores the
 * token it receives in the UbuntuInfo. The instance methods read that same info.token on every
 * call, so a token changed in the info applies from the next request on.
 */
package com.draravel.fm.network;

import android.os.Build;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * Sends the Ubuntu One requests of one account through NetworkHelper, authorized by its token.
 */
public class UbuntuHelper {

	private static final String URI_TOKEN = "https://login.ubuntu.com/api/v2/tokens/oauth";

	public UbuntuInfo info;

	public UbuntuHelper(UbuntuInfo info) {
		this.info = info;
	}

	/**
	 * Signs in with the user's e-mail address and password; the token is kept in the info.
	 */
	public static void queryToken(UbuntuInfo info, String email, String password) {
		JsonObject request = new JsonObject();
		request.addProperty("email", email);
		request.addProperty("password", password);
		request.addProperty("token_name", "Ubuntu One @ " + Build.MODEL);
		StringEntity entity = new StringEntity(request.toString(), "UTF-8");
		entity.setContentType("application/json");
		JsonObject json = NetworkHelper.execMethodAsJson(URI_TOKEN, new NetworkHelper.PostMethod(entity), null, null);
		// A failed request or a reply without token_key leaves info.token as it was and returns
		// nothing, so the caller has to check the token to know whether sign-in worked.
		if (json != null && json.has("token_key")) {
			info.token = json.get("token_key").getAsString();
		}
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

	/**
	 * A map the caller passes is changed in place, and any Authorization entry in it is replaced;
	 * a null map is swapped for a new HashMap.
	 */
	private Map<String, String> authorize(Map<String, String> headers) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Authorization", "Bearer " + info.token);

		return headers;
	}
}
