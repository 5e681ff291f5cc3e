/*
 * Presents a zip archive, read with zip4j, as a folder of entries built on CompressFileWrapper.
 * testPassword opens the archive, proves a password by reading one encrypted entry to the end, and
 * then registers that password. initialize either takes the ZipFile opened that way or calls
 * testPassword itself with the password registered earlier, then adds one ZipEntryWrapper per
 * header. getZipModel and unzipFile are static helpers for code that writes to or extracts from
 * such a ZipFile.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.core.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.unzip.UnzipEngine;

/**
 * A zip archive seen as a folder. Its entries are built once, when the archive is first listed or
 * given by initialize(ZipFile).
 */
public class ZipFileWrapper extends CompressFileWrapper {

	/**
	 * Null until initialize opens the archive, and still null afterwards if it could not be
	 * opened.
	 */
	private ZipFile zipFile;

	/**
	 * zip4j 1.3.3 reads the headers again on every getFileHeaders() and so forgets the password set
	 * on them; this keeps it.
	 */
	private static class PasswordZipFile extends ZipFile {
		private String password;

		PasswordZipFile(File file, String password) throws ZipException {
			super(file);
			this.password = password;
		}

		@Override
		public List getFileHeaders() throws ZipException {
			List headers = super.getFileHeaders();
			// A null password is never set, so an archive opened without one stays without one.
			if (password != null && headers != null) {
				setPassword(password);
			}
			return headers;
		}
	}

	public ZipFileWrapper(File file, boolean rootEnabled) {
		super(file, rootEnabled);
	}

	/**
	 * Opens the archive with the password (null for none), reading its smallest encrypted entry to
	 * try it: zip4j 1.3.3 finds a wrong standard password only by the entry's CRC. A password that
	 * opens it is registered for the file.
	 */
	public static CompressStatus<ZipFile> testPassword(File file, String password) {
		ZipFile zipFile;
		FileHeader test = null;
		try {
			zipFile = new PasswordZipFile(file, password);
			for (Object o : zipFile.getFileHeaders()) {
				FileHeader header = (FileHeader) o;
				// Directories are skipped because they have no content to read. With encrypted
				// files of 10 KB and 2 KB, the 2 KB one is tested.
				if (header.isEncrypted() && !header.isDirectory()
						&& (test == null || header.getUncompressedSize() < test.getUncompressedSize())) {
					test = header;
				}
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when open zip file: " + file.getPath(), e);
			// Failing to open the archive or read its headers gives ERROR, with no ZipFile.
			return new CompressStatus<ZipFile>(Status.ERROR);
		}

		// With no encrypted file entry there is nothing to check, so any password, null included,
		// is accepted and registered.
		if (test != null) {
			try {
				InputStream in = zipFile.getInputStream(test);
				try {
					byte[] buffer = new byte[Constants.BSIZE];
					// The data is thrown away; only reading through to the end matters.
					while (in.read(buffer) != -1) {
					}
				} finally {
					in.close(); // checks the CRC
				}
			} catch (Exception e) {
				// Any exception while reading or closing, not only a bad CRC, is reported as a
				// wrong password.
				return new CompressStatus<ZipFile>(Status.WRONG_PASSWORD);
			}
		}

		registerPasswordForFile(file, password);
		return new CompressStatus<ZipFile>(zipFile, Status.OK);
	}

	/**
	 * The zip model the ZipFile itself works on (zip4j 1.3.3 keeps it private), so that entries
	 * written through it stay known to a later removeFile on the same ZipFile. A zip file whose
	 * headers cannot be read gives an IllegalStateException.
	 */
	public static ZipModel getZipModel(ZipFile zipFile) {
		try {
			zipFile.isEncrypted(); // reads the headers if not yet read
			// The field is read by reflection, which returns the ZipFile's own model object.
			Field field = ZipFile.class.getDeclaredField("zipModel");
			field.setAccessible(true);
			return (ZipModel) field.get(zipFile);
		} catch (Exception e) {
			throw new IllegalStateException("Error when read zip model of " + zipFile.getFile(), e);
		}
	}

	/**
	 * Copies the engine's entry into out, telling callBack each chunk written, then closes both
	 * (the input checks the CRC on close).
	 */
	public static void unzipFile(UnzipEngine engine, OutputStream out, de.innosystec.unrar.CallBack callBack)
			throws ZipException, IOException {
		InputStream in = engine.getInputStream();
		try {
			byte[] buffer = new byte[Constants.BSIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				// callBack receives the byte count of each chunk, not a running total.
				callBack.callBack(len);
			}
		} finally {
			// The nested finally closes out even when closing in throws, for example on a CRC
			// error; that error then reaches the caller.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	public void initialize(ZipFile zipFile) {
		// Setting the field first keeps initialize from opening the archive a second time through
		// testPassword.
		this.zipFile = zipFile;
		initialize();
	}

	/**
	 * Builds the entry tree, first opening the archive with the password registered for it when
	 * initialize(ZipFile) was not called. An archive that does not open has no entries.
	 */
	@Override
	protected void initialize() {
		super.initialize();
		if (zipFile == null) {
			// content is null when the test failed, so an archive with a wrong or missing password
			// gets no entries.
			zipFile = testPassword(file, getPasswordFromFile(file)).content;
		}
		if (zipFile == null) {
			return;
		}

		try {
			List<FileHeader> headers = new ArrayList<FileHeader>();
			for (Object o : zipFile.getFileHeaders()) {
				headers.add((FileHeader) o);
			}
			// shorter names first, so that a folder's own entry comes before what it holds
			Collections.sort(headers, new Comparator<FileHeader>() {
				@Override
				public int compare(FileHeader a, FileHeader b) {
					// Compares file-name lengths, so "a/" (length 2) sorts before "a/b.txt"
					// (length 7).
					return a.getFileName().length() - b.getFileName().length();
				}
			});

			for (FileHeader header : headers) {
				String path = header.getFileName();
				// Folder headers end with '/', which is dropped, so "a/" is added under the path
				// "a".
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				addEntry(path, new ZipEntryWrapper(zipFile, header));
			}
			// Set only after every header was added. A ZipException keeps the entries added so far
			// and sets no cached reference.
			cachedZipFile = new WeakReference<CompressFileWrapper>(this);
		} catch (ZipException e) {
			Log.e("com.draravel.fm", "Error when read zip file: " + file.getPath(), e);
		}
	}

	@Override
	protected CompressEntryWrapper newFolderEntry() {
		// it has no header, yet it is there: the paths of the entries it holds name it
		return new ZipEntryWrapper(zipFile) {
			@Override
			public boolean exists() {
				return true;
			}
		};
	}

	/**
	 * The entry of that name, or one to be written by saveFile or mkdir.
	 */
	@Override
	public IFileWrapper getFile(Context ctx, String fileName) {
		for (CompressEntryWrapper entry : getChildren()) {
			// Names are compared exactly, with case.
			if (fileName.equals(entry.getName())) {
				return entry;
			}
		}

		// The new entry has no header; it is tied to this archive's ZipFile and has this wrapper
		// as its parent.
		CompressEntryWrapper emptyChild = new ZipEntryWrapper(zipFile);
		emptyChild.name = fileName;
		emptyChild.parent = this;
		return emptyChild;
	}

	@Override
	public boolean isEncrypted() {
		try {
			getChildren();
			// An archive that could not be opened counts as encrypted, and so does a ZipException
			// during the check.
			return zipFile == null || zipFile.isEncrypted();
		} catch (ZipException e) {
			return true;
		}
	}
}
