/*
 * Bookmarks the docs folder from its context menu under a typed name, then opens the bookmark list
 * from the toolbar by building the activity the browser asked for. It renames and then removes the
 * bookmark through the dialog that a long press opens. bookmarks joins the rows with semicolons,
 * so an empty list gives "".
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import com.draravel.fm.BookmarkViewer;
import com.draravel.fm.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class BookmarkTest extends BrowserTestBase {

	@Override
	protected void prepare() throws Exception {
		new File(home, "docs").mkdirs();
	}

	private String bookmarks(BookmarkViewer viewer) {
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is compared by its toString, so a row must print as the bookmark's name.
			names.append(list.getItemAtPosition(i)).append(';');
		}
		return names.toString();
	}

	@Test
	public void bookmarkAFolderThenRenameAndRemoveIt() throws Exception {
		longPress("docs");
		menu(R.string.bookmark);
		type("My docs");
		press(DialogInterface.BUTTON_POSITIVE);

		toolbar(R.string.bookmarks);
		// The toolbar only started an intent. The viewer is built from that same intent so it
		// receives whatever the browser put in it.
		BookmarkViewer viewer = Robolectric.buildActivity(BookmarkViewer.class, shadowOf(fm).getNextStartedActivity()).setup().get();
		assertEquals("My docs;", bookmarks(viewer));

		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		// the long press is consumed, so it does not also open the bookmark
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		idle();
		type("Papers");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Papers;", bookmarks(viewer));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		// The neutral button of the long-press dialog removes the bookmark.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("", bookmarks(viewer));
	}
}
