/*
 * Builds a small tree on Robolectric's external storage, fakes its capacity with ShadowStatFs, and
 * drives the SD analysis screen from the browser's menu. Rows are read as name plus size text
 * through the adapter. The test opens a folder, deletes a file through the long-press menu and its
 * confirmation, then goes back up to check that sizes are recounted.
 */
package com.draravel.fm.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.SDAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 17: SD analysis lists the sizes of a folder tree, drills down, and deletes an entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SDAnalysisTest {

	/**
	 * Builds each row with getView, so the text is what the adapter would show, as "name size |
	 * share" strings.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.type)).getText());
		}
		return rows;
	}

	private static void write(File file, int length) throws Exception {
		// A string of length NUL characters turned into x, giving a file of exactly length bytes
		// in UTF-8.
		Screens.write(file, new String(new char[length]).replace('\0', 'x'));
	}

	@Test
	public void sizesDrillDownDelete() throws Exception {
		// Mounted state is set before the storage folder is asked for and used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		File big = new File(sd, "big");
		new File(big, "inner").mkdirs();
		write(new File(big, "a.bin"), 3000);
		write(new File(big, "inner/b.bin"), 2000);
		write(new File(sd, "small.txt"), 100);
		// 100 blocks of 4096 bytes
		ShadowStatFs.registerStats(sd, 100, 50, 50);
		Screens.runTasksAtOnce();

		FileManager fm = Screens.startFileManager(sd);
		shadowOf(fm).clickMenuItem(9);
		Intent request = shadowOf(fm).getNextStartedActivityForResult().intent;
		SDAnalysis analysis = Robolectric.buildActivity(SDAnalysis.class, request).setup().get();
		Screens.idle();
		ListView list = (ListView) analysis.findViewById(R.id.entryList);
		// folders first, then by size
		assertEquals("[big 4.88 KB | 1.22%, small.txt 0.10 KB | 0.02%]", rows(list).toString());

		list.performItemClick(null, 0, 0);
		Screens.idle();
		assertEquals(big.getPath(), analysis.getTitle().toString());
		// Inside big, the folder inner (2000 bytes, 1.95 KB, 0.49%) comes before a.bin (3000
		// bytes, 2.93 KB, 0.73%) although it is smaller.
		assertEquals("[inner 1.95 KB | 0.49%, a.bin 2.93 KB | 0.73%]", rows(list).toString());

		// Position 1 is a.bin; item 0 of its menu leads to a confirmation dialog whose positive
		// button deletes.
		Screens.longPress(list, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Screens.findList(menu.getWindow().getDecorView()).performItemClick(null, 0, 0);
		Screens.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertFalse(new File(big, "a.bin").exists());
		assertEquals("[inner 1.95 KB | 0.49%]", rows(list).toString());
		// A deletion sets RESULT_OK, so the browser can tell that something changed.
		assertEquals(Activity.RESULT_OK, shadowOf(analysis).getResultCode());

		// up again: the folder's size no longer counts the deleted file
		analysis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle();
		// big is now just inner's 2000 bytes, so 1.95 KB and 0.49%.
		assertEquals("[big 1.95 KB | 0.49%, small.txt 0.10 KB | 0.02%]", rows(list).toString());
	}
}
