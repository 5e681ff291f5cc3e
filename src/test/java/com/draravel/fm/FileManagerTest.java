/*
 * Drives the file browser under Robolectric against a real temporary folder, checking the listing,
 * navigation, the view and sort switches, multi-selection copy, activity results, help and the
 * startup cleanup. setUp builds the same tree each time, points the home preference at it and
 * empties the shared Clipboard, which as a singleton would otherwise carry entries from one test
 * into the next. The helpers read whichever of list or grid is shown and press toolbar buttons by
 * label. tap idles the main looper so posted work has run before the assertions.
 */
package com.draravel.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.fm.MyFileManager;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.model.IFileWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private File docs;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The sizes set the sort order tested later: a.txt is 10 bytes, B.txt 3, and .hidden and
		// inner.txt 1 each.
		home = tmp.newFolder("home");
		docs = new File(home, "docs");
		docs.mkdir();
		write(new File(docs, "inner.txt"), 1);
		write(new File(home, "a.txt"), 10);
		write(new File(home, "B.txt"), 3);
		write(new File(home, ".hidden"), 1);

		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Every activity these tests start opens this folder as home.
		prefs.edit().putString("home", home.getPath()).commit();
		Clipboard.getInstance().clear();
		// AsyncTasks (opening a file) run at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	private static void write(File file, int length) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// Zero-filled, since only the length matters, for the size text and the size sort.
		out.write(new byte[length]);
		out.close();
	}

	private static FileManager start() {
		// Launched as the launcher would, through the MyFileManager entry class, and taken through
		// create, start and resume by setup().
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setClass(RuntimeEnvironment.getApplication(), MyFileManager.class);
		return Robolectric.buildActivity(MyFileManager.class, launcher).setup().get();
	}

	private static void idle() {
		// Runs everything posted to the main looper, so UI updates and background results have
		// landed before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AbsListView shownList(FileManager fm) {
		AbsListView list = (AbsListView) fm.findViewById(R.id.entryList);
		// In grid display the list has no adapter, so the grid is the view in use.
		return list.getAdapter() != null ? list : (AbsListView) fm.findViewById(R.id.entryGrid);
	}

	private static List<String> names(FileManager fm) {
		List<String> names = new ArrayList<String>();
		AbsListView list = shownList(fm);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((IFileWrapper) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static void tap(FileManager fm, String name) {
		// Clicks by position in the current listing; an unknown name gives index -1.
		shownList(fm).performItemClick(null, names(fm).indexOf(name), 0);
		idle();
	}

	private static Button button(FileManager fm, int label) {
		LinearLayout toolbar = (LinearLayout) fm.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			Button button = (Button) toolbar.getChildAt(i);
			// Matches by label text in the current language; every toolbar child must be a Button
			// or the cast fails.
			if (fm.getString(label).contentEquals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + fm.getString(label));
	}

	private static String current(FileManager fm) {
		return fm.getCurrentFolder().getPath();
	}

	@Test
	public void startListsHomeSortedAndHidesHiddenFilesOnRequest() {
		FileManager fm = start();

		assertEquals(home.getPath(), current(fm));
		assertEquals(home.getPath(), fm.getTitle().toString());
		// The expected order puts folders first and then sorts names without regard to case (a.txt
		// before B.txt); hidden files are listed while showHidden is unset.
		assertEquals(Arrays.asList("docs", ".hidden", "a.txt", "B.txt"), names(fm));
		AbsListView list = shownList(fm);
		TextView details = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.path);
		// a.txt is 10 bytes, and 10 / 1024 rounds to 0.01 KB, which leads its details line.
		assertTrue(details.getText().toString(), details.getText().toString().startsWith("0.01 KB | "));

		prefs.edit().putBoolean("showHidden", false).commit();
		// In this check, .hidden drops out only after the refresh that follows the preference
		// change.
		shadowOf(fm).clickMenuItem(5); // refresh
		assertEquals(Arrays.asList("docs", "a.txt", "B.txt"), names(fm));
	}

	@Test
	public void openUpBackNextAndBackKeyLandOnTheRightFolders() {
		FileManager fm = start();
		assertFalse(button(fm, R.string.back).isEnabled());

		tap(fm, "docs");
		assertEquals(docs.getPath(), current(fm));
		assertEquals(Arrays.asList("inner.txt"), names(fm));

		// Up moves to the parent and records it in history, which is why back then returns to
		// docs.
		button(fm, R.string.up).performClick();
		assertEquals(home.getPath(), current(fm));
		button(fm, R.string.back).performClick();
		assertEquals(docs.getPath(), current(fm));
		button(fm, R.string.back).performClick();
		assertEquals(home.getPath(), current(fm));
		// At the oldest entry back is off again, while next still leads forward to docs.
		assertFalse(button(fm, R.string.back).isEnabled());
		button(fm, R.string.next).performClick();
		assertEquals(docs.getPath(), current(fm));

		// The back key walks history as the back button does, and it finishes the activity only
		// once no history is left.
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getPath(), current(fm));
		assertFalse(fm.isFinishing());
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(fm.isFinishing());
	}

	@Test
	public void gridSwitchAndSortOrderChangeTheListing() {
		FileManager fm = start();

		button(fm, R.string.grid).performClick();
		// The grid choice is stored as listDisplay false, and the toolbar then offers list in its
		// place.
		assertFalse(prefs.getBoolean("listDisplay", true));
		assertEquals(View.GONE, fm.findViewById(R.id.entryList).getVisibility());
		assertEquals(View.VISIBLE, fm.findViewById(R.id.entryGrid).getVisibility());
		assertEquals(4, names(fm).size());
		assertNotNull(button(fm, R.string.list));

		button(fm, R.string.sort).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1); // size
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // descending
		idle();
		// Descending by size gives 10, 3 and then 1 byte, with the docs folder still first.
		assertEquals(Arrays.asList("docs", "a.txt", "B.txt", ".hidden"), names(fm));
	}

	@Test
	public void multiSelectionCopiesTheTappedFiles() {
		FileManager fm = start();

		button(fm, R.string.multi).performClick();
		assertTrue(MultiSelectionHelper.getInstance().isMultiSelection());
		assertFalse(button(fm, R.string.copy).isEnabled());

		tap(fm, "a.txt");
		tap(fm, "B.txt");
		// The second tap on B.txt deselects it, leaving only a.txt; in multi-selection a tap
		// selects rather than opens, so the folder stays home.
		tap(fm, "B.txt");
		assertEquals(home.getPath(), current(fm));
		button(fm, R.string.copy).performClick();

		// Copying ends multi-selection, puts the one selected file on the Clipboard and shows
		// paste.
		assertFalse(MultiSelectionHelper.getInstance().isMultiSelection());
		assertEquals(1, Clipboard.getInstance().getContents().size());
		assertEquals("a.txt", Clipboard.getInstance().getContents().get(0).getName());
		assertEquals(View.VISIBLE, button(fm, R.string.paste).getVisibility());
	}

	@Test
	public void networkResultOpensThePlaceAndThemeChangeRestartsThere() {
		FileManager fm = start();

		shadowOf(fm).clickMenuItem(10); // network
		Intent request = shadowOf(fm).getNextStartedActivityForResult().intent;
		assertEquals(NetworkViewer.class.getName(), request.getComponent().getClassName());
		// The network screen's result carries a path extra, and a local folder path is opened as
		// well.
		shadowOf(fm).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", docs.getPath()));
		idle();
		assertEquals(docs.getPath(), current(fm));

		shadowOf(fm).clickMenuItem(4); // settings
		request = shadowOf(fm).getNextStartedActivityForResult().intent;
		assertEquals(FMPreference.class.getName(), request.getComponent().getClassName());
		// A theme change finishes this activity and restarts the launcher class at the folder that
		// was open (docs here), passed in the path extra.
		shadowOf(fm).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("ThemeChanged", true));
		assertTrue(fm.isFinishing());
		Intent restart = shadowOf(fm).getNextStartedActivity();
		assertEquals(MyFileManager.class.getName(), restart.getComponent().getClassName());
		assertEquals(docs.getPath(), restart.getStringExtra("path"));
	}

	@Test
	public void helpOpensItsPage() {
		FileManager fm = start();

		shadowOf(fm).clickMenuItem(6); // help
		Intent intent = shadowOf(fm).getNextStartedActivity();
		// Robolectric only records the started intent, so the help activity is built from it by
		// hand.
		FMHelp help = Robolectric.buildActivity(FMHelp.class, intent).setup().get();
		assertEquals("File Manager Help", ((TextView) help.findViewById(R.id.title)).getText().toString());
		// Only that some page was loaded is checked, not which one.
		assertNotNull(shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void startCleansOldCacheAndThumbnails() throws Exception {
		long now = System.currentTimeMillis();
		long day = 24L * 60 * 60 * 1000;
		File oldCache = new File(FileHelper.getCacheFolder(), "old");
		File newCache = new File(FileHelper.getCacheFolder(), "new");
		File oldThumb = new File(FileHelper.getThumbnailsFolder(), "old.png");
		File newThumb = new File(FileHelper.getThumbnailsFolder(), "new.png");
		for (File file : new File[] { oldCache, newCache, oldThumb, newThumb }) {
			file.getParentFile().mkdirs();
			write(file, 1);
		}
		// Each pair sits on either side of its folder's age limit: caches at 2 days and half a
		// day, thumbnails at 31 and 2 days, so the cleanup must keep each limit between them.
		oldCache.setLastModified(now - 2 * day);
		newCache.setLastModified(now - day / 2);
		oldThumb.setLastModified(now - 31 * day);
		newThumb.setLastModified(now - 2 * day);

		start();
		// Deletion may finish after start() returns, so the test polls for up to 50 × 100 ms = 5 s
		// for the old files to go.
		for (int i = 0; i < 50 && (oldCache.exists() || oldThumb.exists()); i++) {
			Thread.sleep(100);
		}
		assertFalse(oldCache.exists());
		assertFalse(oldThumb.exists());
		assertTrue(newCache.exists());
		assertTrue(newThumb.exists());
	}
}
