package com.draravel.fm.model;

import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.NetworkHelper;

import de.aflx.sardine.impl.SardineImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jcifs.util.Base64;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public class YandexWrapper extends DavWrapper {

	public YandexWrapper(String url, String userName, String password) {
		super(url, userName, password);
	}

	@Override
	public boolean hasParent() {
		// The root URL, with or without a trailing slash, has no parent and is always a directory.
		return !"https://webdav.yandex.ru".equals(url) && !"https://webdav.yandex.ru/".equals(url);
	}

	@Override
	public boolean isDirectory() {
		return !hasParent() ? true : super.isDirectory();
	}

	@Override
	public String getPath() {
		String userName = getSardine().getUserName();
		String password = getSardine().getPassword();
		StringBuilder sb = new StringBuilder();
		sb.append("yandex://").append(userName).append("%3A").append(password).append("%40").append(url.replaceFirst("https://", ""));

		return sb.toString();
	}

	@Override
	protected DavWrapper newDavWrapper() {
		// Uses the private constructor below.
		return new YandexWrapper();
	}

	// this class is for internal use
	private YandexWrapper() {

	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		// Empty files are sent through Sardine with an empty body. Others are streamed with a
		// Basic header built from the client's stored credentials.
		if (length == 0) {
			getSardine().put(encodeURL(url), new byte[0]);
		} else {
			Credentials credentials = ((SardineImpl) getSardine()).getClient().getCredentialsProvider().getCredentials(AuthScope.ANY);
			String authentication = "Basic " + new String(Base64.encode(new String(credentials.getUserPrincipal().getName() + ":" + credentials.getPassword()).getBytes()));
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", authentication);
			NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(new InputStreamEntity(in, length, listener));
			NetworkHelper.execMethodAsResponse(encodeURL(url), method, headers, null);
		}
	}
}
