/*
 * Drives every cloud account type end to end against one CloudServer that all tests share. A test
 * builds or signs in an account, stores it with save, then hands its path to run, which opens it
 * through FileHelper.toFile and lists, uploads, reads, renames, makes a folder and deletes.
 * Because the server lives for the whole class, each root must start empty and run leaves it empty
 * again. saveLate and late cover an upload that is answered before the save starts to wait for it.
 * addFromNetworkPlaces drives the NetworkViewer add menu and uses await to poll the main looper
 * for changes made in the background.
 */
package com.draravel.fm.cloud;

import static com.draravel.fm.network.NetworkPlacesTest.ends;
import static com.draravel.fm.network.NetworkPlacesTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import com.draravel.fm.NetworkViewer;
import com.draravel.fm.R;

import com.draravel.fm.cloudserver.CloudServer;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DropboxInfo;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.GDriveInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.NetworkTestRunner;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.SkyDriveInfo;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Each cloud account type end to end through its own wrapper, helper and SDK stand-in, against the
 * replacement server of the retired services (stubs/com/draravel/fm/cloudserver), which the run's
 * hosts file and trust store (.ci/run) put on 127.0.0.2:443.
 */
@RunWith(NetworkTestRunner.class)
public class CloudServicesTest {
	/**
	 * Every upload writes this text. Its UTF-8 bytes, 12 of them, give the size passed to
	 * saveFile, and reading the file back must return it exactly.
	 */
	private static final String TEXT = "hello, cloud";

	/**
	 * Shared by the whole class so the server's storage lasts across tests. addFromNetworkPlaces
	 * expects files placed in a service's subfolder here to show up in that service's root
	 * listing.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Created in start and stopped in stop, so anything one test leaves on it is seen by the tests
	 * after it.
	 */
	private static CloudServer server;

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void start() throws Exception {
		// The class rule creates the folder before BeforeClass methods run, so its root already
		// exists when the server is given it.
		server = new CloudServer(folder.getRoot());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Asia/Shanghai is eight hours ahead of UTC. A time read in the wrong zone therefore shows up
	 * as an eight-hour shift, far outside the one-minute tolerance in run.
	 */
	@Before
	public void awayFromUtc() {
		// the services send UTC times, which must read the same on a device in another zone
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	/**
	 * Stores the account in the place database before run opens its path. The database helper is
	 * opened and closed just for this one insert.
	 */
	private void save(NetInfo info) {
		FileDBHelper db = new FileDBHelper(context);
		new NetworkDAO(db).insert(info);
		db.close();
	}

	/**
	 * Sorts the names so comparisons do not depend on the order the server lists them in, and adds
	 * a trailing slash to folders. For a folder D and a file c.txt this gives [D/, c.txt], since
	 * uppercase letters sort before lowercase.
	 */
	private static List<String> names(IFileWrapper[] files) {
		List<String> names = new ArrayList<String>();
		for (IFileWrapper file : files) {
			names.add(file.getName() + (file.isDirectory() ? "/" : ""));
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Returns the first entry with exactly this name. When no entry matches, it fails the test
	 * instead of returning null.
	 */
	private static IFileWrapper named(IFileWrapper[] files, String name) {
		for (IFileWrapper file : files) {
			if (name.equals(file.getName())) {
				return file;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/**
	 * The account's path opened through FileHelper.toFile, its root listed, a file uploaded and read
	 * back, renamed, a folder made, both deleted; reopened from their paths, they no longer exist.
	 */
	private void run(String rootPath) throws IOException {
		// The root must be a folder that lists as empty. This holds only if earlier tests on the
		// same server deleted everything they made.
		IFileWrapper root = FileHelper.toFile(context, rootPath);
		assertTrue(root.isDirectory());
		assertEquals(Collections.emptyList(), names(root.listFiles()));

		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// Uploads through a child wrapper of a file that does not exist yet. The size argument is
		// the byte count, 12 for TEXT.
		root.getFile(context, "a b.txt").saveFile(new ByteArrayInputStream(data), data.length, 1, null);
		IFileWrapper[] files = root.listFiles();
		assertEquals(Arrays.asList("a b.txt"), names(files));
		// The listing holds only the upload, so files[0] is that file.
		assertEquals(TEXT, read(files[0]));
		// The file's modification time must be within 60 000 ms of now, which checks that UTC
		// times from the server are read correctly under the Shanghai default zone.
		assertEquals(System.currentTimeMillis(), files[0].lastModified(), 60 * 1000);

		// Renames the file to a sibling wrapper in the same root. The old array is out of date
		// after this, so the root is listed again below.
		assertTrue(files[0].renameTo(root.getFile(context, "c.txt")));
		assertTrue(root.getFile(context, "D").mkdir());
		files = root.listFiles();
		assertEquals(Arrays.asList("D/", "c.txt"), names(files));
		assertEquals(TEXT, read(named(files, "c.txt")));

		// Each entry is deleted, and then its path is opened again through FileHelper. This way
		// exists is asked of a new wrapper, not the one that did the delete.
		for (IFileWrapper file : files) {
			String path = file.getPath();
			assertTrue(path, file.delete());
			assertFalse(path, FileHelper.toFile(context, path).exists());
		}
		assertEquals(Collections.emptyList(), names(root.listFiles()));
		// nothing failed on the way, such as a request left waiting for a connection
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// ShadowLog holds every log call made during the test. Any entry at Log.ERROR priority
			// or higher fails the test, and its message and throwable go into the failure text.
			assertTrue(item.msg + " " + item.throwable, item.type < Log.ERROR);
		}
	}

	@Test
	public void googleDocs() throws IOException {
		// Signs in in order: the access code is exchanged for tokens, the account info is fetched
		// with them, and only then is the place saved.
		GDriveInfo info = new GDriveInfo();
		info.accessCode = "4/code";
		GDriveHelper.queryAccessToken(info);
		assertNotNull(info.refreshToken);
		GDriveHelper.queryAccountInfo(info);
		assertEquals("user@docs.google.com", info.account);
		save(info);
		run(info.toPath());
		// files made in a folder, and a save into one deleted meanwhile that fails
		IFileWrapper folder = FileHelper.toFile(context, info.toPath()).getFile(context, "E");
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		assertTrue(folder.mkdir());
		assertTrue(folder.getFile(context, "f.txt").createNewFile());
		folder.getFile(context, "g.txt").saveFile(new ByteArrayInputStream(data), data.length, 1, null);
		assertEquals(Arrays.asList("f.txt", "g.txt"), names(folder.listFiles()));
		// Deleting a folder that still holds f.txt and g.txt must succeed. Afterwards the save
		// into it has no parent folder and must throw IOException.
		assertTrue(folder.delete());
		assertThrows(IOException.class, () -> folder.getFile(context, "h.txt").saveFile(new ByteArrayInputStream(data), data.length, 1, null));
	}

	@Test
	public void googleDrive() throws IOException {
		// Same token exchange as googleDocs, but queryAccountInfo2 fills account with a display
		// name rather than a mail address.
		GDriveInfo2 info = new GDriveInfo2();
		info.accessCode = "4/code";
		GDriveHelper.queryAccessToken(info);
		GDriveHelper.queryAccountInfo2(info);
		assertEquals("Cloud User", info.account);
		save(info);
		run(info.toPath());
		// a file created, then saved and read through the same wrapper
		IFileWrapper file = FileHelper.toFile(context, info.toPath()).getFile(context, "n.txt");
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// createNewFile makes the file empty first, so the save that follows overwrites an
		// existing entry. The same wrapper must then read back the new content.
		assertTrue(file.createNewFile());
		file.saveFile(new ByteArrayInputStream(data), data.length, 1, null);
		assertEquals(TEXT, read(file));
		assertTrue(file.delete());
	}

	@Test
	public void skyDrive() throws Exception {
		SkyDriveInfo info = new SkyDriveInfo();
		info.refreshToken = "live-token";
		// Uses the refresh token to ask the helper's client for "me" and keeps the returned id in
		// accountId before the place is saved.
		info.accountId = new SkyDriveHelper(context, info).getClient().get("me").getResult().optString("id");
		save(info);
		run(info.toPath());
		saveLate(info.toPath());
		// an overwrite into a folder deleted meanwhile fails
		IFileWrapper folder = FileHelper.toFile(context, info.toPath()).getFile(context, "E");
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		assertTrue(folder.mkdir());
		folder.getFile(context, "f.txt").saveFile(new ByteArrayInputStream(data), data.length, 1, null);
		// f.txt is the folder's only entry. After the folder is deleted, saving through its listed
		// wrapper must fail with IOException.
		IFileWrapper file = folder.listFiles()[0];
		assertTrue(folder.delete());
		assertThrows(IOException.class, () -> file.saveFile(new ByteArrayInputStream(data), data.length, 1, null));
		// a place without a token is refused at once, before getClient waits for the answer
		assertNull(ends(() -> new SkyDriveHelper(context, new SkyDriveInfo()).getClient()));
	}

	@Test
	public void box() throws Exception {
		// Box is opened directly from a path that carries its token, with no saved place. %40 is
		// the URL-escaped at sign that ends the user part of the path.
		run("box://box-token%40/");
		saveLate("box://box-token%40/");
		// a save into a folder deleted meanwhile is refused
		IFileWrapper folder = FileHelper.toFile(context, "box://box-token%40/").getFile(context, "E");
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// Because of &&, a failed mkdir skips the delete and fails the assert. A passing line
		// means the folder was made and then removed.
		assertTrue(folder.mkdir() && folder.delete());
		assertThrows(IOException.class, () -> folder.getFile(context, "f.txt").saveFile(new ByteArrayInputStream(data), data.length, 1, null));
	}

	@Test
	public void box2() throws IOException {
		BoxInfo2 info = new BoxInfo2();
		info.userId = "42";
		info.refreshToken = "box-refresh";
		save(info);
		run(info.toPath());
	}

	@Test
	public void dropbox() throws IOException {
		DropboxInfo info = new DropboxInfo();
		info.accessKey = "key";
		info.accessSecret = "secret";
		save(info);
		run(info.toPath());
	}

	@Test
	public void sugarSync() throws IOException {
		SugarSyncInfo info = new SugarSyncInfo();
		// For this type the refresh token is given in URL form.
		info.refreshToken = "https://api.sugarsync.com/app-authorization/R1";
		save(info);
		run(info.toPath());
	}

	@Test
	public void ubuntuOne() throws IOException {
		UbuntuInfo info = new UbuntuInfo();
		info.token = "u1-token";
		save(info);
		run(info.toPath());
		// a save into a folder opened from its path, not listed
		IFileWrapper file = FileHelper.toFile(context, info.toPath()).getFile(context, "n.txt");
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// The file was never created or listed, so the save must create it from the path-derived
		// wrapper alone.
		file.saveFile(new ByteArrayInputStream(data), data.length, 1, null);
		assertTrue(file.delete());
	}

	/**
	 * Saves a file whose upload is answered before the save waits for it, then deletes it.
	 */
	private void saveLate(String rootPath) throws Exception {
		IFileWrapper file = FileHelper.toFile(context, rootPath).getFile(context, "late.txt");
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// The save runs inside ends with the late listener. The value ends returns is not checked;
		// the test only requires that the file can be deleted afterwards.
		ends(() -> { file.saveFile(new ByteArrayInputStream(data), data.length, 1, late(file)); return null; });
		assertTrue(file.delete());
	}

	/**
	 * Takes the abort listener only once the save has been answered (the file's path then holds its
	 * new id), as a caller that comes late to its wait.
	 */
	private static ProgressListener late(IFileWrapper file) {
		// Captures the path before the save starts, so a change in file.getPath() signals that the
		// upload has been answered.
		String path = file.getPath();
		return new ProgressListener() {
			public void onProgress(long delta) {
			}

			public boolean isAborted() {
				return false;
			}

			public void setOnAbortListener(OnAbortListener listener) {
				// Holds the saving thread in setOnAbortListener until the path changes. It polls
				// up to 400 times at 25 ms, about 10 seconds, then returns anyway; an interrupt
				// ends the wait early.
				for (int i = 0; i < 400 && path.equals(file.getPath()); i++) {
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
	}

	/**
	 * Polls up to 400 times, about 10 seconds in all. Before each 25 ms sleep it drains the main
	 * looper so that UI work posted from background tasks runs. If the condition still fails at
	 * the end, the final check fails with "timed out".
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Job 23 for the cloud types that sign in from the app: each is added from Network places as a
	 * user does (menu Add, the type, its sign-in), then its root opens. An empty Google code is
	 * refused and keeps no place.
	 */
	@Test
	public void addFromNetworkPlaces() throws Exception {
		// Seeds one file per service subfolder so that every added place must list exactly
		// seen.txt at the end. File.createNewFile throws if the subfolder is missing.
		for (String service : new String[] { "dropbox", "skydrive", "box2", "sugarsync", "ubuntu" }) {
			new File(folder.getRoot(), service + "/seen.txt").createNewFile();
		}
		// setup runs the activity through create, start and resume, so its list and options menu
		// are ready for use.
		ActivityController<NetworkViewer> controller = Robolectric.buildActivity(NetworkViewer.class).setup();
		NetworkViewer viewer = controller.get();
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		try {
			// Dropbox: the sign-in page shows in the browser; back from it, the place is kept
			add(viewer, 5);
			// The place is counted straight after the pause and resume, with no polling. This
			// type's sign-in therefore completes as the activity comes back.
			controller.pause().resume();
			assertEquals(1, list.getAdapter().getCount());

			add(viewer, 8);
			// This type finishes in the background, so the count is polled until it reaches 2.
			await(() -> list.getAdapter().getCount() == 2);

			add(viewer, 7);
			// Confirming with the field left empty must show the operation_failed toast and add no
			// place. The box step below still expects a count of 3.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(context.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());

			add(viewer, 9);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("box-code");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> list.getAdapter().getCount() == 3);

			for (int type = 10; type <= 11; type++) {
				add(viewer, type);
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				((EditText) dialog.findViewById(R.id.username)).setText("user@example.com");
				((EditText) dialog.findViewById(R.id.password)).setText("secret");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// count = type - 6 gives 4 for type 10 and 5 for type 11, the number of places
				// after each add. The newest place is the last row, at count - 1.
				final int count = type - 6;
				await(() -> list.getAdapter().getCount() == count);
				// the row shows the account's user name
				assertEquals("user@example.com", ((NetInfo) list.getItemAtPosition(count - 1)).account);
			}

			// Every saved place's root must list only the seeded file. This checks that each
			// place's path leads to its own service folder.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				String path = ((NetInfo) list.getItemAtPosition(i)).toPath();
				assertEquals(path, Arrays.asList("seen.txt"), names(FileHelper.toFile(context, path).listFiles()));
			}
		} finally {
			// Removes the seeded files even when the test fails. Left behind, they would make
			// later calls to run find a non-empty root.
			for (String service : new String[] { "dropbox", "skydrive", "box2", "sugarsync", "ubuntu" }) {
				new File(folder.getRoot(), service + "/seen.txt").delete();
			}
		}
	}

	private static void add(NetworkViewer viewer, int type) {
		// Clicks the first options menu item, then the row at position type in the dialog it
		// opens. The type numbers are positions in that list, so reordering the list changes which
		// service each number picks.
		shadowOf(viewer).clickMenuItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
	}
}
