/*
 * Drives the browser into a zip built on disk and checks what its entries open. setUp writes two
 * PNGs, two text files, a nested text file and a pdf into a.zip, starts the browser at its folder
 * and taps the zip so its entries are listed. The image test opens the gallery from the tapped
 * entry's intent, checks pinch zoom, the double-tap fit and paging. The text test saves twice into
 * the zip, reads the archive back with ZipFile, then restarts the browser and opens a sibling
 * entry and nested folders that exist only as entry paths.
 */
package com.draravel.fm.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.draravel.fm.FileManager;
import com.draravel.fm.ImageGallery;
import com.draravel.fm.R;
import com.draravel.fm.TextEditor;
import com.draravel.fm.view.TouchImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Job 10: an image inside a zip opens in the gallery, which moves to the next image; a text file
 * inside a zip opens in the editor and is saved back into the zip; back in the browser, the
 * zip's folders and its other entries still open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchivedFileViewerTest {

	/**
	 * Holds the root folder and the zip; it is deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip;
	private FileManager fm;

	@Before
	public void setUp() throws Exception {
		File root = tmp.newFolder("root");
		zip = new File(root, "a.zip");
		// Entry order matters: the gallery starts at b.png with previous disabled, and after one
		// next it reaches c.png with next disabled. So the text, pdf and nested entries are not
		// among its images.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		put(out, "b.png", png(40, 20));
		put(out, "c.png", png(30, 10));
		put(out, "note.txt", "first line".getBytes("UTF-8"));
		put(out, "other.txt", "second".getBytes("UTF-8"));
		put(out, "f/g/h.txt", "deep".getBytes("UTF-8"));
		put(out, "z.pdf", "last".getBytes("UTF-8"));
		out.close();

		// Set before the browser starts so its background listing runs inline and the zip's
		// entries are ready when tapped.
		Screens.runTasksAtOnce();
		fm = Screens.startFileManager(root);
		Screens.tap(fm, "a.zip");
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 is ignored for PNG; only the pixel size matters to the assertions.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}

	/**
	 * Returns the intent the tap started, or null if it started none; reading it also removes it,
	 * so each call sees only newer starts.
	 */
	private Intent tap(String name) {
		Screens.tap(fm, name);
		return shadowOf(fm).getNextStartedActivity();
	}

	/** One touch event with a finger at each x (all at y 100). */
	private static void touch(View view, long time, int action, float... xs) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			points[i] = new MotionEvent.PointerCoords();
			points[i].x = xs[i];
			points[i].y = 100;
		}
		// Down time 0, no meta or button state, precision 1 on both axes, and device, edge flags,
		// source and flags all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, xs.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void imageOpensInGallery() throws Exception {
		Intent intent = tap("b.png");
		assertEquals(ImageGallery.class.getName(), intent.getComponent().getClassName());

		ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, intent).setup().get();
		Screens.idle();
		TouchImageView image = (TouchImageView) gallery.findViewById(R.id.image);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertFalse(gallery.findViewById(R.id.previous).isEnabled());

		// pinch: fingers 100px apart spread to 200px double the size; a double tap fits it again
		int fit = image.getDrawable().getBounds().width();
		assertEquals(40, fit);
		touch(image, 0, MotionEvent.ACTION_DOWN, 100);
		// The index shifted into the action marks pointer 1 as the finger going down, so the
		// two-finger gesture starts with fingers 100 px apart (100 and 200).
		touch(image, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
		// Fingers move to 50 and 250, 200 px apart: the spread ratio is 200 / 100 = 2, so the
		// drawn width goes from 40 to 80.
		touch(image, 20, MotionEvent.ACTION_MOVE, 50, 250);
		touch(image, 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250);
		touch(image, 40, MotionEvent.ACTION_UP, 50);
		assertEquals(2 * fit, image.getDrawable().getBounds().width());
		// Two taps at the same x, at 1000 and 1100 ms and 100 ms apart, make a double tap that
		// restores the fitted width.
		for (long t = 1000; t <= 1100; t += 100) {
			touch(image, t, MotionEvent.ACTION_DOWN, 150);
			touch(image, t + 10, MotionEvent.ACTION_UP, 150);
		}
		assertEquals(fit, image.getDrawable().getBounds().width());

		// Paging loads a new bitmap off the main thread; idling delivers it before the width is
		// read.
		gallery.findViewById(R.id.next).performClick();
		Screens.idle();
		assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(gallery.getTitle().toString().startsWith("c.png"));
		assertFalse(gallery.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void textIsEditedAndSavedIntoTheZip() throws Exception {
		// The tap on a text entry starts the editor, not a viewer app.
		Intent intent = tap("note.txt");
		assertEquals(TextEditor.class.getName(), intent.getComponent().getClassName());

		TextEditor editor = Robolectric.buildActivity(TextEditor.class, intent).setup().get();
		Screens.idle();
		EditText text = (EditText) editor.findViewById(R.id.text);
		assertEquals("first line", text.getText().toString());

		text.setText("changed line");
		editor.findViewById(R.id.save).performClick();
		Screens.idle();

		// a second save in the same visit replaces the entry again and leaves the others readable
		text.setText("changed again");
		editor.findViewById(R.id.save).performClick();
		Screens.idle();

		// Reading the written archive after the second save checks both the replaced entry and
		// that the untouched entries, including the nested one, survived the rewrite.
		ZipFile read = new ZipFile(zip);
		assertEquals("changed again", read(read, "note.txt"));
		assertEquals("second", read(read, "other.txt"));
		assertEquals("deep", read(read, "f/g/h.txt"));
		read.close();

		// back in the browser, the other entries and the folders that only paths name open
		ShadowInstrumentation.getInstrumentation().callActivityOnRestart(fm);
		Screens.idle();
		Intent view = tap("z.pdf");
		// The pdf's intent carries a file path on disk, so the entry has been extracted before the
		// intent was sent.
		assertEquals("last", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
		// "f" has no entry of its own in the zip, only the prefix of f/g/h.txt, so it has no time
		// and reports -1.
		assertEquals(-1, fm.getCurrentFolder().getFile(fm, "f").lastModified()); // shown as N/A
		Screens.tap(fm, "f");
		Screens.tap(fm, "g");
		assertEquals("h.txt", fm.getCurrentFolder().listFiles()[0].getName());
	}

	private static String read(ZipFile zip, String name) throws Exception {
		InputStream in = zip.getInputStream(zip.getEntry(name));
		// The \A delimiter matches only at the start of input, so the one token is the whole
		// entry.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
