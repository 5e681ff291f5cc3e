/*
 * Tells the user that some files could not be deleted. The caller fills in the file list, and OK
 * just closes the dialog.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.draravel.fm.R;

public class DeleteErrorDialog extends TextListDialog {

	public DeleteErrorDialog(Context context) {
		super(context);
		setText(R.string.deleteErrorDesc);
		setTitle(R.string.deleteError);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), (OnClickListener) null);
	}

}
