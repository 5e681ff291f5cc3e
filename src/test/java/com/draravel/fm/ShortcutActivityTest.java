/*
 * Checks that a view link carrying a folder path opens that folder. ShortcutActivity passes the
 * path on to FileManager and finishes, and FileManager, built from the intent it started, lists
 * that folder's contents.
 */
package com.draravel.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.draravel.fm.model.IFileWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linkOpensTheFolderInTheBrowser() throws Exception {
		File folder = tmp.newFolder("linked");
		new File(folder, "inside.txt").createNewFile();
		// Background tasks run on the calling thread, so the looper idle below sees their results.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rfm://com.draravel.fm/view?path=" + folder.getPath()));
		ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, link).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(shortcut).getNextStartedActivity();
		assertTrue(shortcut.isFinishing());
		assertEquals(FileManager.class.getName(), started.getComponent().getClassName());

		// Robolectric only records the started intent, so the browser is built from it by hand to
		// see where it lands.
		FileManager fm = Robolectric.buildActivity(FileManager.class, started).setup().get();
		assertEquals(folder.getPath(), fm.getCurrentFolder().getPath());
		ListView list = (ListView) fm.findViewById(R.id.entryList);
		// The folder's one file is the first entry.
		assertEquals("inside.txt", ((IFileWrapper) list.getAdapter().getItem(0)).getName());
	}
}
