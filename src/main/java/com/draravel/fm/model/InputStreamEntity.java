/*
 * Wraps a stream as an Apache HTTP request body that is written in chunks, reports progress and
 * can be cancelled through the listener's abort hook.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A request body read from a stream that reports each written chunk to the listener, and fails
 * the request when that listener aborts.
 */
public class InputStreamEntity extends org.apache.http.entity.InputStreamEntity implements ProgressListener.OnAbortListener {

	private ProgressListener listener;
	private boolean aborted = false;

	public InputStreamEntity(InputStream in, long length, ProgressListener listener) {
		super(in, length);

		this.listener = listener;
		if (this.listener != null) {
			this.listener.setOnAbortListener(this);
		}
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = getContent();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Checked after each read, so an abort stops the upload within one chunk of up to
				// 4096 bytes, and the request fails with an interrupted I/O error.
				if (aborted) {
					throw new InterruptedIOException("Upload aborted");
				}
				out.write(buffer, 0, len);

				if (listener != null) {
					listener.onProgress(len);
				}
			}
			out.flush();
		} finally {
			// The source stream is closed even when a write or the abort throws.
			in.close();
		}
	}

	@Override
	public void onAbort() {
		aborted = true;
	}
}
