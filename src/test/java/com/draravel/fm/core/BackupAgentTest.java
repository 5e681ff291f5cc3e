/*
 * Checks that the donate preference survives a backup and restore. Setting it and calling
 * BackupAPI.requestBackup must mark the data as changed in BackupManager. onBackup must then write
 * exactly one entity for it. After the preferences are cleared, onRestore with that entity must
 * set the flag again. One agent serves both halves, and empty temporary files act as its state
 * descriptors.
 */
package com.draravel.fm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void donateFlagIsBackedUpAndRestored() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the value is stored before the backup request and the
		// agent read it.
		prefs.edit().putBoolean("donate", true).commit();

		BackupAPI.requestBackup(app);
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

		BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		agent.onBackup(null, data, ParcelFileDescriptor.open(tmp.newFile(), ParcelFileDescriptor.MODE_READ_WRITE));
		List<BackupDataEntity> entities = shadowOf(data).getEntities();
		assertEquals(1, entities.size());
		assertEquals("donate", entities.get(0).key());
		// true is backed up as the single byte 1.
		assertArrayEquals(new byte[] { 1 }, entities.get(0).data());

		// a new device: the flag comes back from the backup
		prefs.edit().clear().commit();
		assertFalse(prefs.getBoolean("donate", false));
		// The entity just backed up is fed back unchanged, and 1 is passed as the app version
		// code.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build(), 1,
				ParcelFileDescriptor.open(tmp.newFile(), ParcelFileDescriptor.MODE_READ_WRITE));
		assertTrue(prefs.getBoolean("donate", false));
	}
}
