/*
 * Stores an FTPS place and two bookmarks through their DAOs over one FileDBHelper and reads them
 * back. The place is found by a where clause on address with port, type value and user. Its path
 * escapes the user and password separator as %3A and the at sign as %40, and it carries port 990
 * although none was set. Bookmarks keep insertion order, take the last folder of the path as their
 * name when none is given, and are removed by path.
 */
package com.draravel.fm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draravel.fm.model.Bookmark;
import com.draravel.fm.network.FTPSInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.NetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void savedPlaceAndBookmark() {
		FileDBHelper helper = new FileDBHelper(RuntimeEnvironment.getApplication());
		NetworkDAO networkDao = new NetworkDAO(helper);
		FTPSInfo saved = new FTPSInfo();
		saved.server = "127.0.0.1";
		saved.username = "me";
		saved.password = "pw";
		saved.isImplicit = false;
		networkDao.insert(saved);

		// found as FTPClientManager looks a path up
		NetInfo info = networkDao.queryNetworkInfo("address=\"127.0.0.1:990\" and type=" + NetType.FTPS.value()
				+ " and extra=\"me\"");
		assertEquals(FTPSInfo.class, info.getClass());
		assertEquals("ftps://me%3Apw%40127.0.0.1:990", info.toPath());
		assertEquals(false, ((FTPSInfo) info).isImplicit);
		// delete takes the object that was queried back; afterwards the place table must be empty.
		networkDao.delete(info);
		assertTrue(networkDao.queryNetworkInfos().isEmpty());

		BookmarkDAO bookmarkDao = new BookmarkDAO(helper);
		bookmarkDao.addBookmark(new Bookmark("/sdcard/Music/"));
		bookmarkDao.addBookmark(new Bookmark("ftp://me%3Apw%40host:21/pub", "Files"));
		List<Bookmark> bookmarks = bookmarkDao.queryBookmarks();
		assertEquals(2, bookmarks.size());
		assertEquals("Music", bookmarks.get(0).getName());
		assertEquals("Files", bookmarks.get(1).getName());
		bookmarkDao.removeBookmark("/sdcard/Music/");
		// After the first bookmark is removed, the remaining one moves to index 0.
		assertEquals("ftp://me%3Apw%40host:21/pub", bookmarkDao.queryBookmarks().get(0).path);
		helper.close();
	}
}
