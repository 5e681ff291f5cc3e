package com.draravel.fm.core;

import static com.draravel.fm.core.Constants.PREF_DONATE;
import static com.draravel.fm.core.Constants.TAG;

import android.annotation.TargetApi;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The android.app.backup classes used here need API level 8 or later.
 */
@TargetApi(8)
public class BackupAgent extends android.app.backup.BackupAgent {
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
						 ParcelFileDescriptor newState) throws IOException {
		// Every failure is caught and logged, so a backup error never propagates and simply leaves
		// this pass without a donate entity.
		try {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean donated = preferences.getBoolean(PREF_DONATE, false);
			// Only a true donate flag is ever backed up; when it is false nothing is written and
			// newState is left as it is.
			if (donated) {
				// store donate info to backup
				boolean needBackup = true;
				DataInputStream in = null;
				try {
					// there is no old state on the first backup
					if (oldState != null) {
						FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
						in = new DataInputStream(instream);
						boolean oldStatus = in.readBoolean();
						// A true old state means the flag is already in the backup, so the entity
						// is not written again.
						if (oldStatus) {
							needBackup = false;
						}
					}
				} catch (IOException e) {
					// IO error reading the old state file
					needBackup = true;

				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// nothing to do
						}
					}
				}

				if (needBackup) {
					// The payload is the single byte from writeBoolean, and the header length must
					// equal the buffer length, here 1.
					ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
					DataOutputStream outWriter = new DataOutputStream(bufStream);
					outWriter.writeBoolean(donated);
					byte[] buffer = bufStream.toByteArray();
					int len = buffer.length;
					data.writeEntityHeader(PREF_DONATE, len);
					data.writeEntityData(buffer, len);

					// Create buffer stream and data output stream for our new
					// state file
					DataOutputStream out = null;
					try {
						FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
						out = new DataOutputStream(outstream);

						// Write state info
						out.writeBoolean(true);
					} catch (IOException e) {
						Log.e(TAG, "Error when write status to new state during backup: ", e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								// nothing to do
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Unexpected error during backup: ", t);
		}
	}

	/**
	 * A restored true sets the local flag, but a false or unreadable entity never clears a flag
	 * the device already has.
	 */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		// Read every entity in the backup data
		try {
			boolean donated = false;
			// Unknown keys are skipped so the reader stays aligned on the next header.
			while (data.readNextHeader()) {
				String key = data.getKey();
				int dataSize = data.getDataSize();
				if (PREF_DONATE.equals(key)) {
					try {
						// An empty entity makes readBoolean throw an EOFException, which is
						// handled as not donated.
						byte[] dataBuf = new byte[dataSize];
						data.readEntityData(dataBuf, 0, dataSize);
						ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
						DataInputStream in = new DataInputStream(baStream);
						donated = in.readBoolean();
					} catch (IOException e) {
						// treat unreadable data as not donated
						donated = false;
					}
					if (donated) {
						final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
						preferences.edit().putBoolean(PREF_DONATE, donated).commit();
					}
				} else {
					// Skip over the contents of any unrecognized key
					data.skipEntityData();
				}
			}

			// Create buffer stream and data output stream for our new
			// state file
			DataOutputStream out = null;
			// The state file is written even when no donate entity was found, as false, so a later
			// donation is still backed up.
			try {
				FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
				out = new DataOutputStream(outstream);

				// Write state info
				out.writeBoolean(donated);
			} catch (IOException e) {
				Log.e(TAG, "Error when write status to new state during restore: ", e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Unexpected error during restore: ", t);
		}
	}
}
