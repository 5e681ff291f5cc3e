/*
 * Drives the browser's create, rename, delete and details dialogs through the toolbar and
 * long-press menus of BrowserTestBase, then checks both the list on screen and the files on disk.
 * prepare fills home before each test; box holds one.txt of 1 byte and sub/two.txt of 2 bytes.
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import com.draravel.fm.R;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

public class FileJobsTest extends BrowserTestBase {

	@Override
	protected void prepare() throws Exception {
		write(new File(home, "a.txt"), "a");
		write(new File(home, "box/one.txt"), "1");
		write(new File(home, "box/sub/two.txt"), "22");
	}

	/**
	 * Builds a condition for waitUntil that holds once the name's presence in the list equals
	 * shown, so one helper waits for an entry either to appear or to vanish after a background
	 * job.
	 */
	private Callable<Boolean> listing(final String name, final boolean shown) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return listed(name) == shown;
			}
		};
	}

	@Test
	public void createFolderAndFile() throws Exception {
		toolbar(R.string.create);
		menu(R.string.newDir);
		type("docs");
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(listing("docs", true));
		assertTrue(new File(home, "docs").isDirectory());

		toolbar(R.string.create);
		menu(R.string.newFile);
		type("note.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(listing("note.txt", true));
		assertTrue(new File(home, "note.txt").isFile());
	}

	@Test
	public void emptyOrTakenNameIsRefused() throws Exception {
		toolbar(R.string.create);
		menu(R.string.newDir);
		// The button is fetched once and checked after each typing: disabled for the empty field,
		// for a.txt that already exists in home, and for blanks, enabled for the free name b.
		Button ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		type("a.txt");
		assertFalse(ok.isEnabled());
		type("  ");
		assertFalse(ok.isEnabled());
		type("b");
		assertTrue(ok.isEnabled());
	}

	@Test
	public void rename() throws Exception {
		longPress("a.txt");
		menu(R.string.rename);
		type("b.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(listing("b.txt", true));
		assertFalse(listed("a.txt"));
		assertTrue(new File(home, "b.txt").isFile());
	}

	@Test
	public void deleteAfterConfirmation() throws Exception {
		longPress("box");
		menu(R.string.delete);
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("box"));
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(listing("box", false));
		assertFalse(new File(home, "box").exists());
	}

	@Test
	public void folderDetailsCountTheFilesBelow() throws Exception {
		longPress("box");
		menu(R.string.details);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(dialog().getWindow().getDecorView()).contains("Contains: 2 files");
			}
		});
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Size: 0.00 KB (3 Bytes)"));
	}
}
