/*
 * Each test saves or builds an account info, takes its toPath and checks through assertReopens
 * that FileHelper.toFile gives a wrapper of the expected class whose path equals the input
 * exactly. Paths below the root are written out by hand to cover each service's form. Accounts are
 * saved through NetworkDAO into the app database so toFile can find them by the key in the path.
 * The two-account tests reopen the second account to show that the right one is picked.
 */
package com.draravel.fm.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.BoxWrapper2;
import com.draravel.fm.model.DropboxWrapper;
import com.draravel.fm.model.GDriveWrapper2;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.SugarSyncWrapper;
import com.draravel.fm.model.UbuntuWrapper;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DropboxInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A saved cloud account opens from its path (as NetworkViewer, bookmarks and the history hand it
 * to FileHelper.toFile) into its own wrapper, and the path a wrapper gives reopens the same entry
 * of the same account. None of this reaches a server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPathTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void save(NetInfo info) {
		// A fresh helper for each save, closed right after its one insert.
		FileDBHelper db = new FileDBHelper(context);
		new NetworkDAO(db).insert(info);
		db.close();
	}

	private IFileWrapper assertReopens(String path, Class<?> type) {
		IFileWrapper file = FileHelper.toFile(context, path);
		assertEquals(type, file.getClass());
		// Exact string equality, so encodings such as %3A and %40 must come back unchanged.
		assertEquals(path, file.getPath());
		return file;
	}

	@Test
	public void dropboxPathsNameTheFolderAbove() {
		DropboxInfo info = new DropboxInfo();
		info.accessKey = "key";
		info.accessSecret = "secret";

		IFileWrapper root = assertReopens(info.toPath(), DropboxWrapper.class);
		assertTrue(root.isDirectory());
		assertFalse(root.hasParent());
		// Key and secret are joined by %3A, an encoded colon, before %40, and the space in the
		// file name stays as it is.
		IFileWrapper file = assertReopens("dropbox://key%3Asecret%40/Docs/a b.txt", DropboxWrapper.class);
		assertEquals("a b.txt", file.getName());
		assertEquals("dropbox://key%3Asecret%40/Docs", file.getParentFile().getPath());
		// Two parents up reaches the account root, the same path toPath gives.
		assertEquals(info.toPath(), file.getParentFile().getParentFile().getPath());
	}

	@Test
	public void gdrive2AccountIsFoundByItsRefreshToken() {
		// Two accounts are saved, so the lookup must choose by token rather than take the only
		// one.
		for (String token : new String[] { "1/first", "1/second" }) {
			GDriveInfo2 info = new GDriveInfo2();
			info.refreshToken = token;
			info.expiration = Long.MAX_VALUE;
			save(info);
		}
		GDriveInfo2 second = new GDriveInfo2();
		second.refreshToken = "1/second";

		// A bare account path comes back with root as its folder id, so it is compared by value
		// rather than through assertReopens.
		assertEquals("gdrive2://1/second%3Aroot%40/", FileHelper.toFile(context, second.toPath()).getPath());
		assertReopens("gdrive2://1/second%3Afile42%40/Docs/a.txt", GDriveWrapper2.class);
	}

	@Test
	public void box2PathsKeepTheFolderMark() {
		for (String user : new String[] { "11", "22" }) {
			BoxInfo2 info = new BoxInfo2();
			info.userId = user;
			info.refreshToken = "refresh-" + user;
			save(info);
		}
		BoxInfo2 second = new BoxInfo2();
		second.userId = "22";

		IFileWrapper root = assertReopens(second.toPath(), BoxWrapper2.class);
		assertTrue(root.isDirectory());
		assertFalse(root.hasParent());
		// A * before the id marks a folder; without it, as with 7, the entry is a file.
		assertTrue(assertReopens("box2://22%3A*42%40/Docs", BoxWrapper2.class).isDirectory());
		assertFalse(assertReopens("box2://22%3A7%40/Docs/a.txt", BoxWrapper2.class).isDirectory());
	}

	@Test
	public void sugarSyncPathsCarryTheResourceUrl() {
		SugarSyncInfo info = new SugarSyncInfo();
		info.refreshToken = "https://api.sugarsync.com/app-authorization/R1";
		save(info);

		IFileWrapper root = assertReopens(info.toPath(), SugarSyncWrapper.class);
		assertFalse(root.hasParent());
		// At the root both parent checks agree that there is none.
		assertNull(root.getParentFile());
		// The resource URL follows %3A in place of the bare %40/, keeping its own colons and
		// slashes.
		assertReopens(info.toPath().replace("%40/", "%3Ahttps://api.sugarsync.com/file/:sc:1:2%40/a.txt"),
				SugarSyncWrapper.class);
	}

	@Test
	public void ubuntuAccountOpensAtItsVolume() {
		UbuntuInfo info = new UbuntuInfo();
		info.token = "tok";
		save(info);

		IFileWrapper root = assertReopens(info.toPath(), UbuntuWrapper.class);
		// The account path already ends in its volume folder, yet it counts as a root with no
		// parent.
		assertTrue(root.isDirectory());
		assertFalse(root.hasParent());
	}
}
