/*
 * Walks a saved FTP place through its whole life against a local FTP server. The server is started
 * in-process on a free loopback port with one user whose home is a temporary folder holding
 * remote.txt. The browser's menu starts NetworkViewer for a result; the test adds a place through
 * its dialogs, rebuilds the screen to show the place was stored, opens it so the result is fed
 * back to the browser, then edits the port and deletes the place, reading the database through
 * NetworkDAO after each change.
 */
package com.draravel.fm.screens;

import static com.draravel.fm.screens.Screens.await;
import static com.draravel.fm.screens.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.draravel.fm.FileManager;
import com.draravel.fm.NetworkViewer;
import com.draravel.fm.R;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.network.FTPInfo;
import com.draravel.fm.network.NetInfo;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Job 23: a network place is added, kept, opened in the browser, edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so tearDown can stop it even if the test fails midway; it stays null if startup never
	 * happened.
	 */
	private FtpServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Returns the port the listener actually bound: port 0 lets the system choose a free one, and
	 * the listener reports it only after start.
	 */
	private int startFtpServer(File root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("tom");
		user.setPassword("secret");
		user.setHomeDirectory(root.getPath());
		// Write permission is the user's only authority; listing the home folder needs no more.
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		// A user manager with no backing properties file is set, and the one user is saved into
		// it.
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		return factory.getListener("default").getPort();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.entryList);
	}

	private static void fill(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void addKeepOpenEditDelete() throws Exception {
		File root = tmp.newFolder("ftp");
		Screens.write(new File(root, "remote.txt"), "on the server");
		int port = startFtpServer(root);
		// Set after the server is up; it makes the screens' background tasks run inline.
		Screens.runTasksAtOnce();

		// the browser's menu opens the list for a result
		FileManager fm = Screens.startFileManager(tmp.newFolder("home"));
		// The menu item with id 10 starts NetworkViewer for a result, as the next assertion
		// checks.
		shadowOf(fm).clickMenuItem(10);
		Intent request = shadowOf(fm).getNextStartedActivityForResult().intent;
		assertEquals(NetworkViewer.class.getName(), request.getComponent().getClassName());

		ActivityController<NetworkViewer> controller = Robolectric.buildActivity(NetworkViewer.class, request).setup();
		NetworkViewer viewer = controller.get();
		assertEquals(0, list(viewer).getAdapter().getCount());

		// add: menu, kind FTP, then address, login and port
		shadowOf(viewer).clickMenuItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
		// The place dialog starts at the default FTP port of 21 before the test overwrites it with
		// the server's port.
		assertEquals(21 + "", ((EditText) place.findViewById(R.id.port)).getText().toString());
		fill(place, R.id.label, "127.0.0.1");
		fill(place, R.id.username, "tom");
		fill(place, R.id.password, "secret");
		fill(place, R.id.port, port + "");
		place.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list(viewer).getAdapter().getCount());

		// kept: a new screen lists it again
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(NetworkViewer.class, request).setup();
		viewer = controller.get();
		assertEquals(1, list(viewer).getAdapter().getCount());

		// open: the path goes back to the browser, which lists the server's folder
		list(viewer).performItemClick(null, 0, 0);
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		Intent result = shadowOf(viewer).getResultIntent();
		assertEquals("ftp://tom%3Asecret%40127.0.0.1:" + port, result.getStringExtra("path"));
		// The browser never gets the result on its own here; receiveResult hands it the same
		// request, code and intent.
		shadowOf(fm).receiveResult(request, Activity.RESULT_OK, result);
		final FileManager browser = fm;
		// The remote listing arrives from a worker thread, so the main looper is idled and polled
		// until the folder is an ftp path with one row.
		await(() -> browser.getCurrentFolder() != null && browser.getCurrentFolder().getPath().startsWith("ftp://")
				&& list(browser).getAdapter().getCount() == 1);
		assertEquals("remote.txt", browser.getCurrentFolder().listFiles()[0].getName());

		// edit: the port changes in the saved place
		controller = Robolectric.buildActivity(NetworkViewer.class, request).setup();
		viewer = controller.get();
		// Long press opens the place's menu: item 0 edits, item 1 deletes.
		Screens.longPress(list(viewer), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		place = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("127.0.0.1", ((EditText) place.findViewById(R.id.label)).getText().toString());
		fill(place, R.id.port, "2121");
		place.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		List<NetInfo> saved = savedPlaces(viewer);
		assertEquals(1, saved.size());
		// The stored port must be the new 2121, read back from the database, not from the dialog.
		assertEquals(2121, ((FTPInfo) saved.get(0)).port);

		// delete
		Screens.longPress(list(viewer), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, list(viewer).getAdapter().getCount());
		assertEquals(0, savedPlaces(viewer).size());
	}

	/**
	 * Opens its own helper on the screen's context and closes it in finally, even when the query
	 * throws.
	 */
	private static List<NetInfo> savedPlaces(Activity activity) {
		FileDBHelper helper = new FileDBHelper(activity);
		try {
			return new NetworkDAO(helper).queryNetworkInfos();
		} finally {
			helper.close();
		}
	}
}
