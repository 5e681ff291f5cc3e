/*
 * Uses the launcher's intent, adding a path extra when the path property is set, and lets the
 * looper and background threads run for about two seconds. It then reads the toolbar and the
 * adapter straight from the views and renders the decor view into an ARGB bitmap. It asserts
 * nothing; the printed output and the picture are its result. The fixed screen qualifiers give the
 * window a known size, so pictures from different runs can be compared.
 */
package com.draravel.fm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltelix.fm.MyFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts the program as the launcher does, prints the screen's listing and saves a
 * picture of it. Run it with (path and shot are optional):
 * mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -Dpath=/some/folder -Dshot=screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartProgram {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), MyFileManager.class);
		String path = System.getProperty("path");
		if (path != null && path.length() > 0) {
			// Made absolute, so a relative value resolves against the directory the test runs in.
			intent.putExtra("path", new File(path).getAbsolutePath());
		}

		FileManager fm = Robolectric.buildActivity(MyFileManager.class, intent).setup().get();
		// let the listing and the thumbnails (background threads) settle
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of idling plus a 100 ms sleep make about 2 s: the idle delivers posted
			// results, and the sleep gives background threads time to post them.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		System.out.println("Folder: " + fm.getTitle());
		StringBuilder buttons = new StringBuilder();
		LinearLayout toolbar = (LinearLayout) fm.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			TextView button = (TextView) toolbar.getChildAt(i);
			if (button.getVisibility() == View.VISIBLE) {
				// Hidden buttons are left out, and disabled ones are marked (off).
				buttons.append('[').append(button.getText()).append(button.isEnabled() ? "" : " (off)").append("] ");
			}
		}
		System.out.println("Toolbar: " + buttons);

		AbsListView list = (AbsListView) fm.findViewById(R.id.entryList);
		// Whichever of list and grid has an adapter is the one in use.
		if (list.getAdapter() == null) {
			list = (AbsListView) fm.findViewById(R.id.entryGrid);
		}
		ListAdapter adapter = list.getAdapter();
		System.out.println(adapter.getCount() + " entries:");
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter rather than read off the screen, so entries
			// scrolled out of view are printed too; the details text is left out when a row has
			// none.
			View row = adapter.getView(i, null, list);
			TextView details = (TextView) row.findViewById(R.id.path);
			System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
					+ (details == null ? "" : "    " + details.getText()));
		}

		View decor = fm.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Without the shot property the picture goes to target/start-screen.png, and its folder is
		// created if missing.
		File shot = new File(System.getProperty("shot", "target/start-screen.png")).getAbsoluteFile();
		shot.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(shot);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Closed even if compress throws.
			out.close();
		}
		System.out.println("Screen saved to " + shot);
	}
}
