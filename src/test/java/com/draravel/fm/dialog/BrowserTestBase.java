/*
 * Base for browser tests. Before each test it makes a new home folder, stores its path as the home
 * preference, calls prepare and then starts MyFileManager with a launcher intent, so the first
 * listing already shows the prepared files. Helpers find list rows by name, menu rows by label
 * resource, toolbar buttons by shown text, and act on the latest dialog. Each action drains the
 * main looper so its effects show at once, while background jobs are awaited with waitUntil.
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.fm.MyFileManager;
import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.model.IFileWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the browser from its launcher on a home folder of its own, and drives it as a user does:
 * long-press, context menu, toolbar and dialog buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new folder under tmp for each test, so nothing carries over from one test to the next.
	 */
	protected File home;
	protected FileManager fm;

	@Before
	public void startBrowser() throws Exception {
		home = tmp.newFolder("home");
		// Committed before the activity starts so that the activity's first listing uses this
		// home.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("home", home.getPath()).commit();
		prepare();
		// The activity started is MyFileManager, addressed by its class name through a MAIN and
		// LAUNCHER intent, the way a home screen launch would start it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MyFileManager.class.getName());
		fm = Robolectric.buildActivity(MyFileManager.class, launcher).setup().get();
		idle();
	}

	/** Files the test needs before the browser lists its home folder. */
	protected void prepare() throws Exception {
	}

	protected static File write(File file, String text) throws Exception {
		// Creates missing parent folders so that prepare can write to nested paths.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times, draining the main looper before each check and sleeping 20 ms between
	 * checks, about 10 seconds in all. It returns as soon as the condition holds and fails with
	 * "timed out" otherwise. Exceptions thrown by the condition pass through to the caller.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected void longPress(String name) {
		AbsListView list = (AbsListView) fm.findViewById(R.id.entryList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IFileWrapper) list.getAdapter().getItem(i)).getName().equals(name)) {
				// Calls the long-click listener directly with a null view, using the row index as
				// both position and id.
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				idle();
				return;
			}
		}
		fail(name + " is not listed");
	}

	protected void tap(String name) {
		AbsListView list = (AbsListView) fm.findViewById(R.id.entryList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IFileWrapper) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail(name + " is not listed");
	}

	/**
	 * Opening the folder can finish after the tap returns, so this waits until the current folder
	 * carries the given name.
	 */
	protected void open(final String folder) throws Exception {
		tap(folder);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return fm.getCurrentFolder().getName().equals(folder);
			}
		});
	}

	/** Taps a row of the open action list (context menu, create, open as). */
	protected void menu(int labelRes) {
		// Looks up the action list inside the latest dialog's window and matches rows by
		// Action.labelRes, not by their shown text.
		ListView list = findList(dialog().getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Action) list.getAdapter().getItem(i)).labelRes == labelRes) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail(fm.getString(labelRes) + " is not in the menu");
	}

	/** All the text the dialog shows. */
	protected static String texts(View view) {
		// Recurses through view groups. Each TextView, which includes buttons and edit fields
		// because they extend it, adds its text and a newline; other views add nothing.
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when the tree holds none.
	 */
	protected static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		}
		return null;
	}

	protected Button toolbarButton(int labelRes) {
		LinearLayout bar = (LinearLayout) fm.findViewById(R.id.toolbar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Every child of the toolbar is cast to Button and matched by its shown text against
			// the label string. Returns null when no button has the label.
			Button button = (Button) bar.getChildAt(i);
			if (button.getText().toString().equals(fm.getString(labelRes)))
				return button;
		}
		return null;
	}

	protected void toolbar(int labelRes) {
		Button button = toolbarButton(labelRes);
		// The button must be both shown and enabled, so an action that is hidden or disabled fails
		// the test instead of being clicked.
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		idle();
	}

	protected static AlertDialog dialog() {
		// The latest shown dialog, cast to AlertDialog; type and press act on it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills the field with id input in the latest dialog.
	 */
	protected static void type(String text) {
		((EditText) dialog().findViewById(R.id.input)).setText(text);
	}

	protected static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Waits for a progress job to end and close its dialog. */
	protected static void waitClosed(final Dialog dialog) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
	}

	/**
	 * True when any row of the current listing has exactly this name.
	 */
	protected boolean listed(String name) {
		AbsListView list = (AbsListView) fm.findViewById(R.id.entryList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IFileWrapper) list.getAdapter().getItem(i)).getName().equals(name))
				return true;
		}
		return false;
	}
}
