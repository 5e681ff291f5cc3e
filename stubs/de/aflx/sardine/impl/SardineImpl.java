// Stand-in for de.aflx.sardine.impl.SardineImpl, the Android fork of sardine, which no registry
// serves. Written from the project's calls (model/DavWrapper, model/YandexWrapper): each call is
// handed to the served com.github.sardine.impl.SardineImpl. getClient() gives an httpclient 4
// client whose credentials provider holds the user and password.
package de.aflx.sardine.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;

public class SardineImpl implements Sardine {
	private final String username;
	private final String password;
	private final com.github.sardine.impl.SardineImpl sardine;
	private DefaultHttpClient client;

	public SardineImpl(String username, String password) {
		this.username = username;
		this.password = password;
		// without a user name the server is used anonymously
		sardine = username == null ? new com.github.sardine.impl.SardineImpl()
				: new com.github.sardine.impl.SardineImpl(username, password);
	}

	public DefaultHttpClient getClient() {
		if (client == null) {
			client = new DefaultHttpClient();
			if (username != null)
				client.getCredentialsProvider().setCredentials(AuthScope.ANY,
						new UsernamePasswordCredentials(username, password));
		}
		return client;
	}

	private static List<DavResource> wrap(List<com.github.sardine.DavResource> list) {
		List<DavResource> result = new ArrayList<DavResource>(list.size());
		for (com.github.sardine.DavResource res : list) {
			result.add(new DavResource(res));
		}
		return result;
	}

	public List<DavResource> list(String url) throws IOException {
		return wrap(sardine.list(url));
	}

	public List<DavResource> list(String url, int depth) throws IOException {
		return wrap(sardine.list(url, depth));
	}

	public InputStream get(String url) throws IOException {
		return sardine.get(url);
	}

	public void put(String url, byte[] data) throws IOException {
		sardine.put(url, data);
	}

	public void put(String url, HttpEntity entity, String contentType, boolean expectContinue) throws IOException {
		// a streamed body cannot be sent twice, so the credentials go with the first request
		if (username != null)
			sardine.enablePreemptiveAuthentication(new URL(url));
		sardine.put(url, entity, contentType, expectContinue);
	}

	public void delete(String url) throws IOException {
		sardine.delete(url);
	}

	public void createDirectory(String url) throws IOException {
		sardine.createDirectory(url);
	}

	public void move(String sourceUrl, String destinationUrl) throws IOException {
		sardine.move(sourceUrl, destinationUrl);
	}

	public void copy(String sourceUrl, String destinationUrl) throws IOException {
		sardine.copy(sourceUrl, destinationUrl);
	}

	public String getUserName() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
