/*
 * Reuses the folder details' background count for the items in the multi-selection. The
 * selection's items are copied when the dialog is made, so later changes to the selection do not
 * change what is counted. count sums every item into one TaskInfo, and getDetails shows the item
 * count, the file count and the total size.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The number of selected items, and the count and size of the files in them.
 */
public class MultiDetailsDialog extends FolderDetailsDialog {

	private List<IFileWrapper> selections = new ArrayList<IFileWrapper>();

	public MultiDetailsDialog(Context context) {
		super(context);
		// The helper's items are copied into this dialog's own list.
		selections.addAll(MultiSelectionHelper.getInstance().getSelections());
	}

	@Override
	protected void count(FileHelper.TaskInfo info) {
		// Every item adds into the same TaskInfo, so its size and length end up as totals.
		for (IFileWrapper selection : selections) {
			FileHelper.getTaskInfo(selection, info, null);
		}
	}

	@Override
	protected String getDetails() {
		Context context = getContext();
		return context.getString(R.string.detailSelected, selections.size()) + '\n' + getContains() + '\n'
				+ context.getString(R.string.detailSize, getSize());
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		titleView.setText(R.string.multiSelection);
		iconView.setImageResource(R.drawable.icon);
	}
}
