// Stands in for the old Box Android library v1 (com.box.androidlib), which no registry serves.
// Written from the calls of model/BoxWrapper: the listeners it passes to Box and the callbacks it overrides.
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public final class ResponseListeners {

	public interface ResponseListener {
		void onIOException(IOException ex);
	}

	/** status is the text of the answer's &lt;status&gt; element. */
	public interface StatusListener extends ResponseListener {
		void onComplete(String status);
	}

	public interface GetAccountTreeListener extends ResponseListener {
		void onComplete(BoxFolder boxFolder, String status);
	}

	public interface GetFileInfoListener extends ResponseListener {
		void onComplete(BoxFile boxFile, String status);
	}

	public interface CreateFolderListener extends ResponseListener {
		void onComplete(BoxFolder boxFolder, String status);
	}

	public interface FileUploadListener extends ResponseListener {
		void onComplete(BoxFile boxFile, String status);

		/** Bytes sent so far, counted from the start of the upload. */
		void onProgress(long bytesTransferredCumulative);

		void onMalformedURLException(MalformedURLException ex);

		void onFileNotFoundException(FileNotFoundException ex);
	}

	public interface DeleteListener extends StatusListener {
	}

	public interface RenameListener extends StatusListener {
	}

	public interface MoveListener extends StatusListener {
	}

	public interface CopyListener extends StatusListener {
	}
}
