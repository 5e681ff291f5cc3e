// Stand-in for de.aflx.sardine.Sardine, the Android fork of sardine, which no registry serves.
// Written from the project's calls (model/DavWrapper, model/YandexWrapper); the work is done by
// the served com.github.lookfirst:sardine through impl.SardineImpl.
package de.aflx.sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;

public interface Sardine {

	List<DavResource> list(String url) throws IOException;

	List<DavResource> list(String url, int depth) throws IOException;

	InputStream get(String url) throws IOException;

	void put(String url, byte[] data) throws IOException;

	void put(String url, HttpEntity entity, String contentType, boolean expectContinue) throws IOException;

	void delete(String url) throws IOException;

	void createDirectory(String url) throws IOException;

	void move(String sourceUrl, String destinationUrl) throws IOException;

	void copy(String sourceUrl, String destinationUrl) throws IOException;

	String getUserName();

	String getPassword();
}
