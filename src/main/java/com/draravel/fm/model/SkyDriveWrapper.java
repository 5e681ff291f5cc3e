/*
 * Represents one file or folder in a SkyDrive account as an IFileWrapper, backed by the
 * LiveConnectClient that the shared SkyDriveHelper supplies. Metadata such as name, id, parent id,
 * size, modification time and the folder flag is filled in lazily: the first call to isDirectory,
 * lastModified, length, getFolderLength or hasParent fetches the item, and decorateFile copies the
 * JSON fields in. doListFiles fills child wrappers straight from the listing, so children need no
 * fetch of their own. Items not yet on the server come from getFile, which records the parent id
 * so that createNewFile, mkdir and saveFile can create them there. The asynchronous copy and
 * upload block the caller on the lock object until a callback or an abort sets a Status.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveWrapper extends NetworkFileWrapper implements
		InputStreamSkipper, IFolderDeletion, IFolderLength {

	// ISO 8601 standard date and time format
	private static DateFormat ISO8601_FMT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	private String name;
	/**
	 * Stays -1 until decorateFile runs, and becomes 0 when the server time could not be parsed.
	 */
	private long lastModified = -1;
	/**
	 * Holds the server size for files and folders alike; length() hides it for folders, while
	 * getFolderLength returns it.
	 */
	private long length;
	private boolean isDirectory;
	/**
	 * Null for the root, or until metadata is loaded; getFile sets it for items that do not exist
	 * yet, and creation, copy and save all need it.
	 */
	private String parentResourceId; // resource id of parent
	private String resourceId; // resource id of current
	/**
	 * Only decorateFile sets this; if the fetch fails it stays false, and each later getter tries
	 * again.
	 */
	private boolean initialized = false;
	private SkyDriveHelper helper;

	/**
	 * Null until doListFiles runs; getFile, checkExist and getChildrenSize read this cached
	 * listing.
	 */
	private List<IFileWrapper> children;

	private String skyDrivePath; // skyDrivePath is the displayed full path

	/**
	 * Shared monitor that fastCopyFile and saveFile wait on and that their callbacks notify.
	 */
	private Object lock = new Object();

	/**
	 * Leaves resourceId null for an item that is not on the server yet; createNewFile, mkdir or a
	 * finished upload assigns it later.
	 */
	private SkyDriveWrapper(SkyDriveHelper helper, String skyDrivePath) {
		this.helper = helper;
		this.skyDrivePath = skyDrivePath;
	}

	public SkyDriveWrapper(SkyDriveHelper helper, String resourceId,
			String skyDrivePath) {
		this.helper = helper;
		// A null id stands for the account root "me/skydrive", which is always a folder.
		if (resourceId == null) {
			this.resourceId = "me/skydrive";
			this.isDirectory = true;
		} else {
			this.resourceId = resourceId;
			// The folder flag comes from the id alone: an id starting with "folder." is a folder,
			// and any other id counts as a file until metadata says otherwise.
			isDirectory = resourceId.startsWith("folder.")
					|| "me/skydrive".equals(resourceId);
		}
		this.skyDrivePath = skyDrivePath;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// Content is written through saveFile, which uploads a whole stream.
		throw new IOException(
				"OutputStream is not supported by SkyDrive API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return openInputStream(0);
	}

	@Override
	public InputStream openInputStream(long offset) throws IOException {
		LiveConnectClient client = helper.getClient();
		if (client == null || resourceId == null) {
			throw new IOException(client == null ? "LiveConnectClient can not be initialized."
					: "Resource id is null.");
		}

		// The access token goes in the query string, so NetworkHelper needs no authorization
		// header, only the optional Range header.
		String link = MessageFormat.format(
				"https://apis.live.net/v5.0/{0}/content?access_token={1}",
				resourceId, client.getSession().getAccessToken());
		Map<String, String> headers = null;
		// Offset 0 sends no Range header. Otherwise length() is used, which may fetch metadata
		// first; for example, offset 100 and length 500 give "bytes=100-500".
		if (offset > 0) {
			headers = new HashMap<>();
			headers.put("Range", "bytes=" + offset + "-" + length());
		}

		return NetworkHelper.openURLConnection(link, headers);
	}

	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {
		LiveConnectClient client = helper.getClient();
		if (client == null || resourceId == null) {
			throw new IOException(client == null ? "LiveConnectClient can not be initialized."
					: "Resource id is null.");
		}

		try {
			LiveDownloadOperation operation = client.download(resourceId
					+ "/picture?type=album");
			// A null stream becomes an IOException, so callers get either a stream or an
			// exception.
			InputStream is = operation.getStream();
			if (is == null) {
				throw new IOException("Error when open skydrive file: "
						+ skyDrivePath);
			} else {
				return is;
			}
		} catch (LiveOperationException e) {
			throw new IOException("Error when open skydrive file: "
					+ skyDrivePath + "," + e.getMessage());
		}
	}

	@Override
	public boolean createNewFile() {
		LiveConnectClient client = helper.getClient();
		if (client == null || parentResourceId == null) {
			return false;
		}
		try {

			// Uploading a zero-byte stream under the parent creates the empty file; this needs a
			// parent id, as set by getFile.
			LiveOperation operation = client.upload(parentResourceId,
					getName(), new ByteArrayInputStream(new byte[] {}));
			boolean result = !hasError(operation.getResult(), true);
			if (result) {
				// Only the id is taken from the response, so later calls address the new server
				// item.
				resourceId = operation.getResult().optString("id");
			}
			return result;
		} catch (LiveOperationException e) {
			Log.e("com.draravel.fm", "Error when delete skydrive file: "
					+ skyDrivePath, e);
			return false;
		}
	}

	@Override
	public boolean delete() {
		LiveConnectClient client = helper.getClient();
		if (client == null || resourceId == null) {
			return false;
		}
		try {
			// The same call removes files and folders, which is why deleteDir just delegates here.
			LiveOperation op = client.delete(resourceId);
			JSONObject result = op.getResult();
			return !hasError(result, true);
		} catch (LiveOperationException e) {
			Log.e("com.draravel.fm", "Error when delete skydrive file: "
					+ skyDrivePath, e);
			return false;
		}
	}

	@Override
	public boolean deleteDir() {
		return delete();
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
	public boolean exists() {
		// The root is reported as existing without a network call.
		if ("me/skydrive".equals(resourceId)) {
			return true;
		} else {
			LiveConnectClient client = helper.getClient();
			if (client == null || resourceId == null) {
				return false;
			}
			try {
				LiveOperation op = client.get(resourceId);
				JSONObject result = op.getResult();
				if (hasError(result, false)) {
					return false;
				} else {
					String name = result.optString("name");
					// The id must resolve, and the server name must also end the displayed path:
					// "/Docs/a.txt" with name "a.txt" is true, but an item renamed on the server
					// gives false.
					if (name != null && skyDrivePath.endsWith(name)) {
						return true;
					}
				}
				return false;
			} catch (LiveOperationException e) {
				return false;
			}
		}
	}

	@Override
	public String getName() {
		// The name is cached. Without server data it is the last path segment, so "/Docs/a.txt"
		// gives "a.txt", and a path with no slash is used whole.
		if (name == null) {
			int index = skyDrivePath.lastIndexOf('/');
			if (index >= 0) {
				name = skyDrivePath.substring(index + 1);
			} else {
				name = skyDrivePath;
			}
		}
		return name;
	}

	@Override
	public boolean isDirectory() {
		if (!initialized) {
			initialize();
		}
		return isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (!initialized) {
			initialize();
		}
		return lastModified;
	}

	@Override
	public long length() {
		if (!initialized) {
			initialize();
		}
		// Folders report 0 here, and their server size is read through getFolderLength.
		return isDirectory() ? 0 : length;
	}

	@Override
	public long getFolderLength() {
		if (!initialized) {
			initialize();
		}
		return length;
	}

	@Override
	public String getPath() {
		// The path string packs the account, id and displayed path so that FileHelper.toFile can
		// rebuild a wrapper from it.
		return toPath(helper.getSkyDriveInfo().accountId, skyDrivePath,
				resourceId);
	}

	private static String toPath(String accoutId, String skyDrivePath,
			String resourceId) {
		StringBuilder path = new StringBuilder();
		path.append("skydrive://");
		path.append(accoutId);

		// Without an id, the ':' part is left out and only the account and path remain.
		if (resourceId != null) {
			path.append("%3A");
			path.append(resourceId);
		}

		path.append("%40");
		path.append(skyDrivePath);
		return path.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		// hasParent may trigger the metadata fetch that fills parentResourceId.
		if (hasParent()) {
			String parentId = parentResourceId;
			int index = skyDrivePath.lastIndexOf('/');
			// The parent path is everything before the last slash, so "/Docs/a.txt" becomes
			// "/Docs".
			String path = skyDrivePath.substring(0, index);

			return FileHelper.toFile(helper.getContext(),
					toPath(helper.getSkyDriveInfo().accountId, path, parentId));
		}
		return null;
	}

	@Override
	public boolean hasParent() {
		// The root never has a parent, so no fetch is made.
		if ("me/skydrive".equals(resourceId)) {
			return false;
		}

		if (!initialized) {
			initialize();
		}

		return parentResourceId != null;
	}

	@Override
	public boolean mkdir() {
		// The body {"name": ...} is posted to the parent id, which creates a folder there.
		Map<String, String> folder = new HashMap<String, String>();
		folder.put("name", getName());

		LiveConnectClient client = helper.getClient();
		if (client == null || parentResourceId == null) {
			return false;
		}
		try {
			LiveOperation operation = client.post(parentResourceId,
					new JSONObject(folder));

			boolean result = !hasError(operation.getResult(), true);
			if (result) {
				// The response describes the new folder, so this wrapper gets its id, times and
				// initialized flag from it.
				decorateFile(this, operation.getResult());
			}
			return result;
		} catch (LiveOperationException e) {
			Log.e("com.draravel.fm", "Error when creating skydrive folder: "
					+ skyDrivePath, e);
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		// Creates only this one folder under an already known parent.
		return mkdir();
	}

	/**
	 * On failure or with no client, the fields keep their defaults and initialized stays false.
	 */
	private void initialize() {
		LiveConnectClient client = helper.getClient();
		if (client != null && resourceId != null) {
			try {
				LiveOperation operation = client.get(resourceId);
				decorateFile(this, operation.getResult());
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm",
						"Error when query file info: " + skyDrivePath, e);
			}
		}
	}

	private boolean hasError(JSONObject object, boolean printError) {
		// Failure is detected by an "error" key in the response; exists passes false so a missing
		// item is not logged.
		boolean hasError = object.has("error");
		if (hasError && printError) {
			JSONObject error = object.optJSONObject("error");
			String message = error.optString("message");
			String code = error.optString("code");
			Log.e("com.draravel.fm", "Error when parse response from skydrive, "
					+ code + ": " + message);
		}
		return hasError;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		LiveConnectClient client = helper.getClient();
		// The cache is replaced on every call; on failure an empty list is stored and returned.
		children = new ArrayList<>();
		if (client != null && resourceId != null) {
			try {
				LiveOperation operation = client.get(resourceId + "/files");
				JSONObject result = operation.getResult();
				if (!hasError(result, true)) {
					JSONArray array = result.optJSONArray("data");
					for (int i = 0; i < array.length(); ++i) {
						JSONObject data = array.optJSONObject(i);
						String id = data.optString("id");
						String name = data.optString("name");
						// This avoids a double slash: "/" plus "a" gives "/a", and "/Docs" plus
						// "a" gives "/Docs/a".
						String separator = skyDrivePath.endsWith("/") ? ""
								: "/";
						SkyDriveWrapper file = new SkyDriveWrapper(helper, id,
								skyDrivePath + separator + name);
						// Each listing entry already holds full metadata, so each child is
						// initialized without its own GET.
						decorateFile(file, data);
						children.add(file);
					}
				}
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm",
						"Error when retreive files from skydrive: ", e);
			}
		}
		return children.toArray(new IFileWrapper[children.size()]);
	}

	private static void decorateFile(SkyDriveWrapper wrapper, JSONObject data) {
		if (data != null) {
			// Server values replace any name or id derived locally.
			wrapper.name = data.optString("name");
			wrapper.resourceId = data.optString("id");
			wrapper.isDirectory = wrapper.resourceId.startsWith("folder.")
					|| "me/skydrive".equals(wrapper.resourceId);

			String timeStr = data.optString("updated_time");
			try {
				wrapper.lastModified = ISO8601_FMT.parse(timeStr).getTime();
			} catch (ParseException e) {
				Log.e("com.draravel.fm", "Error when convert time " + timeStr
						+ " using ISO8601 format.");
				wrapper.lastModified = 0;
			}

			// A missing size reads as 0.
			wrapper.length = data.optLong("size");

			// A JSON null parent (the root) becomes a Java null, and any other value is kept as
			// its string form.
			Object parentResourceId = data.opt("parent_id");
			wrapper.parentResourceId = parentResourceId == JSONObject.NULL ? null
					: parentResourceId.toString();
			wrapper.initialized = true;
		}
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper src) {
		// A server-side copy works only between SkyDrive items, and it places the source into this
		// wrapper's parent folder.
		if (src instanceof SkyDriveWrapper) {
			LiveConnectClient client = helper.getClient();
			SkyDriveWrapper source = (SkyDriveWrapper) src;

			if (client == null || source.resourceId == null
					|| parentResourceId == null) {
				return false;
			}

			// status 1 means succeeded, 2 means failed
			Status status = new Status();

			// The callbacks run outside the caller's thread; each one sets the status before
			// notifying, so the wait loop below sees the result.
			client.copyAsync(source.resourceId, parentResourceId,
					new LiveOperationListener() {

						@Override
						public void onError(LiveOperationException exception,
								LiveOperation operation) {
							status.status = 2;

							// socket time out indicates that it takes too much
							// time to get response for a big file
							if (exception.getCause() instanceof SocketTimeoutException
									|| exception.getCause() instanceof SSLException) {
								Log.e("com.draravel.fm",
										"Error when copy file through skydrive API, file is too big to get response in short time. "
												+ exception.getCause()
														.getMessage());
							} else {
								Log.e("com.draravel.fm",
										"Error when copy file through skydrive API: ",
										exception);
							}

							// The operation is cancelled when present, and the waiter is woken
							// afterwards.
							if (operation != null) {
								operation.cancel();
							}
							synchronized (lock) {
								lock.notifyAll();
							}
						}

						@Override
						public void onComplete(LiveOperation operation) {
							// A completed call whose result carries an "error" key still counts as
							// failure.
							status.status = hasError(operation.getResult(), true) ? 2
									: 1;

							synchronized (lock) {
								lock.notifyAll();
							}
						}
					});

			// Blocks until onError or onComplete has set the status, even one that came before this
			// wait; an interrupt returns early with status still 0, which counts as failure.
			synchronized (lock) {
				try {
					while (status.status == 0) {
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}

			// Only 1 means success; both 2 and an interrupted 0 return false.
			return status.status == 1;

		} else {
			return false;
		}
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		LiveConnectClient client = helper.getClient();
		if (client == null || resourceId == null
				|| !(dest instanceof SkyDriveWrapper)) {
			return false;
		}

		final SkyDriveWrapper file = (SkyDriveWrapper) dest;
		// The same name means a move into the destination's parent folder; a different name means
		// a rename in place via PUT, and the destination's parent is then ignored.
		if (getName().equals(file.getName())) {
			if (file.parentResourceId == null) {
				return false;
			} else {
				try {
					LiveOperation operation = client.move(resourceId,
							file.parentResourceId);
					JSONObject result = operation.getResult();
					return !hasError(result, true);
				} catch (LiveOperationException e) {
					Log.e("com.draravel.fm",
							"Error when moving file: " + skyDrivePath, e);
					return false;
				}
			}
		} else {
			String name = file.getName();
			JSONObject object = new JSONObject();
			try {
				object.put("name", name);
			} catch (JSONException e) {
				return false;
			}

			try {
				LiveOperation operation = client.put(resourceId, object);
				JSONObject result = operation.getResult();
				return !hasError(result, true);
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm",
						"Error when renaming file: " + skyDrivePath, e);
				return false;
			}
		}
	}

	@Override
	public void saveFile(InputStream in, long size, final int interval,
			final ProgressListener listener) throws IOException {
		LiveConnectClient client = helper.getClient();
		// A parent id is required, as on wrappers from getFile or ones whose metadata has loaded.
		if (client == null || parentResourceId == null) {
			throw new IOException(client == null ? "LiveConnectClient can not be initialized."
					: "Parent resource id is null.");
		}

		// status 1 means uploaded, 2 means failed or aborted
		final Status status = new Status();

		// images are uploaded with ?downsize_photo_uploads=false, other files
		// without it
		try {
			// The parent id is the upload target; for image MIME types,
			// downsize_photo_uploads=false keeps images from being downsized.
			String url = parentResourceId;
			String ext = PropertiesHelper.getFileExtension(this);
			String mime = PropertiesHelper.getMimeTypeFromExtension(ext);
			if (mime != null && mime.startsWith("image/")) {
				url += "?downsize_photo_uploads=false";
			}

			final LiveOperation operation = client.uploadAsync(url, getName(),
					in, size, OverwriteOption.Overwrite,
					new LiveUploadOperationListener() {

						// Holds the bytes reported so far, so the listener receives deltas: total
						// 1000 with 700 and then 400 remaining gives 300 and then 300.
						private int lastMark = 0;

						@Override
						public void onUploadCompleted(LiveOperation operation) {
							JSONObject result = operation.getResult();
							boolean failed = hasError(result, true);
							if (!failed) {
								// A successful upload leaves this wrapper pointing at the new
								// server item.
								resourceId = result.optString("id");
							}
							status.status = failed ? 2 : 1;
							synchronized (lock) {
								lock.notifyAll();
							}
						}

						@Override
						public void onUploadFailed(
								LiveOperationException exception,
								LiveOperation operation) {
							Log.e("com.draravel.fm",
									"Error when upload file to skydrive: ",
									exception);
							status.status = 2;

							synchronized (lock) {
								lock.notifyAll();
							}
						}

						@Override
						public void onUploadProgress(int totalBytes,
								int bytesRemaining, LiveOperation operation) {
							if (listener != null) {
								int current = totalBytes - bytesRemaining;
								int delta = current - lastMark;
								lastMark = current;

								listener.onProgress(delta);
							}
						}
					}, null);

			if (listener != null) {
				// The abort hook can end the wait only when a listener is given.
				listener.setOnAbortListener(new ProgressListener.OnAbortListener() {

					@Override
					public void onAbort() {
						// Cancelling alone would leave the caller waiting on the lock, so the
						// wait is ended as well.
						operation.cancel();
						status.status = 2;

						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
			}

			// The loop waits until a callback or an abort sets the status; an interrupt leaves it
			// at 0, and that is raised as an IOException below.
			synchronized (lock) {
				try {
					while (status.status == 0) {
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} catch (OutOfMemoryError error) {
			// Waiters are woken before the error is turned into an IOException.
			synchronized (lock) {
				lock.notifyAll();
			}

			System.gc();
			throw new IOException(
					"File "
							+ getName()
							+ " has not been uploaded to skydrive. File size is too big that cause out of memory error.");
		}

		// Both callbacks and abort set the status, so a status other than 1 here is how a
		// failed, cancelled or errored upload shows up, an overwrite's included.
		if (status.status != 1) {
			throw new IOException("File " + getName()
					+ " has not been uploaded to skydrive. The upload failed or was aborted.");
		}
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		// A child from the last listing is reused because it already carries full metadata.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (name.equals(file.getName())) {
					return file;
				}
			}
		}

		// Otherwise a placeholder is built with the joined path, this folder's id as parent, and a
		// null id: "/Docs" plus "a.txt" gives "/Docs/a.txt".
		StringBuilder path = new StringBuilder();
		path.append(skyDrivePath);
		if (skyDrivePath != null && !skyDrivePath.endsWith("/")) {
			path.append("/");
		}
		path.append(name);
		SkyDriveWrapper file = new SkyDriveWrapper(helper, path.toString());
		file.parentResourceId = resourceId;
		file.name = name;
		return file;
	}

	@Override
	public boolean checkExist(Context context, String name) {
		// Only the cached listing is checked, with no network call, so before any listing the
		// answer is false.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (name.equals(file.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getChildrenSize() {
		// Before the first listing, the superclass count is used.
		return children == null ? super.getChildrenSize() : children.size();
	}
}
