/*
 * Deletes the MediaStore rows on the external volume that match the given selection, passing no
 * selection arguments.
 */
package com.draravel.fm.core;

import android.content.ContentResolver;
import android.provider.MediaStore;

/**
 * API level 11 and above keep every media file in one table, MediaStore.Files. MediaAPI loads this
 * class by name.
 */
public class MediaAPI11 extends MediaAPI {

	public MediaAPI11() {
	}

	@Override
	protected void deleteRecordInMediaStore(ContentResolver cr, String where) {
		cr.delete(MediaStore.Files.getContentUri("external"), where, null);
	}
}
