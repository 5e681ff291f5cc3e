/*
 * Shows a bookmark's path and an editable name, and writes the change to the bookmark database on
 * OK. setInput must be called before show, since prepareContents and the OK handler both read the
 * bookmark. In add mode OK inserts the entry; in edit mode OK updates the entry keyed by the
 * bookmark's path, and a Delete button removes it. After any write the registered listener is
 * told, so the caller can reload its list.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.R;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.db.BookmarkDAO;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.model.Bookmark;

/**
 * Names a bookmark and saves it. In edit mode it changes the name of a stored bookmark or removes
 * it.
 */
public class BookmarkDialog extends BaseDialog {

	public interface OnBookmarksChangedListener {
		void onBookmarksChanged();
	}

	private boolean edit;
	private Bookmark bookmark;
	private OnBookmarksChangedListener listener;
	private TextView text;
	private EditText input;

	public BookmarkDialog(Context context, boolean edit) {
		super(context);
		this.edit = edit;
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed label is written into the caller's own Bookmark object before saving.
				bookmark.label = input.getText().toString();
				save(false);
			}
		});
		if (edit) {
			setButton(DialogInterface.BUTTON_NEUTRAL, R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save(true);
				}
			});
		}
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	public void setInput(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	public void setOnBookmarksChangedListener(OnBookmarksChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * A helper is opened for each save and closed in finally, even when the DAO throws; the
	 * listener is only called when the write returned normally. remove wins over edit: Delete
	 * passes true and removes by path.
	 */
	private void save(boolean remove) {
		FileDBHelper helper = new FileDBHelper(getContext());
		try {
			BookmarkDAO dao = new BookmarkDAO(helper);
			if (remove) {
				dao.removeBookmark(bookmark.path);
			} else if (edit) {
				// Matched by path, so the path acts as the key and only the label changes.
				dao.updateBookmark(bookmark.path, bookmark);
			} else {
				dao.addBookmark(bookmark);
			}
		} finally {
			helper.close();
		}
		if (listener != null) {
			listener.onBookmarksChanged();
		}
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.new_name, null, false);
		text = (TextView) root.findViewById(R.id.text);
		input = (EditText) root.findViewById(R.id.input);
		return root;
	}

	@Override
	protected void prepareContents() {
		text.setText(getContext().getString(R.string.bookmarkName, FileParser.toDisplayedPath(bookmark.path)));
		input.setText(bookmark.getName());
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		// A fixed title and icon, whatever setTitle was given.
		titleView.setText(R.string.bookmark);
		iconView.setImageResource(R.drawable.l_bookmark);
	}
}
