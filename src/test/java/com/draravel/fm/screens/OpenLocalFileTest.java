package com.draravel.fm.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.draravel.fm.FileManager;
import com.draravel.fm.dialog.OpenAsDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Job 10: a local file goes to a viewer app by its MIME type; one of unknown type offers Open-as.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLocalFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensByTypeElseOffersOpenAs() throws Exception {
		File pdf = new File(tmp.getRoot(), "paper.pdf");
		File odd = new File(tmp.getRoot(), "data.qqq");
		Screens.write(pdf, "%PDF");
		Screens.write(odd, "?");
		// Set before the browser starts so its folder listing runs inline and both files are
		// listed when tapped.
		Screens.runTasksAtOnce();
		FileManager fm = Screens.startFileManager(tmp.getRoot());

		Screens.tap(fm, "paper.pdf");
		// The type is taken from the .pdf extension; the file only holds a few marker bytes.
		Intent view = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdf), view.getData());

		Screens.tap(fm, "data.qqq");
		// Null shows the tap started no activity, which is why the dialog is looked for next.
		assertNull(shadowOf(fm).getNextStartedActivity());
		Dialog openAs = ShadowDialog.getLatestDialog();
		assertTrue(openAs instanceof OpenAsDialog);
		// the second choice is "image"
		Screens.findList(openAs.getWindow().getDecorView()).performItemClick(null, 1, 0);
		Screens.idle();
		Intent asImage = shadowOf(fm).getNextStartedActivity();
		assertEquals("image/*", asImage.getType());
		assertEquals(Uri.fromFile(odd), asImage.getData());
	}
}
