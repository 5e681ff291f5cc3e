/*
 * Presents a path on an FTP server through the file-wrapper interface. Metadata comes from listing
 * the parent directory and keeping the matching FTPFile entry in `file`, and a directory listing
 * fills `children`, which the name lookups then search. Short commands run through syncExec on the
 * shared `client`, locked for the length of the call. Listings and transfers run through asyncExec
 * on a separate connection, falling back to the shared one when none opens. Every path sent to the
 * server goes through convertTo8859Encoding first.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.FTPClientManager;
import com.draravel.fm.network.FTPInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class FTPWrapper extends NetworkFileWrapper implements InputStreamSkipper {
	/**
	 * Shared connection, handed to the parent and child wrappers built here; getClient replaces it
	 * here once it is dead.
	 */
	private FTPClient client;
	/**
	 * Null until doListFiles runs; each listing replaces it with a fresh list.
	 */
	private List<IFileWrapper> children;
	/**
	 * Listing entry for this path; it stays null after a failed lookup, so getFile asks the server
	 * again on the next call.
	 */
	private FTPFile file;
	private FTPInfo info;
	/**
	 * Server path where "/" or "" means the root; getName may strip a trailing slash from it in
	 * place.
	 */
	private String path;

	/**
	 * Starts with no connection; the first syncExec connects through getClient.
	 */
	public FTPWrapper(FTPInfo info, String path) {
		this.path = path;
		this.info = info;
	}

	private FTPWrapper(FTPClient client, FTPInfo info, String path) {
		this.client = client;
		this.path = path;
		this.info = info;
	}

	private FTPWrapper(FTPClient client, FTPFile file, FTPInfo info, String path) {
		this.client = client;
		this.file = file;
		this.path = path;
		this.info = info;
	}

	/**
	 * A connected client is probed with PWD, and any IOException or a disconnected state leads to
	 * a fresh connect. The result may be null, which syncExec reads as "no connection".
	 */
	private FTPClient getClient() {
		if (client != null && client.isConnected()) {
			try {
				client.pwd();
			} catch (IOException e) {
				client = FTPClientManager.INSTANCE.connect(info);
			}
		} else {
			client = FTPClientManager.INSTANCE.connect(info);
		}

		return client;
	}

	/**
	 * Returns null when no client is available, which every caller treats as failure. The lock
	 * stops wrappers that share one client from interleaving commands on it.
	 */
	private <T> T syncExec(Executable<T> executable) throws IOException {
		FTPClient client = getClient();
		T ret = null;
		if (client != null) {
			synchronized (client) {
				ret = executable.execute(client, true);
			}
		}

		return ret;
	}

	/**
	 * execute without block current connection and a new connection will be
	 * created at the same time. Falls back to the shared connection when no
	 * new connection can be created.
	 */
	private <T> T asyncExec(Executable<T> executable) throws IOException {
		return asyncExec(executable, true);
	}

	/**
	 * With closeConnection false the caller owns the new connection and must disconnect it, as
	 * InputStreamWrapper does on close; a null result or a failure disconnects it here. The
	 * fallback passes sync=true so that the shared client is never disconnected.
	 */
	private <T> T asyncExec(Executable<T> executable, boolean closeConnection) throws IOException {
		// A separate connection, so a long transfer or listing does not hold the lock on the
		// shared client.
		FTPClient threadSafeClient = FTPClientManager.INSTANCE.newFTPClient(info);

		T ret = null;
		if (threadSafeClient != null) {
			try {
				ret = executable.execute(threadSafeClient, false);
			} finally {
				// A null result frees the connection even when the caller asked to own it, since
				// nothing else would close it.
				if (closeConnection || ret == null) {
					threadSafeClient.disconnect();
				}
			}
		} else {
			ret = syncExec(executable);
		}

		return ret;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	/**
	 * Only a found entry is cached, so a lookup that fails is retried on each call.
	 */
	private FTPFile getFile() {
		if (file == null) {
			file = doGetFile();
		}
		return file;
	}

	/**
	 * Lists the parent directory filtered by this file's name. For the root, which has no parent,
	 * it lists the path itself and looks for the "." entry.
	 */
	private FTPFile doGetFile() {
		try {
			return syncExec(new Executable<FTPFile>() {
				@Override
				public FTPFile execute(FTPClient client, boolean sync) throws IOException {
					FTPWrapper parent = getParentFile();

					String targetName;
					String listPath;
					if (parent != null) {
						targetName = getName();
						listPath = parent.path;
					} else {
						targetName = ".";
						listPath = path;
					}

					// If the directory cannot be entered, nothing is listed and the lookup yields
					// null.
					boolean ret = client.changeWorkingDirectory(convertTo8859Encoding(listPath));

					if (ret) {
						FTPFile[] files = null;

						try {
							final String target = targetName;

							// A null pathname lists the current working directory that was just
							// set.
							files = client.listFiles(null, new FTPFileFilter() {
								@Override
								public boolean accept(FTPFile file) {
									try {
										return target.equals(file.getName());
									} catch (Throwable e) {
									}

									return false;
								}
							});
						} catch (Throwable t) {
							Log.e("com.draravel.fm", "Error when listing ftp file: " + listPath, t);
						}

						// Zero matches, or more than one, yield null rather than an arbitrary
						// entry.
						if (files != null && files.length == 1) {
							return files[0];
						}
					}

					return null;
				}
			});
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when parse ftp file: " + path, e);
		}

		return null;
	}

	@Override
	public boolean createNewFile() {

		try {
			// APPE with no data creates the file when it is missing and leaves the content of an
			// existing file unchanged.
			Boolean ret = asyncExec(new Executable<Boolean>() {
				@Override
				public Boolean execute(FTPClient client, boolean sync) throws IOException {
					OutputStream os = client.appendFileStream(convertTo8859Encoding(path));

					try {
						// The data stream must be closed before completePendingCommand, because
						// the server sends its final reply only after the transfer ends; a null
						// stream makes this throw and the result false.
						os.close();
					} catch (Throwable e) {
					}

					if (os != null && client.completePendingCommand()) {
						return true;
					}

					return false;
				}
			});

			if (ret != null)
				return ret;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create new ftp file: " + path, e);
		}

		return false;
	}

	@Override
	public boolean delete() {
		try {
			Boolean ret = syncExec(new Executable<Boolean>() {
				@Override
				public Boolean execute(FTPClient client, boolean sync) throws IOException {
					// Chooses RMD or DELE from isDirectory, which may itself trigger a listing.
					if (isDirectory()) {
						return client.removeDirectory(convertTo8859Encoding(path));
					} else {
						return client.deleteFile(convertTo8859Encoding(path));
					}
				}
			});
			if (ret != null)
				return ret;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when delete ftp file: " + path, e);
		}
		return false;
	}

	@Override
	public boolean exists() {
		// The root counts as existing whenever a connection can be made. Any other path is looked
		// up again, replacing the cached entry.
		if (!hasParent()) {
			FTPClient client = getClient();
			return client != null;
		} else {
			file = doGetFile();
			return file != null;
		}
	}

	@Override
	public Object getContent() {
		return getFile();
	}

	/**
	 * Prefers the listed name. Otherwise it takes the last segment; for example "/a/b/" becomes
	 * path "/a/b" and name "b".
	 */
	@Override
	public String getName() {
		String name = "";
		if (file != null) {
			name = file.getName();
		} else {
			if (path != null) {
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}

				try {
					name = path.substring(path.lastIndexOf("/") + 1);
				} catch (Throwable t) {
					Log.e("com.draravel.fm", "Error when parse file name: " + path, t);
				}
			}
		}

		return name;
	}

	@Override
	public FTPWrapper getParentFile() {
		if (hasParent()) {
			String parentPath = path;
			if (path.endsWith("/")) {
				parentPath = path.substring(0, path.length() - 1);
			}

			// For "/a/b/", trimming gives "/a/b" and index 2, so the parent is "/a". For "/a", the
			// index is 0, so the parent is "/".
			int index = parentPath.lastIndexOf('/');
			if (index > 0) {
				parentPath = parentPath.substring(0, index);
			} else {
				parentPath = "/";
			}

			// The parent reuses this wrapper's client, with no network call.
			return new FTPWrapper(client, info, parentPath);
		}

		return null;
	}

	@Override
	public String getPath() {
		// Builds prefix, then user, "%3A" and password, "%40", then server:port and the path,
		// adding a slash when needed. For user "u", password "p", host "h", port 21 and path "x",
		// the result is prefix + "u%3Ap%40h:21/x".
		StringBuilder sb = new StringBuilder();
		sb.append(info.getPrefix());
		if (info.username != null && info.username.trim().length() > 0) {
			sb.append(info.username);
			if (info.password != null && info.password.length() > 0) {
				sb.append("%3A").append(info.password);
			}
			sb.append("%40");
		}
		sb.append(info.server).append(":").append(info.port);

		if (!"".equals(path) && !path.startsWith("/")) {
			sb.append("/");
		}
		sb.append(path);

		return sb.toString();
	}

	/**
	 * Encodes the path in the client's control encoding, then reinterprets the bytes one per
	 * character as ISO-8859-1. On null input it returns null. On any failure, such as an unknown
	 * encoding, it returns the original string.
	 */
	private String convertTo8859Encoding(String original) {
		String converted = original;
		if (original == null) {
			converted = null;
		} else {
			try {
				converted = new String(original.getBytes(info.encoding), "ISO-8859-1");
			} catch (Throwable t) {
			}
		}

		return converted;
	}

	@Override
	public boolean isDirectory() {
		// The root counts as a directory without a network call; for other paths an entry that
		// cannot be found counts as not a directory.
		return path.trim().length() == 0 || "/".equals(path.trim()) || (getFile() != null ? getFile().isDirectory() : false);
	}

	private boolean isSymbolicLink() {
		return getFile() != null ? getFile().isSymbolicLink() : false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		Calendar calendar;
		// Yields 0 when there is no entry or the server gave no timestamp.
		if (getFile() != null) {
			calendar = getFile().getTimestamp();
			if (calendar != null) {
				return calendar.getTimeInMillis();
			}
		}

		return 0;
	}

	@Override
	public long length() {
		return getFile() != null ? getFile().getSize() : 0;
	}

	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		if (fileName == null) {
			return null;
		}

		// Only the last listing is searched; without it a child wrapper is built from the path
		// alone, with no network call.
		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName())) {
					return child;
				}
			}
		}

		// "/a/" plus "b" and "/a" plus "b" both give "/a/b".
		String pathSeparator = path.endsWith("/") ? "" : "/";
		return new FTPWrapper(client, info, path + pathSeparator + fileName);
	}

	@Override
	public boolean checkExist(Context context, String fileName) {
		// Consults only the cached listing, so it is false before doListFiles has run.
		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public IFileWrapper[] doListFiles() {
		// Replaced before the listing starts, so getChildrenSize reports 0 while it is in
		// progress, or if it fails.
		children = new ArrayList<IFileWrapper>();
		try {
			asyncExec(new Executable<Void>() {
				@Override
				public Void execute(FTPClient client, boolean sync) throws IOException {
					boolean ret = client.changeWorkingDirectory(convertTo8859Encoding(path));

					try {
						if (ret) {
							FTPFile[] files = client.listFiles();
							String pathSeparator = path.endsWith("/") ? "" : "/";

							if (files != null) {
								for (FTPFile file : files) {
									String name = file.getName();
									// Skips the self and parent entries. Each child carries its
									// FTPFile, so its metadata needs no further request.
									if (!".".equals(name) && !"..".equals(name)) {
										// Children keep the listing's client. If it was the
										// separate one, it is disconnected afterwards, and their
										// getClient reconnects on their next call.
										FTPWrapper elem = new FTPWrapper(client, file, info, path + pathSeparator + file.getName());
										children.add(elem);
									}
								}
							}
						}
					} catch (Throwable t) {
						Log.e("com.draravel.fm", "Error when listing ftp file: " + path, t);
					}

					return null;
				}
			});

			return children.toArray(new IFileWrapper[children.size()]);
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when list ftp files: ", e);
		}

		return new IFileWrapper[0];
	}

	@Override
	public boolean mkdir() {
		try {
			Boolean ret = syncExec(new Executable<Boolean>() {
				@Override
				public Boolean execute(FTPClient client, boolean sync) throws IOException {
					// Enters the parent directory and issues MKD with the bare name.
					FTPWrapper parent = getParentFile();
					String parentPath = parent.path;

					boolean cd = client.changeWorkingDirectory(convertTo8859Encoding(parentPath));

					return cd ? client.makeDirectory(convertTo8859Encoding(getName())) : false;
				}
			});
			if (ret != null)
				return ret;
		} catch (IOException e) {
		}
		return false;
	}

	@Override
	public InputStream openInputStream(final long startFrom) throws IOException {

		InputStream in = asyncExec(new Executable<InputStream>() {
			@Override
			public InputStream execute(FTPClient client, boolean sync) throws IOException {
				// REST is sent only for a positive offset, so the transfer resumes at that byte.
				if (startFrom > 0) {
					client.setRestartOffset(startFrom);
				}

				InputStream content = client.retrieveFileStream(convertTo8859Encoding(path));

				// The sync flag tells the wrapper whether the connection is its own to disconnect
				// on close.
				return content != null ? new InputStreamWrapper(content, client, sync) : null;
			}
		}, false);

		if (in == null) {
			throw new IOException("FTP Client can not connected: " + info.toString());
		}

		return in;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// Only a file listed as empty gets an empty stream; without its metadata the transfer runs.
		return getFile() != null && length() == 0 ? new ByteArrayInputStream(new byte[0]) : openInputStream(0l);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is no need to retrieve on FTP file.");
	}

	@Override
	public void saveFile(final InputStream in, long length, final int progressRefreshInterval, final ProgressListener listener)
			throws IOException {

		if (in == null) {
			throw new IOException("Error when save file to " + getName() + ", input stream is null!");
		}

		Boolean ret = asyncExec(new Executable<Boolean>() {
			@Override
			public Boolean execute(FTPClient client, boolean sync) throws IOException {
				OutputStream out = null;

				try {
					out = client.storeFileStream(convertTo8859Encoding(path));
					if (out == null) {
						throw new IOException("FTP file can not be opened for save: " + getName());
					}
					int count;
					int chunks = 0;
					int sizeWritten = 0;

					byte[] buffer = new byte[Constants.BSIZE];
					while ((count = in.read(buffer)) != -1) {
						// Checked before writing, so the chunk just read is dropped once the user
						// aborts.
						if (listener != null && listener.isAborted()) {
							break;
						}

						out.write(buffer, 0, count);
						chunks++;
						sizeWritten += count;

						if (chunks == progressRefreshInterval) {
							chunks = 0;
							if (listener != null) {
								listener.onProgress(sizeWritten);
							}
							sizeWritten = 0;
						}
					}

					if (sizeWritten != 0 && listener != null) {
						listener.onProgress(sizeWritten);
					}
					out.flush();
					try {
						out.close();
					} catch (Throwable e) {
					}
				} catch (Throwable t) {
					if (out != null) {
						try {
							out.close();
						} catch (Throwable e) {
						}
					}
					// After the data stream is closed, the server's final reply must be read. When the user
					// aborted, a failed reply is expected and returns false instead of throwing.
					if (out != null && !client.completePendingCommand()) {
						if (listener != null && listener.isAborted()) {
							return false;
						}
						throw new IOException("Save command is not completed for file " + getName());
					}
					throw t;
				}

				// The final reply can only be read after the stream is closed above; when the user
				// aborted, a failed reply gives false.
				if (out != null && !client.completePendingCommand()) {
					if (listener != null && listener.isAborted()) {
						// if we are interrupted, we need to ignore the
						// completePendingCommand response.
						return false;
					}
					throw new IOException("Save command is not completed for file " + getName());
				}

				return true;
			}
		});

		// Null here means no connection could be used at all, because the executable itself
		// returns true or false, or throws.
		if (ret == null) {
			throw new IOException("FTP Client can not connected: " + info.toString());
		}
	}

	/**
	 * MDTM-style timestamp, formatted in UTC as servers read it.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	static {
		// For example, time 0 formats as "19700101000000".
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void setLastModified(final long time) {
		try {
			syncExec(new Executable<Void>() {
				@Override
				public Void execute(FTPClient client, boolean sync) throws IOException {
					// The command runs on the shared client, and failures are only logged.
					client.setModificationTime(convertTo8859Encoding(path), dateFormat.format(new Date(time)));
					return null;
				}
			});
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when setting last modified time for file: " + path, e);
		}
	}

	@Override
	public boolean hasParent() {
		return !"/".equals(path) && !"".equals(path);
	}

	@Override
	public int getChildrenSize() {
		// Before any listing, the count falls back to the superclass.
		return children != null ? children.size() : super.getChildrenSize();
	}

	@Override
	public boolean renameTo(final IFileWrapper target) {
		if (target instanceof FTPWrapper) {
			final FTPWrapper to = (FTPWrapper) target;
			// Rename works only within the same server, with the servers compared by their info
			// strings; other targets give false.
			if (info.toString().equals(to.info.toString())) {
				try {
					Boolean ret = syncExec(new Executable<Boolean>() {
						@Override
						public Boolean execute(FTPClient client, boolean sync) throws IOException {
							return client.rename(convertTo8859Encoding(path), convertTo8859Encoding(to.path));
						}
					});
					if (ret != null)
						return ret;
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when rename ftp file: " + path, e);
				}
			}
		}

		return false;
	}

	@Override
	public String getPermission() {
		// Builds a three-character string in which a link takes precedence over a directory. Read
		// and write are always reported here, so a directory gives "drw".
		StringBuilder sb = new StringBuilder();

		if (isSymbolicLink()) {
			sb.append('l');
		} else if (isDirectory()) {
			sb.append('d');
		} else {
			sb.append('-');
		}

		sb.append(canRead() ? 'r' : '-');
		sb.append(canWrite() ? 'w' : '-');

		return sb.toString();
	}

	private interface Executable<T> {
		/**
		 * sync is true when the client passed in is the shared one, which must not be
		 * disconnected.
		 */
		T execute(FTPClient client, boolean sync) throws IOException;
	}

	/**
	 * Passes reads through to the data stream. On close it reads the server's final transfer reply
	 * and disconnects only a connection it owns.
	 */
	static class InputStreamWrapper extends InputStream {
		private InputStream in;
		private FTPClient client;
		private boolean sync = false;

		public InputStreamWrapper(InputStream in, FTPClient client, boolean sync) {
			this.in = in;
			this.client = client;
			this.sync = sync;
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public void close() throws IOException {
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				if (client != null) {
					try {
						// Reads the final reply, which the server sends after the data stream
						// closes; errors are ignored so the disconnect still happens.
						client.completePendingCommand();
					} catch (Throwable e) {
					}
					if (!sync) {
						try {
							client.disconnect();
						} catch (Throwable e) {
						}
					}
				}
			}
		}

		@Override
		public void mark(int readlimit) {
			in.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return in.markSupported();
		}

		@Override
		public int read() throws IOException {
			return in.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return in.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			return in.read(buffer, offset, count);
		}

		@Override
		public synchronized void reset() throws IOException {
			in.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return in.skip(byteCount);
		}
	}

}
