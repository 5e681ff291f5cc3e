/*
 * Checks that zip archives act as folders through FileHelper.toFile: folders implied only by entry
 * names are listed and read, and new files, new folders and deletions go into the archive and show
 * when it is opened again. The password test makes an encrypted archive with zip4j and checks
 * testPassword and newInstance. names puts child names in a TreeSet, so comparisons are sorted
 * whatever the listing order.
 */
package com.draravel.fm.model;

import static com.draravel.fm.model.FileWrapperTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draravel.fm.core.FileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

@RunWith(RobolectricTestRunner.class)
public class ZipFileWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context = RuntimeEnvironment.getApplication();

	@Test
	public void zipIsBrowsedAndEditedAsAFolder() throws Exception {
		File zip = new File(tmp.getRoot(), "a.zip");
		// Only file entries are written; dir and dir/sub exist as prefixes of the names, not as
		// entries of their own.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] { "top.txt", "dir/b.txt", "dir/sub/c.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(("content of " + name).getBytes("UTF-8"));
		}
		out.close();

		IFileWrapper dir = FileHelper.toFile(context, zip.getPath() + "/dir");
		assertTrue(dir instanceof CompressEntryWrapper);
		assertTrue(dir.isDirectory());
		assertEquals(zip.getPath() + "/dir", dir.getPath());
		assertEquals("[b.txt, sub]", names(dir).toString());
		assertEquals("content of dir/b.txt", read(FileHelper.toFile(context, zip.getPath() + "/dir/b.txt")));
		// Indexes listFiles directly, so it counts on sub coming after b.txt in the listing order.
		assertEquals("content of dir/sub/c.txt", read(dir.listFiles()[1].listFiles()[0]));

		byte[] data = "pasted".getBytes("UTF-8");
		dir.getFile(context, "new.txt").saveFile(new ByteArrayInputStream(data), data.length, 4, null);
		assertTrue(dir.getFile(context, "made").mkdir());
		// the same tree goes on working on the archive it has just written
		IFileWrapper top = ((CompressFileWrapper) dir.getParentFile()).getEntry("top.txt");
		assertTrue(top.delete());

		// Reopening from the path shows all three changes: top.txt gone from the root, new.txt
		// holding its bytes, the empty folder made, and the untouched b.txt still readable.
		IFileWrapper root = FileHelper.toFile(context, zip.getPath());
		assertEquals("[dir]", names(root).toString());
		dir = FileHelper.toFile(context, zip.getPath() + "/dir");
		assertEquals("[b.txt, made, new.txt, sub]", names(dir).toString());
		assertEquals("pasted", read(dir.getFile(context, "new.txt")));
		assertEquals("content of dir/b.txt", read(dir.getFile(context, "b.txt")));
		assertTrue(dir.getFile(context, "made").isDirectory());
	}

	@Test
	public void passwordIsTestedAndKeptForReading() throws Exception {
		File zip = new File(tmp.getRoot(), "secret.zip");
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword("right");
		parameters.setFileNameInZip("s.txt");
		parameters.setSourceExternalStream(true);
		new ZipFile(zip).addStream(new ByteArrayInputStream("hidden".getBytes("UTF-8")), parameters);

		// A missing password and a wrong one both give WRONG_PASSWORD, while a file that does not
		// exist gives ERROR, so the two cases stay apart.
		assertEquals(CompressFileWrapper.Status.WRONG_PASSWORD, ZipFileWrapper.testPassword(zip, null).status);
		assertEquals(CompressFileWrapper.Status.WRONG_PASSWORD, ZipFileWrapper.testPassword(zip, "wrong").status);
		assertEquals(CompressFileWrapper.Status.ERROR,
				ZipFileWrapper.testPassword(new File(tmp.getRoot(), "none.zip"), null).status);

		CompressFileWrapper.CompressStatus<? extends CompressFileWrapper> opened = CompressFileWrapper.newInstance(
				context, zip, "right", true);
		assertEquals(CompressFileWrapper.Status.OK, opened.status);
		// With the right password the archive opens as OK and is marked encrypted, and the entry
		// then reads without the password being given again.
		assertTrue(opened.content.isEncrypted());
		assertEquals("hidden", read(opened.content.getEntry("s.txt")));
	}

	private static Set<String> names(IFileWrapper folder) {
		Set<String> names = new TreeSet<String>();
		for (IFileWrapper child : folder.listFiles()) {
			names.add(child.getName());
		}
		return names;
	}
}
