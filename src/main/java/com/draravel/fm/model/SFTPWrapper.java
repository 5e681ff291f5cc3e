/*
 * Accesses one path on an SFTP server through JSch, with the session supplied by FTPClientManager
 * for the given SFTPInfo. Most operations go through exec: it opens a channel, runs one command,
 * disconnects, and turns SftpException into IOException. run wraps exec for commands that only
 * succeed or fail. Attributes come from the first stat or from a parent's listing and are cached
 * in attrs; exists() and openOutputStream() clear them.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.network.FTPClientManager;
import com.draravel.fm.network.SFTPInfo;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one path on an SFTP server. The SSH session is shared through FTPClientManager; each
 * command runs on a channel of its own, which a stream keeps until it is closed.
 */
public class SFTPWrapper extends NetworkFileWrapper {
	private SFTPInfo info;
	private String path;
	/**
	 * Cached stat result; null until fetched, after a failed fetch, or after a refresh has been
	 * forced.
	 */
	private SftpATTRS attrs;
	private List<IFileWrapper> children;

	public SFTPWrapper(SFTPInfo info, String path) {
		this.info = info;
		this.path = path;
	}

	private SFTPWrapper(SFTPInfo info, String path, SftpATTRS attrs) {
		this(info, path);
		this.attrs = attrs;
	}

	private ChannelSftp openChannel() throws IOException {
		Session session = FTPClientManager.INSTANCE.connect(info);
		ChannelSftp channel = session != null ? FTPClientManager.INSTANCE.newSFTPChannel(session, info) : null;
		if (channel == null) {
			throw new IOException("SFTP server can not be connected: " + info.toString());
		}
		return channel;
	}

	private interface Executable<T> {
		T execute(ChannelSftp channel) throws SftpException;
	}

	private <T> T exec(Executable<T> executable) throws IOException {
		ChannelSftp channel = openChannel();
		try {
			return executable.execute(channel);
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so no command leaves its channel open.
			channel.disconnect();
		}
	}

	/**
	 * Runs a command whose only result is success, which is logged when it fails.
	 */
	private boolean run(String action, Executable<Void> executable) {
		try {
			exec(executable);
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when " + action + " sftp file: " + path, e);
			return false;
		}
	}

	private SftpATTRS getAttrs() {
		// Only a successful stat is cached; a failure returns null, and the next call tries again.
		if (attrs == null) {
			try {
				attrs = exec(new Executable<SftpATTRS>() {
					@Override
					public SftpATTRS execute(ChannelSftp channel) throws SftpException {
						return channel.stat(path);
					}
				});
			} catch (IOException e) {
			}
		}
		return attrs;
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
		try {
			// Opening and closing an upload stream leaves an empty file at the path.
			openOutputStream().close();
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create sftp file: " + path, e);
			return false;
		}
	}

	@Override
	public boolean delete() {
		// Decided before the channel opens, because a folder needs rmdir and a file rm; this may
		// cost a stat request of its own.
		final boolean dir = isDirectory();
		return run("delete", new Executable<Void>() {
			@Override
			public Void execute(ChannelSftp channel) throws SftpException {
				if (dir) {
					channel.rmdir(path);
				} else {
					channel.rm(path);
				}
				return null;
			}
		});
	}

	/**
	 * The root is there when the server lets the user in.
	 */
	@Override
	public boolean exists() {
		// Drops the cached attributes so the answer comes from a fresh stat.
		attrs = null;
		if (hasParent()) {
			return getAttrs() != null;
		}
		try {
			// The root has no stat to check, so a channel that opens counts as existing.
			openChannel().disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getName() {
		String name = path;
		// Trailing slashes are dropped first: "/home/user/" gives "user", while "/" is kept and
		// yields an empty name.
		while (name.length() > 1 && name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	@Override
	public boolean isDirectory() {
		// The root is always a folder; an item whose stat fails is not one.
		return !hasParent() || (getAttrs() != null && getAttrs().isDir());
	}

	@Override
	public boolean isHidden() {
		return getName().startsWith(".");
	}

	@Override
	public long lastModified() {
		// The server gives seconds; they become milliseconds.
		return getAttrs() != null ? getAttrs().getMTime() * 1000L : 0;
	}

	@Override
	public void setLastModified(final long time) {
		run("set time of", new Executable<Void>() {
			@Override
			public Void execute(ChannelSftp channel) throws SftpException {
				// Milliseconds become whole seconds for the server.
				channel.setMtime(path, (int) (time / 1000));
				return null;
			}
		});
	}

	@Override
	public long length() {
		return getAttrs() != null ? getAttrs().getSize() : 0;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		children = new ArrayList<IFileWrapper>();
		try {
			exec(new Executable<Void>() {
				@Override
				public Void execute(ChannelSftp channel) throws SftpException {
					// Avoids a double '/' when the listed folder is the root "/".
					String separator = path.endsWith("/") ? "" : "/";
					for (Object item : channel.ls(path)) {
						ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
						String name = entry.getFilename();
						// The folder's own "." and ".." entries are skipped; each child keeps the
						// attributes from the listing and needs no stat.
						if (!".".equals(name) && !"..".equals(name)) {
							children.add(new SFTPWrapper(info, path + separator + name, entry.getAttrs()));
						}
					}
					return null;
				}
			});
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when list sftp folder: " + path, e);
		}
		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	public int getChildrenSize() {
		return children != null ? children.size() : super.getChildrenSize();
	}

	@Override
	public boolean mkdir() {
		return run("create folder", new Executable<Void>() {
			@Override
			public Void execute(ChannelSftp channel) throws SftpException {
				channel.mkdir(path);
				return null;
			}
		});
	}

	@Override
	public InputStream openInputStream() throws IOException {
		final ChannelSftp channel = openChannel();
		try {
			return new FilterInputStream(channel.get(path)) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						// The channel lives as long as the stream and is disconnected with it,
						// even if closing the stream throws.
						channel.disconnect();
					}
				}
			};
		} catch (SftpException e) {
			// When the download cannot start, no stream will own the channel, so it is
			// disconnected here.
			channel.disconnect();
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		final ChannelSftp channel = openChannel();
		// Size and time are about to change, so the cached attributes are dropped.
		attrs = null;
		try {
			return new FilterOutputStream(channel.put(path)) {
				@Override
				public void write(byte[] buffer, int offset, int count) throws IOException {
					// Forwards the whole chunk; the default would write it one byte at a time.
					out.write(buffer, offset, count);
				}

				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						channel.disconnect();
					}
				}
			};
		} catch (SftpException e) {
			channel.disconnect();
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public String getPath() {
		// Example: "a/b" gives info.toPath() + "/a/b", while "/a" and "" are appended as they are.
		String separator = !"".equals(path) && !path.startsWith("/") ? "/" : "";
		return info.toPath() + separator + path;
	}

	@Override
	public Object getContent() {
		return getAttrs();
	}

	@Override
	public boolean hasParent() {
		return !"/".equals(path) && !"".equals(path);
	}

	@Override
	public IFileWrapper getParentFile() {
		if (!hasParent()) {
			return null;
		}
		// Examples: "/a/b/" and "/a/b" give "/a"; "/a" and "a" give "/".
		String parentPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int index = parentPath.lastIndexOf('/');
		return new SFTPWrapper(info, index > 0 ? parentPath.substring(0, index) : "/");
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		return new SFTPWrapper(info, path + (path.endsWith("/") ? "" : "/") + name);
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Only another SFTP wrapper whose server info has the same text form can be the target, so
		// a rename never crosses servers.
		if (!(dest instanceof SFTPWrapper) || !info.toString().equals(((SFTPWrapper) dest).info.toString())) {
			return false;
		}
		final String to = ((SFTPWrapper) dest).path;
		return run("rename", new Executable<Void>() {
			@Override
			public Void execute(ChannelSftp channel) throws SftpException {
				channel.rename(path, to);
				return null;
			}
		});
	}
}
