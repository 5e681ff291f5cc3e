package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.DavHelper;
import com.draravel.fm.network.DavInfo;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DavWrapper extends NetworkFileWrapper implements IFolderDeletion {
	/**
	 * Kept unencoded; encodeURL is applied at each request. Folder URLs built by doListFiles end
	 * in "/".
	 */
	protected String url;
	private String username;
	private String password;
	private Sardine sardine;
	private DavResource davRes;

	/**
	 * Filled only by doListFiles; getFile, checkExist and getChildrenSize read it and have
	 * fallbacks for when no listing has run.
	 */
	private List<IFileWrapper> children;

	public DavWrapper(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * Used by newDavWrapper for children and parents, which receive a client, a resource and a URL
	 * directly instead of credentials.
	 */
	protected DavWrapper() {
	}

	/**
	 * The new wrapper shares this client, so it needs no credentials; a null davRes makes it fetch
	 * its metadata on first use.
	 */
	private DavWrapper newDavWrapper(Sardine sardine, DavResource davRes, String url) {
		DavWrapper wrapper = newDavWrapper();
		wrapper.sardine = sardine;
		wrapper.davRes = davRes;
		wrapper.url = url;

		return wrapper;
	}

	/**
	 * Overridable so a subclass can produce its own type for children and parents.
	 */
	protected DavWrapper newDavWrapper() {
		return new DavWrapper();
	}

	/**
	 * Created at most once per wrapper, unless newDavWrapper already supplied one.
	 */
	protected Sardine getSardine() {
		if (sardine == null) {
			sardine = DavHelper.newSardine(username, password);
		}
		return sardine;
	}

	/**
	 * Depth 0 asks for the resource itself, and the first element is cached. On an error or an
	 * empty result davRes stays null, so the next call asks the server again.
	 */
	private DavResource getDavResource() {
		if (davRes == null) {
			try {
				List<DavResource> list = getSardine().list(encodeURL(url), 0);
				if (list.size() > 0) {
					davRes = list.get(0);
				}
			} catch (Throwable e) {
				Log.e("com.draravel.fm", "Error when list webdav file on url: " + url, e);
			}
		}

		return davRes;
	}
	
	protected static String encodeURL(String value) {
		return Uri.encode(value, "/:");
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by WebDav Sardine API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return getSardine().get(encodeURL(url));
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean createNewFile() {
		boolean result = false;
		try {
			// Creates the file with a PUT of zero bytes.
			getSardine().put(encodeURL(url), new byte[0]);
			result = true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create webdav file on url: " + url, e);
		}

		return result;
	}

	@Override
	public boolean delete() {
		boolean result = false;
		try {
			getSardine().delete(encodeURL(url));
			result = true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when delete webdav file on url: " + url, e);
		}

		return result;
	}

	@Override
	public boolean deleteDir() {
		// A WebDAV DELETE on a collection removes it with its contents, so the same request serves
		// folders.
		return delete();
	}

	@Override
	public boolean exists() {
		// Asks the server on every call and does not use the cached resource; an IOException
		// counts as absence without logging, while other errors are logged.
		boolean result = false;
		try {
			List<DavResource> list = getSardine().list(encodeURL(url), 0);
			if (list.size() > 0) {
				result = true;
			}
		} catch (Throwable e) {
			if (!(e instanceof IOException)) {
				Log.e("com.draravel.fm", "Error when execute exist on WebDAV file: " + url, e);
			}
		}

		return result;
	}

	@Override
	public String getName() {
		DavResource davRes = getDavResource();
		String name = null;
		if (davRes == null) {
			name = url;
			while (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			int index = name.lastIndexOf('/');
			if (index >= 0) {
				name = name.substring(index + 1);
			}
		} else {
			name = davRes.getName();
		}

		return name;
	}

	@Override
	public boolean isDirectory() {
		DavResource davRes = getDavResource();
		return davRes != null ? davRes.isDirectory() : false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		DavResource davRes = getDavResource();
		return davRes != null && davRes.getModified() != null ? davRes.getModified().getTime() : 0;
	}

	@Override
	public long length() {
		DavResource davRes = getDavResource();
		return davRes != null ? davRes.getContentLength() : 0;
	}

	@Override
	public boolean mkdir() {
		boolean result = false;
		try {
			getSardine().createDirectory(encodeURL(url));
			result = true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create webdav folder on url: " + url, e);
		}
		return result;
	}

	@Override
	public String getPath() {
		// the exposed path is consist of username and password info
		// dav://username%3Apassword%40example.com/
		String urlWithoutPrefix = url;
		boolean isHttps = false;

		int index = url.indexOf("://");
		if (index > 0) {
			isHttps = "https".equalsIgnoreCase(url.substring(0, index));
			urlWithoutPrefix = url.substring(index + "://".length());
		}

		String username = getSardine().getUserName();
		String password = getSardine().getPassword();
		StringBuilder builder = new StringBuilder();
		if (username == null)
			username = "";

		builder.append("dav://");
		if (isHttps)
			username = DavInfo.HTTPS_PREFIX + username;

		if (username != null) {
			builder.append(username).append("%3A");
			// An empty password still leaves both separators, giving "user%3A%40host/...".
			if (password != null && password.length() > 0) {
				builder.append(password);
			}
			builder.append("%40");
		}

		builder.append(urlWithoutPrefix);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		DavWrapper result = null;
		if (hasParent()) {
			String parentPath = url;
			while (parentPath.endsWith("/"))
				parentPath = parentPath.substring(0, parentPath.length() - 1);

			int index = parentPath.lastIndexOf('/');
			if (index >= 0) {
				parentPath = parentPath.substring(0, index + 1);
				result = newDavWrapper(getSardine(), null, parentPath);
			}
		}
		return result;
	}

	@Override
	public boolean hasParent() {
		return !DavHelper.isRootPath(url, getSardine().getUserName());
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Only another DavWrapper can be a target, and the move goes through this wrapper's client
		// and credentials.
		if (dest instanceof DavWrapper) {
			try {
				getSardine().move(encodeURL(url), encodeURL(((DavWrapper) dest).url));
				return true;
			} catch (IOException e) {
				Log.e("com.draravel.fm",
						"Error when rename webdav file from url " + url + " to url " + ((DavWrapper) dest).url, e);
			}
		}

		return false;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Replaces the listing on every call; after an IOException it keeps whatever entries were
		// added before the failure.
		children = new ArrayList<IFileWrapper>();

		try {
			List<DavResource> list = getSardine().list(encodeURL(url));
			for (int i = 0; i < list.size(); i++) {
				if (i == 0)
					continue; // the first element is current directory
				DavResource item = list.get(i);
				// Joins parent and name with exactly one slash and appends "/" for folders, the
				// shape getParentFile strips back off.
				children.add(newDavWrapper(getSardine(), item, new StringBuilder(url).append(url.endsWith("/") ? "" : "/")
						.append(item.getName()).append(item.isDirectory() ? "/" : "").toString()));
			}
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when list webdav file on url: " + url, e);
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper from) throws IOException {
		// Runs a server-side copy between two DAV URLs; returns false when the source is not
		// WebDAV or the copy fails.
		if (from instanceof DavWrapper) {
			try {
				getSardine().copy(encodeURL(((DavWrapper) from).url), encodeURL(url));
				return true;
			} catch (IOException e) {
				Log.e("com.draravel.fm", "Error when fast copy " + ((DavWrapper) from).url, e);
			}
		}
		return false;
	}

	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		IFileWrapper result;

		if (fileName == null) {
			result = null;
		} else {
			// Prefers a child from the last listing by exact name; otherwise it builds a wrapper
			// for the joined URL without checking that it exists.
			result = null;
			if (children != null) {
				for (IFileWrapper file : children) {
					if (fileName.equals(file.getName())) {
						result = file;
						break;
					}
				}
			}
			if (result == null) {
				result = newDavWrapper(getSardine(), null, new StringBuilder(url).append(url.endsWith("/") ? "" : "/")
						.append(fileName).toString());
			}
		}

		return result;
	}

	@Override
	public boolean checkExist(Context context, String fileName) {
		// Consults only the last listing, so before doListFiles runs it returns false.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (fileName.equals(file.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void saveFile(final InputStream inputStream, final long size, int refreshInterval, final ProgressListener listener)
			throws IOException {
		// an empty file is created by putting an empty byte array
		if (size == 0) {
			getSardine().put(encodeURL(url), new byte[0]);
			return;
		}

		// The first writeTo call only sets repeat, and getContentLength reports 0 until then; the
		// data is streamed, with its real length, only on a second call.
		InputStreamEntity entity = new InputStreamEntity(inputStream, size, listener) {
			private boolean repeat = false;

			// this writeTo may invoke twice, the first time not write data, we
			// do the real write in second invocation
			public boolean isRepeatable() {
				return true;
			}

			public long getContentLength() {
				if (repeat)
					return super.getContentLength();
				else
					return 0;
			}

			public void writeTo(final OutputStream outstream) throws IOException {
				if (repeat)
					super.writeTo(outstream);
				else
					repeat = true;
			}
		};

		getSardine().put(encodeURL(url), entity, null, false);

		// refresh the DAV resource cache
		davRes = null;
		// length() asks the server again because davRes was just cleared; a length of zero is
		// taken to mean the first PUT carried no body.
		if (length() == 0) {
			// nothing was written yet, so send the stream a second time
			entity = new InputStreamEntity(inputStream, size, listener);
			getSardine().put(encodeURL(url), entity, null, false);
		}
	}

	@Override
	public int getChildrenSize() {
		// Uses the last listing when there is one and otherwise defers to the parent class.
		return children != null ? children.size() : super.getChildrenSize();
	}
}
