/*
 * A multipart body part that copies an InputStream in 4096-byte chunks, passes each chunk's size
 * to a ProgressListener and stops early once that listener signals abort through onAbort.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamBody extends org.apache.http.entity.mime.content.InputStreamBody implements ProgressListener.OnAbortListener {

	private ProgressListener listener;
	private boolean aborted = false;

	public InputStreamBody(final InputStream in, final String filename, ProgressListener listener) {
		super(in, filename);

		this.listener = listener;
		if (this.listener != null) {
			// Registering itself lets the listener's abort set the flag that writeTo checks.
			this.listener.setOnAbortListener(this);
		}
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		try {
			byte[] tmp = new byte[4096];
			int l;
			// The abort flag is checked after each read, so one chunk read after an abort is
			// dropped. The finally block closes the source whether the copy finishes, is aborted
			// or fails.
			while ((l = getInputStream().read(tmp)) != -1 && !aborted) {
				out.write(tmp, 0, l);

				if (listener != null) {
					listener.onProgress(l);
				}
			}
			out.flush();
		} finally {
			getInputStream().close();
		}
	}

	@Override
	public void onAbort() {
		aborted = true;
	}
}
