/*
 * Builds an AlertDialog with a custom title view (icon and text) and a body that the subclass
 * inflates. onCreate inflates the title layout and keeps its text and icon views. It then installs
 * the subclass body before the framework builds the dialog. onStart runs on every show: it rewires
 * the buttons registered as kept open, then calls prepareTitle and prepareContents. setTitle works
 * both before and after creation, because the text is kept in a field and pushed into the title
 * view once that view exists.
 */
package com.draravel.fm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.R;

/**
 * An alert dialog whose title (icon and text) and body the subclass makes. createContents() runs
 * once; prepareTitle() and prepareContents() run on every show, after the buttons exist.
 */
public abstract class BaseDialog extends AlertDialog {

	/**
	 * Kept so that text set before onCreate survives until prepareTitle shows it.
	 */
	private CharSequence title;
	private TextView titleView;
	private ImageView iconView;

	/** Buttons that run their listener without closing the dialog. */
	private final SparseArray<OnClickListener> keptOpen = new SparseArray<OnClickListener>();

	public BaseDialog(Context context) {
		super(context);
	}

	public void setButton(int which, int textRes, OnClickListener listener) {
		setButton(which, getContext().getText(textRes), listener);
	}

	/**
	 * @param dismiss false keeps the dialog open when the button is clicked, so that the listener
	 *            decides when to close it
	 */
	public void setButton(int which, int textRes, OnClickListener listener, boolean dismiss) {
		// The listener still goes to the platform so the button gets its text; for a kept-open
		// button, onStart later replaces the view's click handler.
		setButton(which, textRes, listener);
		if (!dismiss) {
			keptOpen.put(which, listener);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Inflated with no parent. setCustomTitle and setView must come before super.onCreate,
		// because that is where the AlertDialog lays out its title, body and buttons.
		View titleRoot = LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null, false);
		titleView = (TextView) titleRoot.findViewById(R.id.name);
		iconView = (ImageView) titleRoot.findViewById(R.id.icon);
		setCustomTitle(titleRoot);
		setView(createContents());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getButton only returns a view after super.onStart has installed the content. The
		// platform's own handler calls the listener and then dismisses; replacing it here runs
		// only the listener, so a button set with dismiss false stays open until the listener
		// calls dismiss().
		for (int i = 0; i < keptOpen.size(); i++) {
			final int which = keptOpen.keyAt(i);
			final OnClickListener listener = keptOpen.valueAt(i);
			getButton(which).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(BaseDialog.this, which);
					}
				}
			});
		}
		// Runs on every show, so a dialog shown again with new input is refreshed.
		prepareTitle(titleView, iconView);
		prepareContents();
	}

	protected abstract View createContents();

	protected abstract void prepareContents();

	/**
	 * Shows the text given to setTitle; an icon only where a subclass sets one.
	 */
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		titleView.setText(title);
	}
}
