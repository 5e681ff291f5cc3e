/*
 * Checks that a progress job sent to the background can be cancelled from its notification. A
 * test-only job spins until aborted; the test shows it, presses the neutral button, reads the one
 * notification and starts its content intent's screen. Confirming that screen's prompt must finish
 * it, end the job, clear the notification and empty the dialog registry; the end is polled with
 * Screens.await since the job ends off the main thread.
 */
package com.draravel.fm.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.draravel.fm.FileManager;
import com.draravel.fm.NotificationActivity;
import com.draravel.fm.R;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.dialog.AbstractProgressDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 21: a job sent to the background shows a notification, whose screen cancels the job.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A job that runs until it is aborted. */
	static class EndlessJob extends AbstractProgressDialog {
		/**
		 * Written by the thread running execute and read by the test thread, hence volatile.
		 */
		volatile boolean ended = false;

		EndlessJob(FileManager fileManager) {
			super(fileManager);
		}

		@Override
		protected void execute() {
			// Polls the abort flag every 10 ms; an interrupt is ignored and the loop simply checks
			// the flag again.
			while (!isAbort()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			ended = true;
		}

		@Override
		protected int getTitleRes() {
			return R.string.paste;
		}

		@Override
		protected FileHelper.TaskInfo initTaskInfo() {
			// An empty task info is enough; the test reads no progress figures.
			return new FileHelper.TaskInfo();
		}
	}

	@Test
	public void notificationCancelsTheJob() throws Exception {
		FileManager fm = Screens.startFileManager(tmp.getRoot());
		final EndlessJob job = new EndlessJob(fm);
		job.show();
		Screens.idle();

		// The neutral button is what sends the job to the background; the notification count of 1
		// checks it.
		job.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.idle();
		final NotificationManager manager = (NotificationManager) fm.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The pending intent's saved intent shows which screen the notification opens without
		// firing it.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());

		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Checked before confirming, so ending the job is owed to the prompt and not to opening
		// the screen.
		assertFalse(job.ended);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(screen.isFinishing());

		// The job's thread needs time to see the abort; the loop ends once it has ended and the
		// notification is gone.
		Screens.await(() -> job.ended && shadowOf(manager).size() == 0);
		assertEquals(0, AbstractProgressDialog.progressDialogRegistry.size());
	}
}
