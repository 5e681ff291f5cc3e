/*
 * Runs the browser with the rootExplorer preference on, so the current folder is a ShellWrapper,
 * and checks permission editing, opening a file and switching the mode off again. prepare sets the
 * preference and gives a.txt the mode rw-r--r-- before each test. checkBoxes walks the view tree
 * depth first and collects check boxes in layout order, the order the test indexes them by.
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draravel.fm.R;
import com.draravel.fm.TextEditor;
import com.draravel.fm.model.ShellWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/**
 * Root mode through the machine's own su (the tests run as root).
 */
public class RootModeTest extends BrowserTestBase {

	@Override
	protected void prepare() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("rootExplorer", true).commit();
		File file = write(new File(home, "a.txt"), "A");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
	}

	private static void checkBoxes(View view, List<CheckBox> found) {
		if (view instanceof CheckBox) {
			found.add((CheckBox) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				checkBoxes(((ViewGroup) view).getChildAt(i), found);
		}
	}

	@Test
	public void browseThroughTheShellAndChangePermissions() throws Exception {
		assertTrue(fm.getCurrentFolder() instanceof ShellWrapper);
		assertTrue(listed("a.txt"));

		longPress("a.txt");
		menu(R.string.permission);
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		checkBoxes(dialog().getWindow().getDecorView(), boxes);
		// Box 0 starts checked and box 4 unchecked, matching rw-r--r--; checking box 4 and
		// confirming gives rw-rw-r-- on disk, so the nine boxes run read, write, execute for
		// owner, group and others.
		assertEquals(9, boxes.size());
		assertTrue(boxes.get(0).isChecked() && !boxes.get(4).isChecked());
		boxes.get(4).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, "a.txt").toPath())));

		// read through the shell, a file whose last line has no line break
		tap("a.txt");
		waitUntil(() -> shadowOf(fm).peekNextStartedActivity() != null);
		// The tap only records the intent that would start the editor, so the activity is built
		// from that intent here; its text is polled because it is filled in after setup.
		final TextEditor editor = Robolectric.buildActivity(TextEditor.class, shadowOf(fm).getNextStartedActivity()).setup().get();
		waitUntil(() -> "A".equals(((EditText) editor.findViewById(R.id.text)).getText().toString()));

		// switched off in Settings: back from them, the folder shown is a plain one again
		PreferenceManager.getDefaultSharedPreferences(fm).edit().putBoolean("rootExplorer", false).commit();
		shadowOf(fm).clickMenuItem(4);
		// The result goes back against the intent the menu item started for a result, as on a real
		// return, and the browser then shows a folder that is no longer a ShellWrapper.
		shadowOf(fm).receiveResult(shadowOf(fm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertFalse(fm.getCurrentFolder() instanceof ShellWrapper);
	}
}
