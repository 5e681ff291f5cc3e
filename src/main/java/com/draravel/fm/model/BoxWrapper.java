/*
 * Presents a single Box item, a file or a folder, as this app's file wrapper, and turns each
 * asynchronous Box SDK call into a blocking method. Each remote call creates its own Status. The
 * call's listener writes results into this object's fields, sets that status and notifies the
 * shared lock, while the calling thread waits on the lock until the status is no longer 0. Item
 * metadata is cached in boxEntry, loaded by getBoxEntry, and replaced by the create and upload
 * calls. boxId, isDirectory and parentId decide which Box call runs, and whether an item is
 * created under a parent folder or addressed by its own id.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CopyListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.GetFileInfoListener;
import com.box.androidlib.ResponseListeners.MoveListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.Utils.Cancelable;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.Status;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class BoxWrapper extends NetworkFileWrapper implements IFolderDeletion, IFolderLength {

	/**
	 * Same marker as the literal "*" that toPath writes before a folder id and that the public
	 * constructor strips from a secret.
	 */
	private static final String DIR_PREFIX = "*";
	/**
	 * -1 means no Box item is known yet, so getBoxEntry returns null without a request and
	 * exists() is false. 0 is the root folder, and toPath leaves the id out for it.
	 */
	private long boxId = -1L;

	/**
	 * Folder id to create this item under. When it is 0 or more, createNewFile, mkdir and
	 * fastCopyFile target it and saveFile uploads rather than overwrites. The public constructor
	 * sets -1.
	 */
	private long parentId;
	private String path;
	private boolean isDirectory;
	/**
	 * Stays null until a folder listing loads; it then holds files plus folders and takes
	 * precedence in getChildrenSize.
	 */
	private Integer childrenSize;

	private String authToken;
	/**
	 * Cached metadata, written by listener callbacks on another thread. Failed loads, failed
	 * creates and failed uploads reset it to null.
	 */
	private BoxEntry boxEntry;

	/**
	 * Monitor shared by every blocking call on this wrapper: listeners notify on it and callers
	 * wait on it.
	 */
	private Object lock;

	/**
	 * Used by getFile for a name that is not in the parent's listing. It has a path and a parent
	 * id but no boxId until createNewFile, mkdir or saveFile stores the new item's id.
	 */
	private BoxWrapper(String authToken, long parentId, String path) {
		this.boxId = -1L;
		this.isDirectory = false;
		this.childrenSize = null;
		this.lock = new Object();
		this.parentId = -1;
		this.authToken = authToken;
		this.parentId = parentId;
		this.path = path;
	}

	/**
	 * Child built from a listing entry, so its id and kind need no request. The path joins parent
	 * and name: parent "/docs" with "a.txt" gives "/docs/a.txt", and parent "/" gives "/a.txt"
	 * with no doubled slash.
	 */
	private BoxWrapper(String authToken, BoxEntry boxEntry, long parentId,
			String parentPath) {
		this.boxId = -1L;
		this.isDirectory = false;
		this.childrenSize = null;
		this.lock = new Object();
		this.parentId = -1;
		this.authToken = authToken;
		this.boxEntry = boxEntry;
		final String separator = parentPath.endsWith("/") ? "" : "/";
		this.path = parentPath + separator + boxEntry.getName();
		this.isDirectory = boxEntry.isDirectory();
		this.boxId = boxEntry.getId();
		this.parentId = parentId;
	}

	/**
	 * A null secret means the root folder, id 0. Otherwise the secret is the numeric id: "*123"
	 * gives folder 123 and "456" gives file 456. A non-numeric secret is logged and leaves boxId
	 * at -1, so exists() reports false.
	 */
	public BoxWrapper(String authToken, String secret, String path) {
		this.boxId = -1L;
		this.isDirectory = false;
		this.childrenSize = null;
		this.lock = new Object();
		this.parentId = -1;
		this.authToken = authToken;
		this.path = path;
		if (secret == null) {
			this.boxId = 0L;
			this.isDirectory = true;
		} else {
			// a leading "*" marks a folder id
			if (secret.startsWith("*")) {
				this.isDirectory = true;
				secret = secret.substring(1);
			}
			try {
				this.boxId = Long.parseLong(secret);
			} catch (NumberFormatException ex) {
				Log.e("com.draravel.fm", "Parse box id error: " + secret);
			}
		}
	}

	private BoxEntry getBoxEntry() {
		return getBoxEntry(false);
	}

	/**
	 * Blocks the calling thread until a listener has answered, so it must not run on the UI
	 * thread. Results come back only through fields the listener writes. A negative boxId returns
	 * null without a request. The cached entry is reused unless forceReresh is true.
	 */
	private BoxEntry getBoxEntry(final boolean forceReresh) {
		BoxEntry boxEntry = null;
		if (this.boxId < 0L) {
			boxEntry = null;
		} else {
			if (this.boxEntry == null || forceReresh) {
				final Status result = new Status();
				// A folder is fetched as an account tree so that its direct files and folders come
				// in the same answer; a file needs only its info.
				if (isDirectory) {
					final Box box = Box
							.getInstance("YOUR_BOX_API_KEY");
					// Options sent with the tree request; onComplete reads the folder's path ids
					// and its file and folder lists from that answer.
					final String[] params = { "onelevel", "show_path_ids",
							"web_links" };
					box.getAccountTree(this.authToken, boxId, params,
							new GetAccountTreeListener() {

								public void onIOException(final IOException ex) {
									Log.e("com.draravel.fm",
											"Error when retreive box folder with id: "
													+ BoxWrapper.this.boxId,
											ex);
									// Clearing the cache makes the caller return null, so exists()
									// is false after a failed lookup.
									BoxWrapper.this.boxEntry = null;
									result.status = 2;
									synchronized (BoxWrapper.this.lock) {
										BoxWrapper.this.lock.notifyAll();
									}
								}

								public void onComplete(
										final BoxFolder boxFolder,
										final String status) {
									if (boxFolder != null) {
										// The parent id is the text after the last '/' of the path
										// ids, so "/0/57" gives 57. With no slash it stays 0,
										// except for path "/", which gets -1 so that hasParent and
										// getParentFile see no parent.
										final String folderPathIds = boxFolder
												.getFolderPathIds();
										long parentId = 0L;
										final int lastIndex = folderPathIds
												.lastIndexOf('/');
										if (lastIndex >= 0) {
											parentId = Long.valueOf(folderPathIds
													.substring(lastIndex + 1));
										} else if ("/"
												.equals(BoxWrapper.this.path)) {
											parentId = -1L;
										}
										boxFolder.setParentFolderId(parentId);
										BoxWrapper.this.boxEntry = new BoxFolderEntry(
												boxFolder);
										// Cached here because getChildrenSize is answered from it
										// without a new request.
										BoxWrapper.this.childrenSize = boxFolder
												.getFilesInFolder().size()
												+ boxFolder.getFoldersInFolder()
														.size();
									}
									// A null folder still ends the wait with status 1, and
									// boxEntry then keeps its earlier value, which is null on a
									// first load.
									result.status = 1;
									synchronized (BoxWrapper.this.lock) {
										BoxWrapper.this.lock.notifyAll();
									}
								}
							});
				} else {
					final Box box = Box
							.getInstance("YOUR_BOX_API_KEY");
					box.getFileInfo(this.authToken, boxId,
							new GetFileInfoListener() {
								public void onIOException(final IOException ex) {
									Log.e("com.draravel.fm",
											"Error when retreive box file with id: "
													+ BoxWrapper.this.boxId, ex);
									BoxWrapper.this.boxEntry = null;
									result.status = 2;
									synchronized (BoxWrapper.this.lock) {
										BoxWrapper.this.lock.notifyAll();
									}
								}

								public void onComplete(
										final BoxFile boxFile,
										final String status) {
									if (boxFile != null) {
										BoxWrapper.this.boxEntry = new BoxFileEntry(
												boxFile);
									}
									result.status = 1;
									synchronized (BoxWrapper.this.lock) {
										BoxWrapper.this.lock.notifyAll();
									}
								}
							});
				}
				// Every request in this class ends with the same wait on lock until its listener
				// has set the call's status, so an answer that came before the wait is not lost and
				// another call's answer wakes no one early. An interrupt ends the wait, so the caller
				// reads whatever state the listener left.
				synchronized (this.lock) {
					try {
						while (result.status == 0) {
							this.lock.wait();
						}
					} catch (InterruptedException e) {
					}
				}
			}
			boxEntry = this.boxEntry;
		}
		return boxEntry;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// The only write path is saveFile, which uploads a stream.
		throw new IOException("OutputStream is not supported by box API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// length() may issue a blocking info request. A zero-length item, which includes every
		// directory, gets an empty stream without opening a connection.
		if (length() == 0)
			return new ByteArrayInputStream(new byte[0]);
		// The download address is built from the auth token and then the item id, and
		// NetworkHelper opens the connection.
		return NetworkHelper
				.openURLConnection(
						MessageFormat.format("https://www.box.net/api/1.0/download/{0}/",
								this.authToken) + this.boxId, null);
	}

	@Override
	protected Uri getStreamingUri(Context context) {
		final String mimeTypeFromExtension = PropertiesHelper
				.getMimeTypeFromExtension(PropertiesHelper
						.getFileExtension(this));
		Uri uri;
		// Video types, judged by the MIME type of the file extension, stream straight from the
		// download address; all other types fall back to the superclass Uri.
		if (mimeTypeFromExtension != null
				&& mimeTypeFromExtension.startsWith("video")) {
			uri = Uri.parse(MessageFormat.format(
					"https://www.box.net/api/1.0/download/{0}/", this.authToken)
					+ this.boxId);
		} else {
			uri = super.getStreamingUri(context);
		}
		return uri;
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return true;
	}

	public boolean checkExist(Context context, String name) {
		// Reads only the cached entry's children and sends no request, so it returns false before
		// anything is loaded, for a null name and for a file entry, whose child list is empty.
		boolean found = false;
		if (this.boxEntry != null && name != null) {
			final List<BoxEntry> children = this.boxEntry.getChildren();
			if (children != null) {
				final Iterator<BoxEntry> iterator = children.iterator();
				while (iterator.hasNext()) {
					if (name.equals(iterator.next().getName())) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	public boolean createNewFile() {
		boolean created;
		// Only a wrapper that knows its parent folder, such as one from getFile or a listing, can
		// create; it uploads an empty stream named after the last path segment.
		if (this.parentId < 0L) {
			created = false;
		} else {
			final String boxName = this.getBoxName();
			final Status done = new Status();
			final Box box = Box
					.getInstance("YOUR_BOX_API_KEY");
			box.upload(this.authToken, "upload",
					new ByteArrayInputStream(new byte[0]), boxName,
					this.parentId, new FileUploadListener() {
						public void onProgress(
								final long bytesTransferredCumulative) {
							Log.i("com.draravel.fm", "On Progress: "
									+ bytesTransferredCumulative);
						}

						public void onMalformedURLException(
								final MalformedURLException ex) {
							handleError(ex);
						}

						public void onIOException(final IOException ex) {
							handleError(ex);
						}

						public void onFileNotFoundException(
								final FileNotFoundException ex) {
							handleError(ex);
						}

						@Override
						public void onComplete(BoxFile result, String status) {
							// On success this wrapper takes over the new file's id, so later calls
							// address the created item.
							if (result != null) {
								BoxWrapper.this.boxEntry = new BoxFileEntry(
										result);
								BoxWrapper.this.isDirectory = false;
								BoxWrapper.this.boxId = result.getId();
							}
							done.status = 1;
							synchronized (BoxWrapper.this.lock) {
								BoxWrapper.this.lock.notifyAll();
							}
						}

						private void handleError(final Exception ex) {
							Log.e("com.draravel.fm",
									"Error when create box file under folder id: "
											+ BoxWrapper.this.boxId, ex);
							BoxWrapper.this.boxEntry = null;
							done.status = 2;
							synchronized (BoxWrapper.this.lock) {
								BoxWrapper.this.lock.notifyAll();
							}
						}
					});
			synchronized (this.lock) {
				try {
					while (done.status == 0) {
						this.lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
			// Success is judged only by boxEntry being set once the wait ends.
			created = (this.boxEntry != null);
		}
		return created;
	}

	public boolean delete() {
		final Status result = new Status();
		final Box box = Box.getInstance("YOUR_BOX_API_KEY");
		// The Box item type comes from isDirectory, and only the "s_delete_node" reply counts as
		// deleted. The cached entry is left as it was.
		box.delete(this.authToken, this.isDirectory() ? "folder" : "file",
				this.boxId, new DeleteListener() {
					public void onIOException(final IOException ex) {
						Log.e("com.draravel.fm",
								"Error when delete box file with id: "
										+ BoxWrapper.this.boxId, ex);
						result.status = 2;
						synchronized (BoxWrapper.this.lock) {
							BoxWrapper.this.lock.notifyAll();
						}
					}

					public void onComplete(final String status) {
						result.status = ("s_delete_node".equals(status) ? 1 : 2);
						synchronized (BoxWrapper.this.lock) {
							BoxWrapper.this.lock.notifyAll();
						}
					}
				});
		synchronized (this.lock) {
			try {
				while (result.status == 0) {
					this.lock.wait();
				}
			} catch (InterruptedException e) {
			}
		}
		return result.status == 1;
	}

	public boolean deleteDir() {
		// Same request as delete; for a folder, isDirectory makes it send the folder type.
		return this.delete();
	}

	public boolean exists() {
		return this.getBoxEntry() != null;
	}

	public String getName() {
		String name;
		// Both "" and "/" give "/"; otherwise the text after the last slash is returned, so
		// "/docs/a.txt" gives "a.txt".
		if (this.path.length() == 0 || "/".equals(this.path)) {
			name = "/";
		} else {
			name = this.path.substring(this.path.lastIndexOf('/') + 1);
		}
		return name;
	}

	public boolean isDirectory() {
		return this.isDirectory;
	}

	public boolean isHidden() {
		return false;
	}

	public long lastModified() {
		final BoxEntry boxEntry = this.getBoxEntry();
		long modified;
		if (boxEntry == null) {
			modified = 0L;
		} else {
			// Treats the updated time from Box as seconds and turns it into milliseconds, e.g.
			// 1500 becomes 1500000. With no entry the result is 0.
			modified = boxEntry.lastModified() * 1000L;
		}
		return modified;
	}

	public long length() {
		long length;
		// Directories report 0 without a request; files load their entry and report its size.
		if (this.isDirectory()) {
			length = 0L;
		} else {
			final BoxEntry boxEntry = this.getBoxEntry();
			if (boxEntry == null) {
				length = 0L;
			} else {
				length = boxEntry.length();
			}
		}
		return length;
	}

	public long getFolderLength() {
		// Unlike length(), this asks a folder entry for its size, so folders report the size Box
		// gives.
		final BoxEntry boxEntry = this.getBoxEntry();
		long length;
		if (boxEntry == null) {
			length = 0L;
		} else {
			length = boxEntry.length();
		}
		return length;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// The forced refresh makes every listing reflect the server rather than the cache. Each
		// child gets this folder's id as parentId and this path as its prefix. A failed load gives
		// an empty array.
		final BoxEntry boxEntry = this.getBoxEntry(true);
		IFileWrapper[] array;
		if (boxEntry != null) {
			final ArrayList<IFileWrapper> list = new ArrayList<IFileWrapper>();
			final Iterator<BoxEntry> iterator = boxEntry.getChildren()
					.iterator();
			while (iterator.hasNext()) {
				final BoxWrapper boxWrapper = new BoxWrapper(this.authToken,
						iterator.next(), this.boxId,
						this.getBoxPath());
				list.add(boxWrapper);
			}
			array = list.toArray(new IFileWrapper[list.size()]);
		} else {
			array = new IFileWrapper[0];
		}
		return array;
	}

	public boolean mkdir() {
		boolean created = false;
		// Needs a known parent folder id. The folder name is the last path segment, and the false
		// flag is passed as given.
		if (this.parentId >= 0L) {
			final Status done = new Status();
			final Box box = Box
					.getInstance("YOUR_BOX_API_KEY");
			box.createFolder(this.authToken, this.parentId, this.getName(),
					false, new CreateFolderListener() {
						public void onIOException(final IOException ex) {
							Log.e("com.draravel.fm",
									"Error when create box folder with name: "
											+ BoxWrapper.this.getName(), ex);
							BoxWrapper.this.boxEntry = null;
							done.status = 2;
							synchronized (BoxWrapper.this.lock) {
								BoxWrapper.this.lock.notifyAll();
							}
						}

						@Override
						public void onComplete(BoxFolder result, String status) {
							if (result != null) {
								// On success this wrapper takes over the new folder's id and
								// becomes a directory.
								BoxWrapper.this.boxEntry = new BoxFolderEntry(
										result);
								BoxWrapper.this.boxId = result.getId();
								BoxWrapper.this.isDirectory = true;
							}
							done.status = 1;
							synchronized (BoxWrapper.this.lock) {
								BoxWrapper.this.lock.notifyAll();
							}
						}
					});
			synchronized (this.lock) {
				try {
					while (done.status == 0) {
						this.lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
			created = (this.boxEntry != null);
		}
		return created;
	}

	public boolean mkdirs() {
		// Creates only the last level, so the parent folder must already exist and its id must be
		// known.
		return this.mkdir();
	}

	public String getPath() {
		return toPath(this.authToken, this.getBoxPath(), this.boxId,
				this.isDirectory());
	}

	/**
	 * Text after the last slash, or the whole path when there is none. Unlike getName, "/" gives
	 * "".
	 */
	private String getBoxName() {
		String name = this.getBoxPath();
		final int lastIndex = name.lastIndexOf('/');
		if (lastIndex >= 0) {
			name = name.substring(lastIndex + 1);
		}
		return name;
	}

	private String getBoxPath() {
		return this.path;
	}

	/**
	 * "%3A" and "%40" are the percent-encoded ':' and '@'. Token "t", folder id 12 and path
	 * "/docs" give the scheme prefix followed by "t%3A*12%40/docs". Id 0 (root) drops the id part,
	 * giving "t%40/".
	 */
	private static String toPath(final String authToken, final String boxPath, final long boxId,
			final boolean isDirectory) {
		final StringBuilder sb = new StringBuilder();
		sb.append("box://");
		sb.append(authToken);
		if (boxId != 0L) {
			sb.append("%3A");
			if (isDirectory) {
				sb.append("*");
			}
			sb.append(boxId);
		}
		sb.append("%40");
		sb.append(boxPath);
		return sb.toString();
	}

	public Object getContent() {
		return this.getBoxEntry();
	}

	public IFileWrapper getParentFile() {
		IFileWrapper file = null;
		// Needs the loaded entry's parent id. The parent path is everything before the last slash,
		// so "/docs/a.txt" gives "/docs". That path is encoded as a folder and resolved through
		// FileHelper.toFile. A parent id of -1, the root case, returns null.
		final BoxEntry boxEntry = this.getBoxEntry();
		if (boxEntry != null) {
			final long parnetId = boxEntry.getParnetId();
			if (parnetId >= 0L) {
				final String boxPath = this.getBoxPath();
				final int lastIndex = boxPath.lastIndexOf('/');
				if (lastIndex >= 0) {
					file = FileHelper.toFile(null, toPath(this.authToken, boxPath
							.substring(0, lastIndex), parnetId, true));
				}
			}
		}
		return file;
	}

	public boolean hasParent() {
		final BoxEntry boxEntry = this.getBoxEntry();
		// True only when the entry loads, the path is neither "" nor "/", and the parent id is 0
		// or more. A null path counts as not root.
		return boxEntry != null
				&& (this.path == null || (this.path.length() != 0 && !"/"
						.equals(this.path))) && boxEntry.getParnetId() >= 0L;
	}

	@Override
	public int getChildrenSize() {
		int size;
		// Before a folder listing has loaded, the count is left to the superclass.
		if (this.childrenSize == null) {
			size = super.getChildrenSize();
		} else {
			size = this.childrenSize;
		}
		return size;
	}

	@Override
	public InputStream openThumbnailStream(final boolean large) throws IOException {
		InputStream inputStream = null;
		final BoxEntry boxEntry = this.getBoxEntry();
		// Only files have thumbnails. The large flag picks the larger thumbnail, otherwise the
		// large one. A folder, or a file with no thumbnail address, gives null.
		if (boxEntry instanceof BoxFileEntry) {
			final BoxFile boxFile = ((BoxFileEntry) boxEntry).boxFile;
			String thumbnail;
			if (large) {
				thumbnail = boxFile.getLargerThumbnail();
			} else {
				thumbnail = boxFile.getLargeThumbnail();
			}
			if (thumbnail != null) {
				// The thumbnail address is opened directly, without the auth token.
				inputStream = new URL(thumbnail).openStream();
			}
		}
		return inputStream;
	}

	public boolean renameTo(final IFileWrapper fileWrapper) {
		boolean renamed = false;
		// Works only between Box wrappers. A different name renames in place, keeping the folder.
		// The same name moves the item into the target's parentId. If both name and folder differ,
		// only the rename runs.
		if (fileWrapper instanceof BoxWrapper) {
			final BoxWrapper boxWrapper = (BoxWrapper) fileWrapper;
			final String name = boxWrapper.getName();
			if (!this.getName().equals(name)) {
				final Status result = new Status();
				final Box box = Box
						.getInstance("YOUR_BOX_API_KEY");
				box.rename(this.authToken, this.isDirectory() ? "folder"
						: "file", this.boxId, name,
						new RenameListener() {
							public void onIOException(final IOException ex) {
								Log.e("com.draravel.fm",
										"Error when rename box file with id: "
												+ BoxWrapper.this.boxId, ex);
								result.status = 2;
								synchronized (BoxWrapper.this.lock) {
									BoxWrapper.this.lock.notifyAll();
								}
							}

							public void onComplete(final String status) {
								// Only "s_rename_node" counts as success. This wrapper's own path
								// and cached entry are not updated after either branch.
								result.status = ("s_rename_node".equals(status) ? 1
										: 2);
								synchronized (BoxWrapper.this.lock) {
									BoxWrapper.this.lock.notifyAll();
								}
							}
						});
				synchronized (this.lock) {
					try {
						while (result.status == 0) {
							this.lock.wait();
						}
					} catch (InterruptedException e) {
					}
				}
				renamed = (result.status == 1);
			} else if (boxWrapper.parentId >= 0L) {
				final Status result = new Status();
				final Box box = Box
						.getInstance("YOUR_BOX_API_KEY");
				box.move(this.authToken, this.isDirectory() ? "folder"
						: "file", this.boxId,
						boxWrapper.parentId, new MoveListener() {
							public void onIOException(final IOException ex) {
								Log.e("com.draravel.fm",
										"Error when move box file with id: "
												+ BoxWrapper.this.boxId, ex);
								result.status = 2;
								synchronized (BoxWrapper.this.lock) {
									BoxWrapper.this.lock.notifyAll();
								}
							}

							public void onComplete(final String status) {
								result.status = ("s_move_node".equals(status) ? 1
										: 2);
								synchronized (BoxWrapper.this.lock) {
									BoxWrapper.this.lock.notifyAll();
								}
							}
						});
				synchronized (this.lock) {
					try {
						while (result.status == 0) {
							this.lock.wait();
						}
					} catch (InterruptedException e) {
					}
				}
				renamed = (result.status == 1);
			}
		}
		return renamed;
	}

	@Override
	public IFileWrapper getFile(Context context, final String name) {
		// Looks up the name among the loaded children and returns a wrapper that carries the
		// child's id.
		final BoxEntry boxEntry = this.getBoxEntry();
		IFileWrapper file = null;
		if (boxEntry != null) {
			final Iterator<BoxEntry> iterator = boxEntry.getChildren()
					.iterator();
			while (iterator.hasNext()) {
				final BoxEntry child = iterator.next();
				if (name.equals(child.getName())) {
					file = new BoxWrapper(this.authToken, child, this.boxId,
							this.getBoxPath());
					break;
				}
			}
		}
		// When the name is not found, the wrapper has this folder as parent and no id, ready to be
		// created: "/docs" with "new.txt" gives "/docs/new.txt".
		if (file == null) {
			final StringBuilder sb = new StringBuilder();
			final String boxPath = this.getBoxPath();
			sb.append(boxPath);
			if (!boxPath.endsWith("/")) {
				sb.append("/");
			}
			sb.append(name);
			file = new BoxWrapper(this.authToken, this.boxId, sb.toString());
		}
		return file;
	}

	@Override
	protected boolean fastCopyFile(final IFileWrapper fileWrapper) {
		boolean copied = false;
		if (fileWrapper instanceof BoxWrapper) {
			final BoxWrapper boxWrapper = (BoxWrapper) fileWrapper;
			// Copies the source file by its id into this wrapper's parent folder. Only the folder
			// is sent, not this wrapper's name, and the type is always "file".
			if (this.parentId >= 0L) {
				final Status result = new Status();
				final Box box = Box
						.getInstance("YOUR_BOX_API_KEY");
				box.copy(this.authToken, "file", boxWrapper.boxId,
						this.parentId, new CopyListener() {
							public void onIOException(final IOException ex) {
								Log.e("com.draravel.fm",
										"Error when copy box file: "
												+ BoxWrapper.this.getBoxName(),
										ex);
								result.status = 2;
								synchronized (BoxWrapper.this.lock) {
									BoxWrapper.this.lock.notifyAll();
								}
							}

							public void onComplete(final String status) {
								// Only "s_copy_node" counts as copied; an I/O error also gives
								// false.
								result.status = ("s_copy_node".equals(status) ? 1
										: 2);
								synchronized (BoxWrapper.this.lock) {
									BoxWrapper.this.lock.notifyAll();
								}
							}
						});
				synchronized (this.lock) {
					try {
						while (result.status == 0) {
							this.lock.wait();
						}
					} catch (InterruptedException ex) {
					}
				}
				copied = (result.status == 1);
			}
		}
		return copied;
	}

	@Override
	public void saveFile(final InputStream inputStream, final long length,
			final int refreshInterval, final ProgressListener progressListener)
			throws IOException {
		// A wrapper with a parent folder uploads a new file there; one without (-1) overwrites its
		// own item by boxId.
		final String action = (this.parentId >= 0L) ? "upload" : "overwrite";
		final long destinationId = (this.parentId >= 0L) ? this.parentId : this.boxId;
		final Status result = new Status();
		final Box box = Box.getInstance("YOUR_BOX_API_KEY");
		final Cancelable cancelable = box.upload(this.authToken, action, inputStream,
				this.getBoxName(), destinationId, new FileUploadListener() {
					// Box reports cumulative bytes while the progress listener takes increments:
					// readings 100 then 250 report 100, then 150.
					private long lastMark = 0L;

					public void onIOException(final IOException ex) {
						this.handleException(ex);
					}

					public void onProgress(final long bytesTransferredCumulative) {
						final long increment = bytesTransferredCumulative - this.lastMark;
						if (progressListener != null) {
							progressListener.onProgress(increment);
						}
						this.lastMark = bytesTransferredCumulative;
					}

					public void onMalformedURLException(
							final MalformedURLException ex) {
						this.handleException(ex);
					}

					public void onFileNotFoundException(
							final FileNotFoundException ex) {
						this.handleException(ex);
					}

					private void handleException(final IOException ex) {
						Log.e("com.draravel.fm",
								"Error when save box file: "
										+ BoxWrapper.this.getBoxName(), ex);
						BoxWrapper.this.boxEntry = null;
						// Kept so the caller can rethrow it after the wait ends.
						result.exception = ex;
						result.status = 2;
						synchronized (BoxWrapper.this.lock) {
							BoxWrapper.this.lock.notifyAll();
						}
					}

					@Override
					public void onComplete(final BoxFile boxFile,
							final String statusCode) {
						// The returned file replaces the cached entry and id, so a first upload
						// gives this wrapper its new id.
						if (boxFile != null) {
							BoxWrapper.this.boxEntry = new BoxFileEntry(
									boxFile);
							BoxWrapper.this.isDirectory = false;
							BoxWrapper.this.boxId = boxFile.getId();
						}
						// Any reply other than "upload_ok" becomes an IOException carrying that
						// reply, even when a file object came back.
						if (!"upload_ok".equals(statusCode)) {
							result.exception = new IOException("Box file "
									+ BoxWrapper.this.getBoxName()
									+ " not saved, status: " + statusCode);
						}
						result.status = ("upload_ok".equals(statusCode) ? 1
								: 2);
						if (result.status != 1) {
							Log.i("com.draravel.fm",
									"Status when save box file "
											+ BoxWrapper.this.getBoxName()
											+ " with status: " + statusCode);
						}
						synchronized (BoxWrapper.this.lock) {
							BoxWrapper.this.lock.notifyAll();
						}
					}
				});
		if (progressListener != null) {
			progressListener
					.setOnAbortListener(new ProgressListener.OnAbortListener() {
						// Aborting cancels the upload and also ends the wait, since the thread may
						// not get a listener callback.
						public void onAbort() {
							if (cancelable != null) {
								cancelable.cancel();
							}
							result.status = 2;
							synchronized (BoxWrapper.this.lock) {
								BoxWrapper.this.lock.notifyAll();
							}
						}
					});
		}
		synchronized (this.lock) {
			try {
				while (result.status == 0) {
					this.lock.wait();
				}
			} catch (InterruptedException e) {
				// Unlike the other blocking calls, an interrupt here is reported to the caller as
				// an InterruptedIOException.
				result.exception = new InterruptedIOException("Box file "
						+ this.getBoxName() + " not saved, interrupted");
			}
		}
		// Listener exceptions, a completed upload with a status other than "upload_ok" and an
		// interrupt are thrown. An abort returns normally.
		if (result.exception != null) {
			throw result.exception;
		}
	}

	/**
	 * Common view of Box folders and files, so the wrapper reads name, id, time, size, children
	 * and parent without checking the kind.
	 */
	private interface BoxEntry {
		List<BoxEntry> getChildren();

		boolean isDirectory();

		String getName();

		long lastModified();

		long length();

		long getId();

		long getParnetId();
	}

	private static class BoxFolderEntry implements BoxEntry {
		BoxFolder boxFolder;

		private BoxFolderEntry(final BoxFolder boxFolder) {
			this.boxFolder = boxFolder;
		}

		public String getName() {
			return this.boxFolder.getFolderName();
		}

		public long getId() {
			return this.boxFolder.getId();
		}

		public boolean isDirectory() {
			return true;
		}

		/**
		 * Builds a new list on each call, folders first, then files, from the listing stored with
		 * the folder.
		 */
		public List<BoxEntry> getChildren() {
			final ArrayList<BoxEntry> list = new ArrayList<BoxEntry>();
			final Iterator<? extends BoxFolder> folders = this.boxFolder
					.getFoldersInFolder().iterator();
			while (folders.hasNext()) {
				list.add(new BoxFolderEntry(folders.next()));
			}
			final Iterator<? extends BoxFile> files = this.boxFolder
					.getFilesInFolder().iterator();
			while (files.hasNext()) {
				list.add(new BoxFileEntry(files.next()));
			}
			return list;
		}

		public long lastModified() {
			return this.boxFolder.getUpdated();
		}

		public long length() {
			// The folder's own size as Box reports it; getFolderLength relies on it.
			return this.boxFolder.getSize();
		}

		@Override
		public long getParnetId() {
			return this.boxFolder.getParentFolderId();
		}
	}

	private static class BoxFileEntry implements BoxEntry {
		BoxFile boxFile;

		private BoxFileEntry(final BoxFile boxFile) {
			this.boxFile = boxFile;
		}

		public String getName() {
			return this.boxFile.getFileName();
		}

		public long getId() {
			return this.boxFile.getId();
		}

		public boolean isDirectory() {
			return false;
		}

		public List<BoxEntry> getChildren() {
			// Files have no children, so checkExist, getFile and doListFiles find nothing in a
			// file.
			return Collections.emptyList();
		}

		public long lastModified() {
			return this.boxFile.getUpdated();
		}

		public long length() {
			return this.boxFile.getSize();
		}

		@Override
		public long getParnetId() {
			// A file's parent is the folder that holds it, which getParentFile and hasParent use.
			return this.boxFile.getFolderId();
		}
	}
}
