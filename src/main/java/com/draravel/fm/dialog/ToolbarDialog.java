/*
 * Lists every toolbar action with a check box for visibility and an up arrow that swaps it with
 * the one above. Each showing reloads the stored set-up, so edits made and then cancelled are gone
 * the next time. OK writes the current list through ToolbarActionRegistry. The neutral button only
 * puts the default list on screen, and it is still saved only with OK.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ToolbarActionDescriptorStatus;
import com.draravel.fm.core.ToolbarActionRegistry;

import java.util.Collections;
import java.util.List;

/**
 * The toolbar buttons in their order: a tap shows or hides one, its arrow moves it up. OK saves
 * the set-up.
 */
public class ToolbarDialog extends BaseDialog {

	private List<ToolbarActionDescriptorStatus> descriptors;
	private POJOListAdapter<ToolbarActionDescriptorStatus> adapter;

	public ToolbarDialog(Context context) {
		super(context);
		setTitle(R.string.toolbarConf);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ToolbarActionRegistry.persistentToolbarActionDescriptors(descriptors, getContext());
			}
		});
		setButton(DialogInterface.BUTTON_NEUTRAL, R.string.restoreDefault, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDescriptors(ToolbarActionRegistry.loadDefaultToolbarActionDescriptors(getContext()));
			}
		}, false);
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	/**
	 * Keeps the list that the taps and up arrows change and passes that same list to the adapter,
	 * so an edit shows after notifyDataSetChanged.
	 */
	private void setDescriptors(List<ToolbarActionDescriptorStatus> descriptors) {
		this.descriptors = descriptors;
		adapter.setInput(descriptors);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected View createContents() {
		adapter = new POJOListAdapter<ToolbarActionDescriptorStatus>(getContext(), R.layout.toolbar_item) {
			@Override
			protected void bindView(View view, Context context, final ToolbarActionDescriptorStatus status) {
				((CheckBox) view.findViewById(R.id.check)).setChecked(status.visible);
				((ImageView) view.findViewById(R.id.icon)).setImageResource(status.descriptor.iconRes);
				((TextView) view.findViewById(R.id.name)).setText(status.descriptor.labelRes);
				view.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looked up at click time, since earlier swaps may have moved this row.
						// The top row, at index 0, stays put, while the row at index 3 trades
						// places with the one at index 2.
						int index = descriptors.indexOf(status);
						if (index > 0) {
							Collections.swap(descriptors, index, index - 1);
							// This is the adapter's own notifyDataSetChanged, because the listener
							// is created inside the adapter.
							notifyDataSetChanged();
						}
					}
				});
			}
		};
		ListView list = new ListView(getContext());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the flag of the tapped row; nothing is stored until OK.
				descriptors.get(position).visible = !descriptors.get(position).visible;
				adapter.notifyDataSetChanged();
			}
		});
		return list;
	}

	@Override
	protected void prepareContents() {
		// Created once by the settings screen, so the stored set-up is read on every show.
		setDescriptors(ToolbarActionRegistry.loadToolbarActionDescriptors(getContext()));
	}
}
