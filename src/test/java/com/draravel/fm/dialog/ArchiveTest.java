/*
 * Drives zip handling in the browser as a user would. prepare puts two text files, a plain zip
 * holding x/y.txt and a password-protected zip of s.txt into home before the browser lists it. The
 * tests compress a multi-selection, extract into a new or the same folder, browse into the
 * encrypted zip, and paste into and delete from a zip. Results are checked on disk, and background
 * jobs are awaited through waitClosed or waitUntil.
 */
package com.draravel.fm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.draravel.fm.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveTest extends BrowserTestBase {

	@Override
	protected void prepare() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "b.txt"), "B");

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(home, "arc.zip")));
		out.putNextEntry(new ZipEntry("x/y.txt"));
		out.write("Y".getBytes("UTF-8"));
		out.close();

		// an encrypted one, written by the same library the program reads it with
		File secret = write(new File(tmp.getRoot(), "s.txt"), "S");
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword("secret");
		new ZipFile(new File(home, "enc.zip")).addFile(secret, parameters);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * The password dialog opens from background work, so this waits until the latest dialog is a
	 * showing PasswordDialog before typing and confirming.
	 */
	private static void givePassword() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof PasswordDialog && dialog().isShowing();
			}
		});
		type("secret");
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void zipTwoFiles() throws Exception {
		// Multi-select mode comes first so that tapping a row selects it instead of opening it.
		toolbar(R.string.multi);
		tap("a.txt");
		tap("b.txt");
		toolbar(R.string.compress);
		type("pack");
		press(DialogInterface.BUTTON_POSITIVE);
		// The latest dialog here is the compress job's progress dialog. Once it closes, pack.zip
		// is fully written.
		waitClosed(dialog());

		java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(home, "pack.zip"));
		List<String> names = new ArrayList<String>();
		// Each entry is recorded as name=content and the list is sorted, so the order inside the
		// archive does not matter.
		for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
			names.add(entry.getName() + "=" + new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
		}
		zip.close();
		java.util.Collections.sort(names);
		assertEquals("[a.txt=A, b.txt=B]", names.toString());
	}

	@Test
	public void extractIntoNewFolder() throws Exception {
		longPress("arc.zip");
		menu(R.string.extract);
		// extractNew extracts into a new folder named after the archive, so y.txt ends up under
		// home/arc/x.
		dialog().findViewById(R.id.extractNew).performClick();
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		waitClosed(dialog());
		assertEquals("Y", read(new File(home, "arc/x/y.txt")));
		assertTrue(listed("arc"));
	}

	@Test
	public void extractWithPassword() throws Exception {
		longPress("enc.zip");
		menu(R.string.extract);
		dialog().findViewById(R.id.extractThis).performClick();
		idle();
		givePassword();
		// Copies the shown dialogs before waiting, because waiting runs the looper and the
		// password dialog may add to that list. Only the ExtractDialog is waited for.
		for (android.app.Dialog shown : new ArrayList<android.app.Dialog>(ShadowDialog.getShownDialogs())) {
			if (shown instanceof ExtractDialog)
				waitClosed(shown);
		}
		assertEquals("S", read(new File(home, "s.txt")));
	}

	@Test
	public void browseEncryptedZipWithPassword() throws Exception {
		// Tapping the encrypted zip asks for the password before its contents can be listed.
		tap("enc.zip");
		givePassword();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return fm.getCurrentFolder().getName().equals("enc.zip") && listed("s.txt");
			}
		});
	}

	@Test
	public void pasteIntoAndDeleteFromZip() throws Exception {
		longPress("a.txt");
		menu(R.string.copy);
		open("arc.zip");
		toolbar(R.string.paste);
		// Waits for the PasteDialog to close, which is when the copy into the zip has finished.
		for (android.app.Dialog shown : new ArrayList<android.app.Dialog>(ShadowDialog.getShownDialogs())) {
			if (shown instanceof PasteDialog)
				waitClosed(shown);
		}
		assertTrue(listed("a.txt"));

		// x is the folder from x/y.txt. Deleting it must also remove y.txt, leaving a.txt as the
		// zip's only entry.
		longPress("x");
		menu(R.string.delete);
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !listed("x");
			}
		});
		java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(home, "arc.zip"));
		assertEquals("a.txt", zip.entries().nextElement().getName());
		assertEquals(1, zip.size());
		zip.close();
	}
}
