/*
 * Runs searches from the browser's menu prompt and reads the names SearchViewer lists. Files are
 * spread over root and a subfolder, plus one outside root that must never match. Each search fills
 * the keyword and type, confirms, starts the requested SearchViewer and waits for its empty view,
 * which marks the search as done. A last search is started with only the path extra and must find
 * nothing.
 */
package com.draravel.fm.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.SearchViewer;
import com.draravel.fm.core.Constants;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.search.FileTypeFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 16: the search prompt of the browser finds files by name and by type under the current
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsByNameAndByType() throws Exception {
		File root = tmp.newFolder("root");
		File sub = new File(root, "sub");
		sub.mkdir();
		Screens.write(new File(root, "notes.txt"), "a");
		Screens.write(new File(sub, "Old-NOTES.md"), "b");
		Screens.write(new File(root, "photo.png"), "c");
		Screens.write(new File(sub, "pic.jpg"), "d");
		Screens.write(new File(root, "song.mp3"), "e");
		// This file also contains "note" but lies outside the searched folder, so it checks the
		// search stays under root.
		Screens.write(new File(tmp.getRoot(), "notes-outside.txt"), "f");

		FileManager fm = Screens.startFileManager(root);
		// The match ignores case and reaches subfolders, so Old-NOTES.md in sub is found with
		// notes.txt.
		assertEquals(names("notes.txt", "Old-NOTES.md"), search(fm, "note", FileTypeFilter.TYPE_ANY));
		// An empty keyword with a type filter matches every file of that type under root.
		assertEquals(names("photo.png", "pic.jpg"), search(fm, "", FileTypeFilter.TYPE_IMAGE));
		assertEquals(names("song.mp3"), search(fm, "", FileTypeFilter.TYPE_AUDIO));

		// started with no keyword and no type, it ends with nothing found
		Intent none = new Intent(fm, SearchViewer.class).putExtra(Constants.PATH, root.getPath());
		// The intent carries only the path, so the search has neither keyword nor type.
		final ListView list = (ListView) Robolectric.buildActivity(SearchViewer.class, none).setup().get().findViewById(R.id.entryList);
		// The empty view is the signal that the search has ended.
		Screens.await(() -> list.getEmptyView() != null);
		assertEquals(0, list.getCount());
	}

	/**
	 * Keeps the given order, the order the found list must match.
	 */
	private static List<String> names(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}

	private static List<String> search(FileManager fm, String keyword, int type) throws Exception {
		// The menu item with id 8 opens the search prompt.
		shadowOf(fm).clickMenuItem(8);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.keyword)).setText(keyword);
		((Spinner) prompt.findViewById(R.id.type)).setSelection(type);
		// Idling lets the spinner's selection reach its listener before the prompt is confirmed.
		Screens.idle();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();

		Intent request = shadowOf(fm).getNextStartedActivityForResult().intent;
		SearchViewer viewer = Robolectric.buildActivity(SearchViewer.class, request).setup().get();
		final ListView list = (ListView) viewer.findViewById(R.id.entryList);
		Screens.await(() -> list.getEmptyView() != null);
		// A search that finds something keeps the screen open.
		assertFalse(viewer.isFinishing());

		// the result is sorted by name, case aside
		List<String> found = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			found.add(((IFileWrapper) adapter.getItem(i)).getName());
		}
		// a long press is consumed, so it does not also open the file
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		return found;
	}
}
