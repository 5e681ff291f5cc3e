/*
 * Fills list rows from IFileWrapper items, showing each entry's name, type icon and displayed
 * path. newView inflates a row through the superclass and stores its three subviews in a
 * ViewHolder tag. bindView depends on that tag, so it must only receive rows created by newView.
 * Text sizes are reapplied from ThemeManager on every bind.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;

import java.util.List;

public class FileListAdapter extends POJOListAdapter<IFileWrapper> {

	final class ViewHolder {
		TextView nameText;
		TextView pathText;
		ImageView iconView;
	}

	public FileListAdapter(Context context, int listItemResID) {
		super(context, listItemResID);
	}

	public FileListAdapter(Context context, int listItemResourceId, List<IFileWrapper> objects) {
		super(context, listItemResourceId, objects);
	}

	protected View newView(ViewGroup parent, int position) {
		View view = super.newView(parent, position);

		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.name);

		holder.iconView = (ImageView) view.findViewById(R.id.icon);
		holder.pathText = (TextView) view.findViewById(R.id.path);

		view.setTag(holder);

		return view;
	}

	protected void bindView(View view, Context context, IFileWrapper obj) {
		// The cast depends on newView having set this holder as the row's tag.
		ViewHolder holder = ((ViewHolder) view.getTag());

		holder.nameText.setText(obj.getName());
		holder.nameText.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_MULTI_LARGE));

		holder.iconView.setImageResource(PropertiesHelper.getIconResourceId(obj));

		// The raw path is passed through FileParser.toDisplayedPath before it is shown.
		holder.pathText.setText(FileParser.toDisplayedPath(obj.getPath()));
		holder.pathText.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_MULTI_SMALL));
	}

}
