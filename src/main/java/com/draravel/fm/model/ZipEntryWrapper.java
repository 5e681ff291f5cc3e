/*
 * Represents one entry of a zip archive through zip4j, or an entry not yet written when it has no
 * file header. Metadata comes straight from the header, and a null header means the entry does not
 * exist and counts as a directory. mkdir and saveFile reopen the archive file, seek to the start
 * of the central directory and append a new entry, letting the library write the directory again
 * on finish; refresh then clears the shared cached zip so it is read anew. The entry's name inside
 * the zip is built by walking parent wrappers up to the ZipFileWrapper.
 */
package com.draravel.fm.model;

import android.content.Context;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.SplitOutputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jUtil;

public class ZipEntryWrapper extends CompressEntryWrapper {

	/**
	 * Null both for the archive root wrapper and for entries from getFile that have not been
	 * written yet.
	 */
	private FileHeader fileHeader = null;
	private ZipFile zipFile = null;

	ZipEntryWrapper(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	ZipEntryWrapper(ZipFile zipFile, FileHeader fileHeader) {
		this.zipFile = zipFile;
		this.fileHeader = fileHeader;
	}

	@Override
	public long lastModified() {
		// Header times are in DOS format and are converted; -1 when there is no header.
		return fileHeader != null ? Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime()) : -1;
	}
	
	@Override
	public void setLastModified(long lastModified) {
		try {
			if (fileHeader != null) {
				fileHeader.setLastModFileTime((int) Zip4jUtil.javaToDosTime(lastModified));
			}
		} catch (Throwable ignore) {
		}
	}

	@Override
	public long length() {
		return fileHeader != null ? fileHeader.getUncompressedSize() : 0;
	}

	@Override
	public Object getContent() {
		return fileHeader;
	}

	@Override
	public boolean isDirectory() {
		return fileHeader == null ? true : fileHeader.isDirectory();
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean exists() {
		return this.fileHeader != null;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		try {
			return zipFile.getInputStream(fileHeader);
		} catch (ZipException e) {
			throw (IOException) new IOException("Error when open zip input stream.").initCause(e);
		}
	}

	/**
	 * Appends an empty entry named by the in-zip path plus a trailing slash; seeking to the
	 * central directory offset lets the new local header overwrite the old directory, which finish
	 * writes again. Any failure returns false.
	 */
	@Override
	public boolean mkdir() {
		ZipOutputStream out = null;
		try {
			ZipModel model = ZipFileWrapper.getZipModel(zipFile);
			SplitOutputStream outStream = new SplitOutputStream(zipFile.getFile(), model.getSplitLength());
			out = new ZipOutputStream(outStream, model);
			outStream.seek(model.getEndCentralDirRecord().getOffsetOfStartOfCentralDir());
			ZipParameters parameters = new ZipParameters();
			parameters.setFileNameInZip(getFileNameInZip() + "/");
			parameters.setSourceExternalStream(true);
			out.putNextEntry(null, parameters);
			out.closeEntry();
			out.finish();
			refresh();
			return true;
		} catch (Throwable e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}

		return false;
	}

	private void refresh() {
		CompressFileWrapper.cachedZipFile = null;
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	/**
	 * Removes the header from the archive and this wrapper from the parent's child list; if
	 * removal throws but this is a directory with no children, it is still dropped from the list
	 * and reported as deleted.
	 */
	@Override
	public boolean delete() {
		try {
			zipFile.removeFile(fileHeader);
			fileHeader = null;
			getParentFile().getChildren().remove(this);
			refresh();
			return true;
		} catch (Throwable e) {
			if (isDirectory() && getChildren().size() == 0) {
				fileHeader = null;
				getParentFile().getChildren().remove(this);
				refresh();
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes any existing entry, appends a new one as mkdir does and copies the stream in BSIZE
	 * buffers. Byte totals are reported every refreshInterval reads and once more for the
	 * remainder: with interval 3 and 7 reads the listener gets two three-read totals, then the
	 * last read. On abort the entry is still closed with the bytes already written, and the header
	 * is read again afterwards.
	 */
	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		ZipOutputStream out = null;
		try {

			if (fileHeader != null) {
				zipFile.removeFile(fileHeader);
			}

			ZipModel model = ZipFileWrapper.getZipModel(zipFile);
			SplitOutputStream outStream = new SplitOutputStream(zipFile.getFile(), model.getSplitLength());
			out = new ZipOutputStream(outStream, model);
			outStream.seek(model.getEndCentralDirRecord().getOffsetOfStartOfCentralDir());
			ZipParameters parameters = new ZipParameters();
			parameters.setFileNameInZip(getFileNameInZip());
			parameters.setSourceExternalStream(true);
			out.putNextEntry(null, parameters);

			byte[] buffer = new byte[Constants.BSIZE];
			int len;

			int refreshCount = 0, totalCount = 0;

			while ((len = in.read(buffer)) != -1) {
				if (listener != null && listener.isAborted()) {
					break;
				}

				out.write(buffer, 0, len);

				refreshCount++;
				totalCount += len;

				if (refreshCount == refreshInterval) {
					refreshCount = 0;
					if (listener != null) {
						listener.onProgress(totalCount);
					}
					totalCount = 0;
				}
			}

			if (totalCount != 0 && listener != null) {
				listener.onProgress(totalCount);
			}

			out.closeEntry();
			out.finish();
			fileHeader = zipFile.getFileHeader(getFileNameInZip());
			refresh();
		} catch (ZipException e) {
			throw (IOException) new IOException("Error when retreive output stream from zip entry.").initCause(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Prefixes parent names up to, but not including, the ZipFileWrapper: entry c under b under a
	 * gives a/b/c.
	 */
	private String getFileNameInZip() {
		IFileWrapper parent = getParentFile();
		String name = getName();
		while (!(parent instanceof ZipFileWrapper)) {
			name = parent.getName() + '/' + name;
			parent = parent.getParentFile();
		}
		return name;
	}

	/**
	 * Returns a matching child, or a header-less wrapper with this name and parent that mkdir or
	 * saveFile can later create.
	 */
	@Override
	public IFileWrapper getFile(Context ctx, String fileName) {
		List<CompressEntryWrapper> entries = getChildren();
		for (CompressEntryWrapper entry : entries) {
			if (fileName.equals(entry.getName())) {
				return entry;
			}
		}

		CompressEntryWrapper emptyChild = new ZipEntryWrapper(zipFile);
		emptyChild.name = fileName;
		emptyChild.parent = this;
		return emptyChild;
	}

	@Override
	public boolean isEncrypted() {
		// Any error while checking is reported as encrypted.
		try {
			if (fileHeader != null) {
				return fileHeader.isEncrypted() || zipFile.isEncrypted();
			} else {
				return zipFile.isEncrypted();
			}
		} catch (Throwable e) {
		}
		return true;
	}

	@Override
	public boolean validateIntegrity() {
		return false;
	}

}
