/*
 * Opens rar archives with junrar and shows their entries as a folder tree. testPassword both
 * checks a password and yields the open Archive. initialize either takes that archive or opens one
 * itself with the password stored for the file; it then sorts the headers by name length and adds
 * one RarEntryWrapper per header to the tree. Static helpers turn a header into a '/' path and
 * stream an entry's content with chunk-size callbacks.
 */
package com.draravel.fm.model;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A rar archive seen as a read-only folder. Its entries are built once, when the archive is first
 * listed or given by initialize(Archive).
 */
public class RarFileWrapper extends CompressFileWrapper {

	/**
	 * Null until initialize runs, and it stays null when the archive cannot be opened.
	 */
	private Archive archive;

	public RarFileWrapper(File file, boolean rootEnabled) {
		super(file, rootEnabled);
	}

	/**
	 * Opens the archive with the password (null for none), extracting its smallest encrypted entry
	 * to try it. A password that opens it is registered for the file.
	 */
	public static CompressStatus<Archive> testPassword(File file, String password) {
		Archive archive = null;
		try {
			archive = new Archive(file, password);
			FileHeader test = null;
			for (FileHeader header : archive.getFileHeaders()) {
				// Picks the smallest encrypted file, so trying the password costs as little
				// extraction as possible.
				if (header.isEncrypted() && !header.isDirectory()
						&& (test == null || header.getFullUnpackSize() < test.getFullUnpackSize())) {
					test = header;
				}
			}

			if (test != null) {
				// Encrypted content with no password counts as a wrong password, without any
				// extraction attempt.
				if (password == null) {
					archive.close();
					return new CompressStatus<Archive>(Status.WRONG_PASSWORD);
				}
				// The extracted bytes are discarded; only whether extraction succeeds matters.
				archive.extractFile(test, new OutputStream() {
					@Override
					public void write(int b) {
					}

					@Override
					public void write(byte[] b, int off, int len) {
					}
				});
			}

			// Also reached for archives with no encrypted files, so their password, possibly null,
			// is registered as well.
			registerPasswordForFile(file, password);
			// On success, the archive is returned still open for the caller.
			return new CompressStatus<Archive>(archive, Status.OK);
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when open rar file: " + file.getPath(), e);
			try {
				if (archive != null) {
					archive.close();
				}
			} catch (IOException ignore) {
			}
			// with encrypted headers, no password fails to set up the decipherer and a wrong one reads
			// garbage
			if (e instanceof InitDeciphererFailedException || (password != null && e instanceof RarException)) {
				return new CompressStatus<Archive>(Status.WRONG_PASSWORD);
			}
		}

		return new CompressStatus<Archive>(Status.ERROR);
	}

	/**
	 * The entry's path in the archive, '/' separated, from its unicode name when it has one.
	 */
	public static String getName(FileHeader header) {
		String name = header.isUnicode() && header.getFileNameW() != null && header.getFileNameW().length() > 0
				? header.getFileNameW() : header.getFileNameString();
		// Example: "dir\sub\a.txt" becomes "dir/sub/a.txt".
		return name.replace('\\', '/');
	}

	/**
	 * Extracts the entry into out, telling callBack the size of each chunk written.
	 */
	public static void extractFile(Archive archive, FileHeader header, OutputStream out,
			final de.innosystec.unrar.CallBack callBack) throws RarException {
		archive.extractFile(header, new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes the whole chunk straight to the wrapped stream instead of using the
				// byte-by-byte default, then reports the chunk's length.
				out.write(b, off, len);
				callBack.callBack(len);
			}
		});
	}

	public void initialize(Archive archive) {
		this.archive = archive;
		initialize();
	}

	/**
	 * Builds the entry tree, first opening the archive with the password registered for it when
	 * initialize(Archive) was not called. An archive that does not open has no entries.
	 */
	@Override
	protected void initialize() {
		super.initialize();
		if (archive == null) {
			// The content is null when the stored password does not open the archive, and no
			// entries are built.
			archive = testPassword(file, getPasswordFromFile(file)).content;
		}
		if (archive == null) {
			return;
		}

		List<FileHeader> headers = new ArrayList<FileHeader>(archive.getFileHeaders());
		// shorter names first, so that a folder's own entry comes before what it holds
		Collections.sort(headers, new Comparator<FileHeader>() {
			@Override
			public int compare(FileHeader a, FileHeader b) {
				// Lengths are never negative, so the subtraction cannot overflow; Collections.sort
				// is stable, so entries of equal length keep their archive order.
				return getName(a).length() - getName(b).length();
			}
		});

		for (FileHeader header : headers) {
			addEntry(getName(header), new RarEntryWrapper(archive, header));
		}
		cachedZipFile = new WeakReference<CompressFileWrapper>(this);
	}

	@Override
	protected CompressEntryWrapper newFolderEntry() {
		// Folder entries made here carry no file header.
		return new RarEntryWrapper(archive, null);
	}

	@Override
	public boolean isEncrypted() {
		getChildren();
		if (archive == null) {
			// An archive that could not be opened counts as encrypted.
			return true;
		}
		for (FileHeader header : archive.getFileHeaders()) {
			if (header.isEncrypted()) {
				return true;
			}
		}
		// With no encrypted entry, the main header's flag decides.
		return archive.getMainHeader().isEncrypted();
	}
}
