// SKELETON (temporary base of placeholder wrappers; deleted when no placeholder is left)
package com.draravel.fm.model;

import android.content.Context;

import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SkeletonWrapper implements IFileWrapper {

	@Override
	public boolean canRead() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean canWrite() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean createNewFile() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean delete() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean exists() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean isDirectory() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean isHidden() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public long lastModified() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void setLastModified(long lastModified) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public long length() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public IFileWrapper[] listFiles() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean mkdir() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean mkdirs() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getPath() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public Object getContent() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public IFileWrapper getParentFile() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void toLocalFile(Context context, CallBack callBack) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public int getChildrenSize() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean hasParent() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean asyncLoad() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean checkExist(Context context, String name) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getPermission() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean validateIntegrity() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean supportCompress() {
		throw new UnsupportedOperationException("skeleton");
	}
}
