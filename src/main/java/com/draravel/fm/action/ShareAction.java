package com.draravel.fm.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.R;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the Action implementation for "Share" command.
 */
public class ShareAction extends SelectionAwareAction<Context> {

	/**
	 * Wildcard type used when the selected files differ in type or have a type outside the
	 * accepted list.
	 */
	public static final String MULTIPART_TYPE = "*/*";

	public final static List<String> ACCEPTABLE_SHARE_INBOUND_TYPES = Arrays.asList("image/*", "video/*");

	/**
	 * Instantiates a new {@link ShareAction}.
	 * 
	 * @param context
	 *            The context.
	 */
	public ShareAction(Context context, ActionType type) {
		super(R.drawable.l_share, R.string.share, R.drawable.d_share, context, type);
	}

	/**
	 * the single selection should be accessible file and not a directory.
	 */
	@Override
	protected boolean isSingleEnabled() {
		// Folders cannot be shared. The file need not be local, since toLocalFile supplies a URI
		// first.
		return selectedFile != null && !selectedFile.isDirectory();
	}

	/**
	 * Send the single selected file out using other app
	 */
	@Override
	protected void onSingleAction() {
		// Sharing happens in the callback, which supplies a URI and, when available, a local file
		// whose name becomes the subject.
		selectedFile.toLocalFile(context, new IFileWrapper.CallBack(context) {
			@Override
			public void callBack(Uri uri, File localFile) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				if (localFile != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, localFile.getName());
				}
				intent.setType(FileHelper.getSharedMIMEType(ShareAction.this.selectedFile));

				// Any failure, including no app to receive the share, is logged and reported with
				// a toast.
				try {
					ShareAction.this.context.startActivity(Intent.createChooser(intent,
							ShareAction.this.context.getText(R.string.shareUsing)));
				} catch (Throwable t) {
					Log.e("com.draravel.fm", "Error when sending file: ", t);
					Toast.makeText(ShareAction.this.context, R.string.operation_failed, Toast.LENGTH_LONG).show();
				}

			}
		});

	}

	/**
	 * All the multi-select files should be accessible.
	 */
	@Override
	protected boolean isMultiEnabled() {
		// Every item must be an existing java.io.File that is not a folder. An empty selection or
		// one failing item disables the action.
		if (!MultiSelectionHelper.getInstance().isEmpty()) {
			List<IFileWrapper> selections = new ArrayList<IFileWrapper>();
			selections.addAll(MultiSelectionHelper.getInstance().getSelections());
			for (IFileWrapper selection : selections) {
				if (!(selection.getContent() instanceof File)) {
					return false;
				}

				File file = (File) selection.getContent();
				if (!file.exists() || file.isDirectory()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Send the multi selected files out using other app
	 */
	@Override
	protected void onMultiAction() {
		ArrayList<Uri> files = new ArrayList<Uri>();
		// Check if all file types are the same type.
		String globalType = null;
		List<IFileWrapper> selections = new ArrayList<IFileWrapper>();
		selections.addAll(MultiSelectionHelper.getInstance().getSelections());
		for (IFileWrapper selection : selections) {
			// One non-local item ends the whole share without a message.
			if (!(selection.getContent() instanceof File)) {
				return;
			}
			File file = (File) selection.getContent();
			files.add(Uri.fromFile(file));
			// If all the file type can't be matched, send */* type.
			if (!MULTIPART_TYPE.equals(globalType)) {
				String type = FileHelper.getSharedMIMEType(selection);
				if (globalType == null) {
					globalType = type;
				} else if (!type.equals(globalType)) {
					globalType = MULTIPART_TYPE;
				}
			}
		}

		try {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			if (ACCEPTABLE_SHARE_INBOUND_TYPES.contains(globalType)) {
				intent.setType(globalType);
			} else {
				// if the type can not be handled, we apply multi-type instead.
				// to avoid ActivityNotFoundException.
				intent.setType(MULTIPART_TYPE);
			}
			context.startActivity(Intent.createChooser(intent, context.getText(R.string.shareUsing)));
		} catch (Throwable t) {
			Log.e("com.draravel.fm", "Error when sharing multiple files: ", t);
			Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
		}
	}

}
