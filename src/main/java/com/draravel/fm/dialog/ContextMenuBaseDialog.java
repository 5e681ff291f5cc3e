/*
 * Shows a list of actions in a ListView under a title with the icon and name of what they act on.
 * setInput may come before or after creation: the list is kept, and once the adapter exists it is
 * handed over with a data-change notice. Subclasses supply the title through setSelection, which
 * builds a MenuOwner, and may change the row layout through getMenuItemRes.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.core.POJOListAdapter;

import java.util.Collections;
import java.util.List;

/**
 * A list of actions under a title that shows what they act on. A tap closes the menu and runs the
 * action.
 */
public abstract class ContextMenuBaseDialog<T> extends BaseDialog {

	/**
	 * The icon and name shown in the title.
	 */
	public static abstract class MenuOwner<T> {
		protected T owner;

		public MenuOwner(T owner) {
			this.owner = owner;
		}

		public abstract int getIcon();

		public abstract String getName();
	}

	private MenuOwner<T> menuOwner;
	/**
	 * Empty rather than null, so an adapter made before any setInput still has a list.
	 */
	private List<Action> actions = Collections.emptyList();
	private POJOListAdapter<Action> adapter;

	public ContextMenuBaseDialog(Context context) {
		super(context);
	}

	public abstract void setSelection(T selection);

	public void setMenuOwner(MenuOwner<T> owner) {
		this.menuOwner = owner;
	}

	public void setInput(List<Action> actions) {
		this.actions = actions;
		if (adapter != null) {
			adapter.setInput(actions);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Read once in createContents; an override changes the layout of every row.
	 */
	protected int getMenuItemRes() {
		return R.layout.menu_item_thin;
	}

	@Override
	protected View createContents() {
		adapter = new POJOListAdapter<Action>(getContext(), getMenuItemRes(), actions) {
			@Override
			protected void bindView(View view, Context context, Action action) {
				((ImageView) view.findViewById(R.id.icon)).setImageResource(action.iconRes);
				((TextView) view.findViewById(R.id.name)).setText(action.labelRes);
			}
		};
		ListView list = new ListView(getContext());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closed first, so that a dialog the action opens is the one left on screen.
				dismiss();
				adapter.getItem(position).onAction();
			}
		});
		return list;
	}

	@Override
	protected void prepareContents() {
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		// With no owner, the title view is left as it was; the text given to setTitle is not
		// applied here.
		if (menuOwner != null) {
			titleView.setText(menuOwner.getName());
			iconView.setImageResource(menuOwner.getIcon());
		}
	}
}
