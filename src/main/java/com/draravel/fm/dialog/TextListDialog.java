/*
 * Shows a message from a string resource above a list of files drawn with FileListAdapter; callers
 * set the text and the files.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.core.FileListAdapter;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.model.IFileWrapper;

import java.util.List;

/**
 * A line of text above a list of files.
 */
public class TextListDialog extends BaseDialog {
	POJOListAdapter<IFileWrapper> adapter;

	private TextView textView;
	private int textRes;

	public TextListDialog(Context context) {
		super(context);
		// Created here rather than in createContents, so that setFiles works before the views
		// exist.
		adapter = new FileListAdapter(context, R.layout.file);
	}

	public void setText(int textRes) {
		this.textRes = textRes;
	}

	public void setFiles(List<IFileWrapper> files) {
		adapter.setInput(files);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.text_list, null, false);
		textView = (TextView) root.findViewById(R.id.text);
		((ListView) root.findViewById(R.id.list)).setAdapter(adapter);
		return root;
	}

	@Override
	protected void prepareContents() {
		// 0 means no message was set, and the layout's own text is left as it is.
		if (textRes != 0) {
			textView.setText(textRes);
		}
	}
}
