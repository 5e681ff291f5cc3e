package com.draravel.fm.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.draravel.fm.R;
import com.draravel.fm.dialog.BrowserTestBase;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class ShareTest extends BrowserTestBase {

	@Override
	protected void prepare() throws Exception {
		write(new File(home, "a.png"), "A");
		write(new File(home, "b.png"), "B");
	}

	private Intent sent(String action) {
		Intent chooser = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, intent.getAction());
		// Both files are PNGs, so one type covers the whole share.
		assertEquals("image/*", intent.getType());
		return intent;
	}

	@Test
	public void shareOneFile() throws Exception {
		longPress("a.png");
		menu(R.string.share);
		Uri uri = sent(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(new File(home, "a.png")), uri);
	}

	@Test
	public void shareTwoFiles() throws Exception {
		toolbar(R.string.multi);
		tap("a.png");
		tap("b.png");
		toolbar(R.string.share);
		List<Uri> uris = sent(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
	}
}
