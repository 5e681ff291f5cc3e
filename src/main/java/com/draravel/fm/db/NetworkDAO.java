/*
 * Stores each network place as one row whose type column holds the ordinal of its NetType. Reading
 * picks the matching NetInfo subclass and lets it fill itself from the cursor, and writing lets it
 * fill the values. After an insert or update, WebDAV places reset the cached root paths. Deleting
 * a disposable place also calls its dispose with the helper's context.
 */
package com.draravel.fm.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.Constants.NetworkColumns;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DavHelper;
import com.draravel.fm.network.DavInfo;
import com.draravel.fm.network.DropboxInfo;
import com.draravel.fm.network.FTPInfo;
import com.draravel.fm.network.FTPSInfo;
import com.draravel.fm.network.GDriveInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.IDisposable;
import com.draravel.fm.network.LANInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.NetType;
import com.draravel.fm.network.SFTPInfo;
import com.draravel.fm.network.SkyDriveInfo;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the saved network places. Each row becomes the NetInfo subclass that its type names.
 */
public class NetworkDAO {
	private FileDBHelper helper;

	public NetworkDAO(FileDBHelper helper) {
		this.helper = helper;
	}

	/**
	 * Makes an empty info of the right subclass; the caller then fills it from the row.
	 */
	private static NetInfo newInfo(int type) {
		// The stored int indexes NetType.values(), so the enum order must stay as it was when rows
		// were written. A value out of range throws ArrayIndexOutOfBoundsException.
		switch (NetType.values()[type]) {
		case FTP:
			return new FTPInfo();
		case FTPS:
			return new FTPSInfo();
		case SFTP:
			return new SFTPInfo();
		case LAN:
			return new LANInfo();
		case DAV:
			return new DavInfo();
		case DROPBOX:
			return new DropboxInfo();
		case GDRIVE:
			return new GDriveInfo();
		case GDRIVE2:
			return new GDriveInfo2();
		case SKYDRIVE:
			return new SkyDriveInfo();
		case SUGARSYNC:
			return new SugarSyncInfo();
		case UBUNTU:
			return new UbuntuInfo();
		// BOX2 and any type without its own case become BoxInfo2.
		default: // BOX2
			return new BoxInfo2();
		}
	}

	private List<NetInfo> query(String where) {
		List<NetInfo> infos = new ArrayList<NetInfo>();
		// A null where returns every row. All columns are selected, and ordering by id gives
		// insertion order.
		Cursor cursor = helper.getReadableDatabase().query(Constants.TABLE_NETWORK, null, where, null, null, null,
				NetworkColumns.COLUMN_ID);
		try {
			// Looked up once by name, because the projection is every column.
			int typeIndex = cursor.getColumnIndex(NetworkColumns.COLUMN_TYPE);
			while (cursor.moveToNext()) {
				NetInfo info = newInfo(cursor.getInt(typeIndex));
				// The subclass reads its own columns, including the spare ones.
				info.initializeFrom(cursor);
				infos.add(info);
			}
		} finally {
			cursor.close();
		}
		return infos;
	}

	/**
	 * @return the first place that the SQL condition selects, or null
	 */
	public NetInfo queryNetworkInfo(String where) {
		List<NetInfo> infos = query(where);
		// When several rows match, only the first in id order is returned.
		return infos.isEmpty() ? null : infos.get(0);
	}

	/**
	 * @return all saved places in the order they were added
	 */
	public List<NetInfo> queryNetworkInfos() {
		return query(null);
	}

	/**
	 * Saves a new place and sets its id.
	 */
	public long insert(NetInfo info) {
		ContentValues values = new ContentValues();
		info.saveTo(values);
		// The new row id is stored on the info as is; insert returns -1 if the row could not be
		// added.
		info.id = helper.getWritableDatabase().insert(Constants.TABLE_NETWORK, null, values);
		changed(info);
		return info.id;
	}

	public void update(NetInfo info) {
		ContentValues values = new ContentValues();
		info.saveTo(values);
		// Matches by id, so the info must carry the id of a saved row; any other id updates
		// nothing.
		helper.getWritableDatabase().update(Constants.TABLE_NETWORK, values, NetworkColumns.COLUMN_ID + "=?",
				new String[] { String.valueOf(info.id) });
		changed(info);
	}

	/**
	 * Removes the place, then lets it clean up what it left elsewhere.
	 */
	public void delete(NetInfo info) {
		helper.getWritableDatabase().delete(Constants.TABLE_NETWORK, NetworkColumns.COLUMN_ID + "=?", new String[] { String.valueOf(info.id) });
		// The row goes first; only places that implement IDisposable have anything more to clean
		// up.
		if (info instanceof IDisposable) {
			((IDisposable) info).dispose(helper.context);
		}
	}

	private void changed(NetInfo info) {
		// the WebDAV roots are cached from this table
		if (info instanceof DavInfo) {
			DavHelper.resetRootPaths(helper.context, true);
		}
	}
}
