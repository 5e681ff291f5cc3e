/*
 * Adapts a list of plain objects to list or grid views. It reports the list's size and items,
 * inflates one layout per new row, reuses recycled rows, and leaves filling each row to the
 * subclass's bindView.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Base on BaseAdapter to provide the standard functionality for  POJO Lists
 *
 */
public abstract class POJOListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> items;
	protected LayoutInflater mInflater;
	protected int mLayout;

	public POJOListAdapter(Context context, int layout) {
		// The default list is empty and immutable, so setInput must supply a new list before any
		// items are added.
		this(context, layout, Collections.<T> emptyList());
	}

	public POJOListAdapter(Context context, int layout, List<T> items) {
		mContext = context;
		this.items = items;
		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Swaps the list reference only and notifies no observers, so the view refreshes once
	 * notifyDataSetChanged is called.
	 */
	public void setInput(List<T> items) {
		this.items = items;
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when items move.
		return position;
	}

	/**
	 * bind Object to view at the position.
	 * 
	 * @param view
	 * @param context
	 * @param t
	 */
	protected abstract void bindView(View view, Context context, T t);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the end fail early with a message; a negative position fails in the list
		// itself.
		if (position >= getCount()) {
			throw new IllegalStateException("list do not have any element at position " + position);
		}

		View view;
		if (convertView == null) {
			view = newView(parent, position);
		} else {
			view = convertView;
		}

		T t = getItem(position);
		bindView(view, mContext, t);
		return view;
	}

	/**
	 * Override to vary the row view; position is not used here.
	 */
	protected View newView(ViewGroup parent, int position) {
		return mInflater.inflate(mLayout, parent, false);
	}

	/**
	 * get all items in this list.
	 * 
	 * @return
	 */
	public List<T> getItems() {
		return items;
	}

}
