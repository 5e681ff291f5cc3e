/*
 * Lists five MIME families (text, image, audio, video and any) for one local file. setSelection
 * sets the title through ContextMenuDialog and builds one file URI that all five actions share.
 * Picking one sends an ACTION_VIEW intent with that URI and a wildcard type, so the system offers
 * apps that claim that family. A failure to start anything ends in a short toast.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a local file that no application takes by its own type as text, image, audio, video or
 * anything.
 */
public class OpenAsDialog extends ContextMenuDialog {

	public OpenAsDialog(Context context) {
		super(context);
	}

	@Override
	public void setSelection(IFileWrapper selection) {
		super.setSelection(selection);
		// getContent must be a java.io.File here; the cast fails for any other wrapper.
		Uri uri = Uri.fromFile((File) selection.getContent());
		List<Action> actions = new ArrayList<Action>();
		actions.add(new OpenAsAction(R.drawable.ico_txt, R.string.typeText, uri, "text/*"));
		actions.add(new OpenAsAction(R.drawable.ico_jpg, R.string.typeImage, uri, "image/*"));
		actions.add(new OpenAsAction(R.drawable.ico_mp3, R.string.typeAudio, uri, "audio/*"));
		actions.add(new OpenAsAction(R.drawable.ico_avi, R.string.typeVideo, uri, "video/*"));
		actions.add(new OpenAsAction(R.drawable.x_unknown, R.string.typeOther, uri, "*/*"));
		setInput(actions);
	}

	private class OpenAsAction extends BaseAction<Context> {
		private Uri uri;
		private String type;

		OpenAsAction(int iconRes, int labelRes, Uri uri, String type) {
			// The dialog's context becomes the action's context, which onAction uses both to start
			// the activity and to show the toast.
			super(iconRes, labelRes, getContext());
			this.uri = uri;
			this.type = type;
		}

		@Override
		public void onAction() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, type);
			try {
				context.startActivity(intent);
			} catch (Throwable e) {
				Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
