/*
 * Checks FileWrapper against a real temporary folder: listing with the hidden flag, sizes and
 * child counts, then saveFile's progress reports and its abort. write and read are shared with the
 * archive tests; read goes through openInputStream, so it works on any IFileWrapper.
 */
package com.draravel.fm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draravel.fm.core.ProgressListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void localFolderIsListedWithHiddenFlagAndSizes() throws Exception {
		File root = tmp.newFolder("home");
		write(new File(root, "a.txt"), "abc");
		write(new File(root, ".hidden"), "");
		new File(root, "sub").mkdir();
		write(new File(root, "sub/b.txt"), "b");

		Map<String, IFileWrapper> children = new HashMap<String, IFileWrapper>();
		for (IFileWrapper child : new FileWrapper(root).listFiles()) {
			children.put(child.getName(), child);
		}

		// Only the three direct children are listed; sub/b.txt counts only as sub's single child.
		assertEquals(3, children.size());
		assertEquals(3, children.get("a.txt").length());
		assertFalse(children.get("a.txt").isHidden());
		assertTrue(children.get(".hidden").isHidden());
		assertTrue(children.get("sub").isDirectory());
		assertEquals(1, children.get("sub").getChildrenSize());
		assertTrue(children.get("sub").supportCompress());
		assertEquals(new File(root, "sub").getPath(), children.get("sub").getPath());
	}

	@Test
	public void saveFileReportsEveryByteAndStopsWhenAborted() throws Exception {
		// One-element arrays, because the anonymous listener can only capture final locals yet
		// must add to the count, and the test must flip the abort flag later.
		final long[] progress = new long[1];
		final boolean[] aborted = new boolean[1];
		ProgressListener listener = new ProgressListener() {
			public void onProgress(long delta) {
				progress[0] += delta;
			}

			public boolean isAborted() {
				return aborted[0];
			}

			public void setOnAbortListener(OnAbortListener l) {
			}
		};
		byte[] data = new byte[100000];
		File copy = new File(tmp.getRoot(), "copy.bin");

		// 100000 zero bytes are written, and the deltas passed to onProgress add up to exactly
		// that length.
		new FileWrapper(copy).saveFile(new ByteArrayInputStream(data), data.length, 4, listener);
		assertEquals(data.length, copy.length());
		assertEquals(data.length, progress[0]);

		// With the listener aborted from the start, saveFile leaves the file at 0 bytes, so the
		// earlier 100000-byte copy is not kept.
		aborted[0] = true;
		new FileWrapper(copy).saveFile(new ByteArrayInputStream(data), data.length, 4, listener);
		assertEquals(0, copy.length());
	}

	/**
	 * Creates or overwrites the file with the text's UTF-8 bytes; the parent folder must already
	 * exist.
	 */
	static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static String read(IFileWrapper file) throws Exception {
		java.io.InputStream in = file.openInputStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
