/*
 * Holds the helpers the screen tests share. runTasksAtOnce must be called before a screen starts
 * for its AsyncTasks to run inline; idle and await drain the main looper, await also polling for
 * work that worker threads post; startFileManager launches the browser at a folder, and tap,
 * findList and longPress drive list views directly.
 */
package com.draravel.fm.screens;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.caltelix.fm.MyFileManager;
import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * What the screen tests share: background tasks run at once, waits for worker threads, the
 * launcher.
 */
final class Screens {

	private Screens() {
	}

	static void runTasksAtOnce() {
		// Every AsyncTask then runs on the thread that executes it, so its result is posted before
		// execute returns and one idle delivers it.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	static void idle() {
		// Runs only what is already due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (worker threads post to it). */
	static void await(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds with 25 ms sleeps, about five seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	static FileManager startFileManager(File folder) {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher activity class is used, with the start folder in the path extra.
		launcher.setClass(RuntimeEnvironment.getApplication(), MyFileManager.class);
		launcher.putExtra("path", folder.getPath());
		// setup runs the create, start and resume steps; the idle after it lets the first listing
		// be delivered.
		FileManager fm = Robolectric.buildActivity(MyFileManager.class, launcher).setup().get();
		idle();
		return fm;
	}

	static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Taps a file of the browser's list. */
	static void tap(FileManager fm, String name) {
		ListView list = (ListView) fm.findViewById(R.id.entryList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the exact name, case included; only the first match is clicked.
			if (((IFileWrapper) list.getAdapter().getItem(i)).getName().equals(name)) {
				// A null view is passed; the list's click listener gets the position only.
				list.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The list of a menu dialog (context menu, Open-as). */
	static ListView findList(View view) {
		// Depth-first: returns the first ListView met, or null if the tree holds none.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	static void longPress(ListView list, int position) {
		// Calls the listener directly instead of a touch, so it fails with a NullPointerException
		// if the list has none set.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		idle();
	}
}
