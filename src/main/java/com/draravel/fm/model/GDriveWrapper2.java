/*
 * Presents one Google Drive v2 file or folder as an IFileWrapper, calling the REST endpoints
 * through GDriveHelper. Type, size, modified time, title and download URL are fetched lazily by
 * initialize() the first time a getter needs them, or are filled in all at once when a parent's
 * doListFiles builds its children. A static map from drive path plus refresh token to resource id,
 * filled by doListFiles, lets hasParent and getParentFile find a parent id for wrappers built from
 * a path alone. Entries that getFile makes for unlisted names have no id until mkdir or saveFile
 * creates them, and both need the parent id first.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class GDriveWrapper2 extends NetworkFileWrapper implements InputStreamSkipper {

	/**
	 * Set only by doListFiles, for a Google Docs type whose chosen export link ends with the
	 * mapped extension; null otherwise.
	 */
	private String exportExtension;
	/**
	 * Boxed so that null means "not fetched yet"; isDirectory, lastModified and length call
	 * initialize() while their field is still null.
	 */
	private Boolean isDirectory;
	private String downloadLink;
	private Long lastModified;
	/**
	 * 0 for folders and -1 when the metadata has no fileSize.
	 */
	private Long length;
	private String name;
	/**
	 * "root" for the drive root, and null for placeholder entries that do not exist on the Drive
	 * yet.
	 */
	private String resourceId;
	private GDriveHelper helper;
	private String drivePath;
	/**
	 * Cache of the last doListFiles result; null before any listing, and checkExist, getFile and
	 * getChildrenSize read only this cache.
	 */
	private List<IFileWrapper> children;
	private String parentResourceId;
	/**
	 * Number of parents reported by the listing; it stays 0 for wrappers that were not built by
	 * doListFiles.
	 */
	private int parentCount;

	/**
	 * Shared by every instance and account, keyed as path + "_" + refresh token, for example
	 * "/docs_T" for folder /docs of the account with token T.
	 */
	private static Map<String, String> resourceIdsMapping = new HashMap<String, String>();

	private static final String ROOT = "root";

	/**
	 * An empty or null path becomes "/" and an empty or null id becomes "root", so (helper, null,
	 * null) describes the drive root.
	 */
	public GDriveWrapper2(GDriveHelper helper, String resourceId, String drivePath) {
		this.helper = helper;

		this.drivePath = (drivePath == null || drivePath.length() == 0) ? "/" : drivePath;
		this.resourceId = (resourceId == null || resourceId.length() == 0) ? ROOT : resourceId;
	}

	/**
	 * Used for entries that may not exist yet. resourceId stays null until saveFile or mkdir creates
	 * the entry, which makes the first saveFile create rather than update.
	 */
	private GDriveWrapper2(GDriveHelper helper) {
		this.helper = helper;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by Google Drive API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return openInputStream(0L);
	}

	public final String getExportExtension() {
		return exportExtension;
	}

	@Override
	public InputStream openInputStream(long skip) throws IOException {
		// Wrappers built from an id alone have no download URL yet, so one metadata request
		// fetches it; Google Docs types carry no downloadUrl and fail below unless a listing set
		// an export link.
		if (downloadLink == null && resourceId != null) {
			String metaUri = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}", resourceId);
			JsonObject metaJson = helper.execMethodAsJson2(metaUri, new NetworkHelper.GetMethod(), null, null);
			if (metaJson != null && metaJson.get("downloadUrl") != null) {
				downloadLink = metaJson.get("downloadUrl").getAsString();
			}
		}

		if (downloadLink == null) {
			throw new IOException("Error when retrieve stream from Google Drive file, download link is null.");
		}

		Map<String, String> headers = null;
		// Resumes from an offset: skip 100 with length 1000 sends "bytes=100-1000", and an unknown
		// length (-1) leaves the range open, "bytes=100-". length() may cost one metadata request.
		if (skip > 0) {
			headers = new HashMap<String, String>();
			headers.put("Range", "bytes=" + skip + "-" + (length() < 0 ? "" : length()));
		}

		return helper.openURLConnection(downloadLink, headers);
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	// escapes text placed inside a JSON string
	private static String escapeJson(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Makes one GET request for this id's metadata and fills the type, size, time, title and link
	 * fields from it. It returns false and changes nothing when the id is null or no JSON comes
	 * back. Folders are recognised by the folder MIME type and get length 0.
	 */
	private boolean initialize() {
		boolean success = false;
		String uri = null;
		JsonObject json = null;

		if (resourceId != null) {
			uri = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}", resourceId);
			json = helper.execMethodAsJson2(uri, new NetworkHelper.GetMethod(), null, null);

			if (json != null) {
				isDirectory = "application/vnd.google-apps.folder".equals(json.get("mimeType").getAsString());
				if (!isDirectory) {
					length = json.get("fileSize") == null ? -1 : json.get("fileSize").getAsLong();
				} else {
					length = 0L;
				}

				lastModified = NetworkHelper.parseRfc3339Timestamp(json.get("modifiedDate").getAsString());
				name = json.get("title").getAsString();

				downloadLink = json.get("downloadUrl") == null ? null : json.get("downloadUrl").getAsString();

				success = true;
			}
		}

		return success;
	}

	@Override
	public boolean checkExist(Context context, String name) {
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
		// Before any listing it falls back to the base class count.
		return children == null ? super.getChildrenSize() : children.size();
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		if (children != null) {
			for (IFileWrapper file : children) {
				if (name.equals(file.getName())) {
					return file;
				}
			}
		}

		GDriveWrapper2 file = new GDriveWrapper2(helper);
		file.parentResourceId = this.resourceId;
		file.name = name;

		StringBuilder builder = new StringBuilder();
		builder.append(drivePath);

		if (drivePath != null && !drivePath.endsWith("/")) {
			builder.append("/");
		}
		builder.append(name);

		file.drivePath = builder.toString();

		return file;
	}

	@Override
	public boolean delete() {
		boolean success = false;

		if (resourceId != null) {
			if (parentCount <= 1) {
				String uri = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}", resourceId);
				int status = helper.execMethodAsStatus2(uri, new NetworkHelper.DeleteMethod(), null, null);
				success = NetworkHelper.isSuccessCode(status);
			} else if (parentResourceId != null) {
				String uri = MessageFormat
						.format("https://www.googleapis.com/drive/v2/files/{0}/children/{1}", parentResourceId,
								resourceId);
				int status = helper.execMethodAsStatus2(uri, new NetworkHelper.DeleteMethod(), null, null);
				success = NetworkHelper.isSuccessCode(status);
			}
		}

		return success;
	}

	@Override
	public boolean exists() {
		if (ROOT.equals(resourceId)) {
			return true;
		}

		if (initialize() && drivePath != null && name != null) {
			return drivePath.endsWith(name);
		}

		return false;
	}

	@Override
	public String getName() {
		if (name == null) {
			int index = drivePath.lastIndexOf('/');
			if (index >= 0) {
				name = drivePath.substring(index + 1);
			} else {
				name = drivePath;
			}
		}
		return name;
	}

	@Override
	public boolean isDirectory() {
		// The path "/" counts as a folder without a request; a failed fetch leaves the field null,
		// and the method then returns false.
		if ("/".equals(drivePath)) {
			isDirectory = true;
		}

		if (isDirectory == null) {
			initialize();
		}

		return isDirectory == null ? false : isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (lastModified == null) {
			initialize();
		}

		// The result is 0 when the fetch fails; length() can also return -1 when the Drive reports
		// no size.
		return lastModified == null ? 0 : lastModified;
	}

	@Override
	public long length() {
		if (length == null) {
			initialize();
		}
		return length == null ? 0 : length;
	}

	@Override
	public boolean mkdir() {
		boolean success = false;
		if (parentResourceId != null) {
			try {
				String uri = "https://www.googleapis.com/drive/v2/files";
				// In MessageFormat, a brace wrapped in single quotes is literal, while {0} and {1}
				// take the escaped name and the parent id.
				String json = "'{'\"title\":\"{0}\",\"mimeType\":\"application/vnd.google-apps.folder\",\"parents\":['{'\"id\":\"{1}\"'}']'}'";
				json = MessageFormat.format(json, escapeJson(getName()), parentResourceId);
				StringEntity requestContent = new StringEntity(json, Constants.ENCODING);
				requestContent.setContentType("application/json");

				JsonObject responseJson = helper.execMethodAsJson2(uri, new NetworkHelper.PostMethod(requestContent), null, null);

				if (responseJson != null) {
					isDirectory = true;
					resourceId = responseJson.get("id").getAsString();

					success = true;
				}

			} catch (Exception e) {
			}
		}
		return success;
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	@Override
	public String getPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("gdrive2://").append(helper.getGDriveInfo().refreshToken);
		if (resourceId != null) {
			builder.append("%3A").append(resourceId);
		}
		builder.append("%40").append(drivePath);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		GDriveWrapper2 parentFile = null;

		if (hasParent()) {
			if (parentResourceId != null) {
				int index = drivePath.lastIndexOf('/');

				String parentPath = drivePath.substring(0, index);
				if (parentPath.length() == 0) {
					parentPath = "/";
				}

				parentFile = new GDriveWrapper2(helper, parentResourceId, parentPath);
			}
		}

		return parentFile;
	}

	@Override
	public boolean hasParent() {
		if (ROOT.equals(resourceId)) {
			return false;
		}

		if (parentResourceId == null) {
			int index = drivePath.lastIndexOf('/');
			String parentPath = drivePath.substring(0, index);
			if (parentPath.length() == 0) {
				parentPath = "/";
			}

			parentResourceId = resourceIdsMapping.get(parentPath + "_" + helper.getGDriveInfo().refreshToken);
		}

		return parentResourceId != null;
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		boolean success = false;

		if (dest instanceof GDriveWrapper2) {
			GDriveWrapper2 destGd = (GDriveWrapper2) dest;

			if (helper.getGDriveInfo().refreshToken.equals(destGd.helper.getGDriveInfo().refreshToken)) {
				try {
					String currName = getName();
					String newName = destGd.getName();

					if (currName.equals(newName)) {
						// move it
						if (resourceId != null && parentResourceId != null && destGd.parentResourceId != null) {
							String uri = MessageFormat
									.format("https://www.googleapis.com/drive/v2/files/{0}/parents", resourceId);
							String json = "'{'\"id\":\"{0}\"'}'";
							json = MessageFormat.format(json, destGd.parentResourceId);
							StringEntity requestContent = new StringEntity(json, Constants.ENCODING);
							requestContent.setContentType("application/json");

							int status = helper.execMethodAsStatus2(uri, new NetworkHelper.PostMethod(requestContent), null, null);

							if (NetworkHelper.isSuccessCode(status)) {
								uri = MessageFormat.format(
										"https://www.googleapis.com/drive/v2/files/{0}/parents/{1}", resourceId,
										parentResourceId);
								status = helper.execMethodAsStatus2(uri, new NetworkHelper.DeleteMethod(), null, null);
								success = NetworkHelper.isSuccessCode(status);
							}

						}
					} else {
						// rename it
						if (resourceId != null) {
							String uri = MessageFormat
									.format("https://www.googleapis.com/drive/v2/files/{0}", resourceId);

							String json = "'{'\"title\":\"{0}\"'}'";
							json = MessageFormat.format(json, escapeJson(destGd.getName()));
							StringEntity requestContent = new StringEntity(json, Constants.ENCODING);
							requestContent.setContentType("application/json");

							int status = helper.execMethodAsStatus2(uri, new NetworkHelper.PatchMethod(requestContent), null, null);
							success = NetworkHelper.isSuccessCode(status);
						}
					}

				} catch (Exception e) {
					Log.e("com.draravel.fm", "Error when rename file: " + getName(), e);
				}
			}
		}

		return success;
	}

	@Override
	public void saveFile(InputStream source, long length, int refreshInterval, ProgressListener listener) throws IOException {
		if (parentResourceId == null) {
			throw new IOException("Parent id is empty when upload file to Google Drive.");
		}

		int status = 0;

		if (resourceId == null) {
			String uri = "https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart";

			MultipartEntity reqEntity = new MultipartEntity();
			String metaData = "'{'\"title\":\"{0}\",\"parents\":['{'\"id\": \"{1}\"'}']'}'";
			metaData = MessageFormat.format(metaData, escapeJson(getName()), parentResourceId);
			StringBody metaDataBody = new StringBody(metaData, "application/json", Charset.forName(Constants.ENCODING));
			reqEntity.addPart("Metadata", metaDataBody);
			// The local InputStreamBody subclass reports progress to the listener and stops when
			// the listener aborts.
			org.apache.http.entity.mime.content.InputStreamBody mediaData = new InputStreamBody(source, getName(),
					listener);
			reqEntity.addPart("Media", mediaData);
			JsonObject json = helper.execMethodAsJson2(uri, new NetworkHelper.PostMethod(reqEntity), null, null);
			// The new file's id is kept, so a later save updates that file instead of making another.
			if (json != null) {
				resourceId = json.get("id").getAsString();
			}
			// The JSON call returns no status code, so a response maps to OK and no response maps
			// to ERROR for the check below.
			status = json != null ? NetworkHelper.STATUS_CODE_OK : NetworkHelper.STATUS_CODE_ERROR;

		} else {
			String uri = MessageFormat.format("https://www.googleapis.com/upload/drive/v2/files/{0}", resourceId);
			InputStreamEntity entity = new InputStreamEntity(source, length, listener);

			status = helper.execMethodAsStatus2(uri, new NetworkHelper.PutMethod(entity), null, null);
		}

		if (!NetworkHelper.isSuccessCode(status)) {
			throw new IOException("Error when uploading file to Google Drive with status code: " + status);
		}
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper file) throws IOException {
		boolean success = false;

		if (file instanceof GDriveWrapper2) {
			GDriveWrapper2 gdFile = (GDriveWrapper2) file;

			if (helper.getGDriveInfo().refreshToken.equals(gdFile.helper.getGDriveInfo().refreshToken)) {
				if (gdFile.resourceId != null && parentResourceId != null) {
					String uri = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/copy",
							gdFile.resourceId);

					String json = "'{'\"title\":\"{0}\",\"parents\":['{'\"id\":\"{1}\"'}']'}'";
					json = MessageFormat.format(json, escapeJson(getName()), parentResourceId);

					StringEntity requestContent = new StringEntity(json, Constants.ENCODING);
					requestContent.setContentType("application/json");

					int status = helper.execMethodAsStatus2(uri, new NetworkHelper.PostMethod(requestContent), null, null);
					success = NetworkHelper.isSuccessCode(status);
				}
			}
		}

		return success;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// add the parent-child relation
		resourceIdsMapping.put(drivePath + "_" + helper.getGDriveInfo().refreshToken, resourceId);

		// In MessageFormat, '' produces one quote, so id X gives 'X' in parents and trashed =
		// false.
		String query = MessageFormat.format("''{0}'' in parents and trashed = false", resourceId);
		query = Uri.encode(query);

		String uri = MessageFormat.format("https://www.googleapis.com/drive/v2/files?maxResults=1000&q={0}", query);
		JsonObject json = helper.execMethodAsJson2(uri, new NetworkHelper.GetMethod(), null, null);
		children = new ArrayList<IFileWrapper>();

		if (json != null) {
			JsonArray items = json.get("items").getAsJsonArray();
			for (JsonElement element : items) {
				JsonObject fileJson = element.getAsJsonObject();

				String resourceId = fileJson.get("id").getAsString();
				String name = fileJson.get("title").getAsString();
				// Avoids a double slash when listing the root "/".
				String seperator = drivePath.endsWith("/") ? "" : "/";
				String filePath = drivePath + seperator + name;

				// Each child gets its full metadata here, so its getters need no initialize()
				// request.
				GDriveWrapper2 file = new GDriveWrapper2(helper, resourceId, filePath);
				file.parentResourceId = this.resourceId;
				file.name = name;

				String type = fileJson.get("mimeType").getAsString();
				file.isDirectory = "application/vnd.google-apps.folder".equals(type);
				if (file.isDirectory) {
					file.length = 0L;
				} else {
					file.length = fileJson.get("fileSize") == null ? -1 : fileJson.get("fileSize").getAsLong();
				}
				file.lastModified = NetworkHelper.parseRfc3339Timestamp(fileJson.get("modifiedDate").getAsString());
				file.parentCount = fileJson.get("parents").getAsJsonArray().size();

				if (!file.isDirectory) {
					file.downloadLink = fileJson.get("downloadUrl") == null ? null : fileJson.get("downloadUrl")
							.getAsString();
					// Google Docs types have no downloadUrl, so an export link is chosen instead:
					// the first link ending with the mapped extension (a spreadsheet picks one
					// ending in "xlsx"). For unmapped types the first entry is taken with no
					// extension. If no link matches, downloadLink stays null.
					if (file.downloadLink == null) {
						JsonElement exportLinksElement = fileJson.get("exportLinks");
						if (exportLinksElement != null) {
							JsonObject exportLinks = exportLinksElement.getAsJsonObject();
							String ext = GetExtensionFromMIME(type);
							for (Map.Entry<String, JsonElement> entry : exportLinks.entrySet()) {
								String link = entry.getValue().getAsString();
								if (ext == null) {
									file.downloadLink = link;
									file.exportExtension = null;
									break;
								} else {
									if (link.endsWith(ext)) {
										file.downloadLink = link;
										file.exportExtension = ext;
										break;
									}
								}
							}
						}
					}
				}

				children.add(file);
			}
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	/**
	 * Maps document and kix to docx, presentation to pptx, spreadsheet to xlsx and drawing to png;
	 * any other type gives null.
	 */
	private String GetExtensionFromMIME(String mime) {
		// Extension of the export format used for Google Docs types
		String ext = null;
		if ("application/vnd.google-apps.document".equals(mime) || "application/vnd.google-apps.kix".equals(mime)) {
			ext = "docx";
		} else {
			if ("application/vnd.google-apps.presentation".equals(mime)) {
				ext = "pptx";
			} else {
				if ("application/vnd.google-apps.spreadsheet".equals(mime)) {
					ext = "xlsx";
				} else {
					if ("application/vnd.google-apps.drawing".equals(mime)) {
						ext = "png";
					}
				}
			}
		}
		return ext;
	}
}
