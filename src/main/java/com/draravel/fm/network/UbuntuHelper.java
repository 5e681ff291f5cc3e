package com.draravel.fm.network;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the Ubuntu One requests of one account through NetworkHelper, authorized by its token.
 */
public class UbuntuHelper {

	public UbuntuInfo info;

	public UbuntuHelper(UbuntuInfo info) {
		this.info = info;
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
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Authorization", "Bearer " + info.token);

		return headers;
	}
}
