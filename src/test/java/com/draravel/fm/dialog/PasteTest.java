/*
 * Copies and cuts entries from home into dst, where a.txt and b.txt already hold "old", and
 * answers the dialogs each paste raises. A paste without conflict shows a PasteDialog that paste
 * waits out. A single conflicting copy raises a NewNameDialog, and several cut entries raise one
 * OverrideDialog per clashing name, which answer handles. Results are read back from disk.
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.draravel.fm.R;
import com.draravel.fm.core.Clipboard;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class PasteTest extends BrowserTestBase {

	@Override
	protected void prepare() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "b.txt"), "B");
		write(new File(home, "box/sub/two.txt"), "22");
		write(new File(home, "dst/a.txt"), "old");
		write(new File(home, "dst/b.txt"), "old");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Returns at once when the latest dialog is not a PasteDialog, so the caller can handle a
	 * conflict dialog that came up instead.
	 */
	private void paste() throws Exception {
		toolbar(R.string.paste);
		if (ShadowDialog.getLatestDialog() instanceof PasteDialog)
			waitClosed(dialog());
	}

	/**
	 * Matches the text naming this file, not just any OverrideDialog, because each conflict opens
	 * its own dialog and a press made too early would land on the previous one.
	 */
	private static void answer(final String name, int button) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof OverrideDialog && dialog().isShowing()
						&& texts(dialog().getWindow().getDecorView()).contains(name + " already exists");
			}
		});
		press(button);
	}

	@Test
	public void copyAnsweringANewNameThenOverride() throws Exception {
		longPress("a.txt");
		menu(R.string.copy);
		open("dst");

		paste();
		assertTrue(dialog() instanceof NewNameDialog);
		type("c.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		waitClosed(dialog());
		assertEquals("A", read(new File(home, "dst/c.txt")));
		assertEquals("old", read(new File(home, "dst/a.txt")));

		// The copy is still on the clipboard, so pasting again raises the conflict again; the
		// neutral button overwrites dst/a.txt with "A" and leaves the source in place.
		paste();
		press(DialogInterface.BUTTON_NEUTRAL);
		waitClosed(dialog());
		assertEquals("A", read(new File(home, "dst/a.txt")));
		assertTrue(new File(home, "a.txt").exists());
		assertTrue(listed("c.txt"));
	}

	@Test
	public void copyFolder() throws Exception {
		longPress("box");
		menu(R.string.copy);
		open("dst");
		paste();
		assertEquals("22", read(new File(home, "dst/box/sub/two.txt")));
		assertTrue(new File(home, "box/sub/two.txt").exists());
	}

	@Test
	public void cutManyAnsweringOverrideAndSkip() throws Exception {
		toolbar(R.string.multi);
		tap("a.txt");
		tap("b.txt");
		tap("box");
		toolbar(R.string.cut);
		open("dst");

		toolbar(R.string.paste);
		// Yes on a.txt moves it over the old one, no on b.txt keeps both files, and box meets no
		// conflict and moves whole; the finished cut empties the clipboard and hides the paste
		// button.
		answer("a.txt", DialogInterface.BUTTON_POSITIVE);
		answer("b.txt", DialogInterface.BUTTON_NEGATIVE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return listed("box");
			}
		});

		assertEquals("A", read(new File(home, "dst/a.txt")));
		assertFalse(new File(home, "a.txt").exists());
		assertEquals("old", read(new File(home, "dst/b.txt")));
		assertTrue(new File(home, "b.txt").exists());
		assertEquals("22", read(new File(home, "dst/box/sub/two.txt")));
		assertFalse(new File(home, "box").exists());
		assertTrue(Clipboard.getInstance().isEmpty());
		assertFalse(toolbarButton(R.string.paste).isShown());
	}
}
