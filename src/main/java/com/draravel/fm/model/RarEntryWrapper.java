/*
 * Exposes one entry of a junrar Archive as a file wrapper, reading its attributes from the
 * FileHeader. Content is streamed by extracting the entry into a pipe on a background thread while
 * the caller reads the other end.
 */
package com.draravel.fm.model;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;

public class RarEntryWrapper extends CompressEntryWrapper {

	private Archive archive;
	private FileHeader header;

	public RarEntryWrapper(final Archive archive, final FileHeader header) {
		this.archive = archive;
		this.header = header;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// An entry in a solid RAR depends on the data of the entries before it, so it cannot be
		// extracted alone.
		if (header.isSolid()) {
			throw new IOException("Solid RAR can not be extract independently.");
		}

		final Throwable[] failure = new Throwable[1];
		// A single-element array lets the extraction thread hand its failure to this reader. The
		// overridden read() turns the end of the stream into an IOException when a failure was
		// recorded.
		PipedInputStream in = new PipedInputStream() {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b < 0 && failure[0] != null) {
					throw new IOException("Error when extract rar entry: " + RarEntryWrapper.this.getName(), failure[0]);
				}
				return b;
			}
		};
		final PipedOutputStream out = new PipedOutputStream(in);

		// Extraction runs on its own thread, because one thread writing and reading a pipe can
		// block forever. Errors are logged and kept, and the reader then gets the error in place of
		// the end of stream once out closes.
		Thread t = new Thread("Get RAR Stream Thread") {
			@Override
			public void run() {
				try {
					archive.extractFile(header, out);
				} catch (Exception error) {
					Log.e("com.draravel.fm", "Error when extract rar entry: " + RarEntryWrapper.this.getName(), error);
					failure[0] = error;
				} catch (OutOfMemoryError e) {
					failure[0] = e;
					System.gc();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		};
		t.start();

		return in;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isDirectory() {
		// A missing header is treated as a directory.
		return header != null ? header.isDirectory() : true;
	}

	@Override
	public void setLastModified(long time) {
		if (header != null) {
			header.setMTime(new Date(time));
		}
	}

	@Override
	public long lastModified() {
		// Rounds to the nearest second, so 1234567 ms becomes 1235000 and 1234400 ms becomes
		// 1234000.
		return header != null ? (header.getMTime().getTime() + 500) / 1000 * 1000 : 0;
	}

	@Override
	public long length() {
		return header != null ? header.getFullUnpackSize() : 0;
	}

	@Override
	public Object getContent() {
		return header;
	}

	@Override
	public boolean isEncrypted() {
		// The entry counts as encrypted when its own header or the archive's main header says so.
		return header != null ? header.isEncrypted() || archive.getMainHeader().isEncrypted() : archive.getMainHeader().isEncrypted();
	}
}
