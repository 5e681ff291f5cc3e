/*
 * A transfer reports its progress deltas here, and learns of an abort either by polling isAborted
 * or through a registered callback.
 */
package com.draravel.fm.core;

/**
 * Receives the progress of a transfer as increments, and tells the transfer when it is aborted.
 */
public interface ProgressListener {

	public interface OnAbortListener {
		void onAbort();
	}

	void onProgress(long delta);

	boolean isAborted();

	void setOnAbortListener(OnAbortListener listener);
}
