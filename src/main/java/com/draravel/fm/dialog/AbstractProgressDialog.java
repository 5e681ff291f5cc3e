/*
 * Shows a non-cancelable progress dialog for a file task that a subclass performs in execute(), on
 * a worker thread started by show(). The worker reports only through the signal methods, which
 * post messages; handleMessage turns them into per-file and overall progress, toasts and, once the
 * user picks run in background, an ongoing notification. The counters copied, totalCopied and
 * ongoing change only in handleMessage, while taskInfo is set on the worker before the first
 * message. When a target already exists, the worker blocks on lock until the override dialog
 * records the user's choice in state, which the subclass then reads.
 */
package com.draravel.fm.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.FileManager;
import com.draravel.fm.NotificationActivity;
import com.draravel.fm.R;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.model.IFileWrapper;

import java.text.MessageFormat;

public abstract class AbstractProgressDialog extends BaseDialog implements Runnable, StaticHandler.MessageHandler {

	/**
	 * Maps each background notification ID to its dialog and is shared by all dialogs; an entry is
	 * added in addNotification and removed in removeNotification when the task finishes.
	 */
	public static SparseArray<AbstractProgressDialog> progressDialogRegistry = new SparseArray<AbstractProgressDialog>();

	/**
	 * Message codes run from 0 to 6. Any other what value goes to handleSpecialMessage, so
	 * subclasses need codes outside this range.
	 */
	private static final int MSG_START = 0;
	private static final int MSG_FILE_START = MSG_START + 1;// 开始处理一个新文件
	private static final int MSG_FILE_FINISH = MSG_FILE_START + 1;// 完成一个文件的处理
	private static final int MSG_FILE_ONGOING = MSG_FILE_FINISH + 1;// 已经处理完若干字节
	private static final int MSG_TOTAL_FINISH = MSG_FILE_ONGOING + 1;// 已经完成处理
	private static final int MSG_EXISTS = MSG_TOTAL_FINISH + 1;// 文件已经存在
	private static final int MSG_TOAST = MSG_EXISTS + 1;// 提示

	/**
	 * Choices for an existing target, held in state. The _ALL forms come from the override
	 * dialog's checkbox, and subclasses read state after signalFileExists returns.
	 */
	protected static final int STAT_OVERRIDE = 0;
	protected static final int STAT_SKIP = STAT_OVERRIDE + 1;
	protected static final int STAT_OVERRIDE_ALL = STAT_SKIP + 1;
	protected static final int STAT_SKIP_ALL = STAT_OVERRIDE_ALL + 1;
	protected static final int STAT_CANCEL = STAT_SKIP_ALL + 1;

	/**
	 * Next notification ID, shared by all dialogs of this class and raised after each post, so
	 * each backgrounded dialog gets its own ID.
	 */
	private static int notificationIndex = 0;

	/**
	 * -1 means no choice has been made yet.
	 */
	protected int state = -1;// 表示文件已经存在的时候的状态，以应对用户的选择
	protected int subFolderErrorState = -1;

	/**
	 * Created on the first conflict and reused for every later one.
	 */
	private OverrideDialog overrideDlg;

	private boolean abort = false;// 是否被中止

	protected Handler handler = new StaticHandler(this);

	private ImageView icon;
	private TextView name;
	private TextView percentage;
	private TextView status;
	private ProgressBar fileProgress;
	private ProgressBar totalProgress;
	private TextView filePercentage;

	private long copied = 0;// 当前处理文件已经复制的字节数
	private long totalCopied = 0;// 当前总共处理过的字节数
	/**
	 * Only non-directory files raise it, so it counts the files started and becomes 1 when the
	 * first file starts.
	 */
	private int ongoing = 0;// 当前正在复制的文件序号

	/**
	 * size is used as the file count and length as the total byte count, where -1 means unknown.
	 */
	private FileHelper.TaskInfo taskInfo;

	/**
	 * The worker waits on this monitor in signalFileExists until an override dialog button, or a
	 * failure to show that dialog, calls notify.
	 */
	protected Object lock = new Object();

	protected FileManager fileManager;

	/**
	 * Once true, signalFileExists answers STAT_SKIP_ALL without asking the user.
	 */
	protected boolean runInBackground = false;

	/**
	 * Null until run in background is pressed; the notification methods do nothing while it is
	 * null.
	 */
	private NotificationInfo notificationInfo;

	protected AbstractProgressDialog(FileManager fileManager) {
		super(fileManager);
		this.fileManager = fileManager;

		setCancelable(false);// 防止对话框意外的消失

		// Backgrounding posts the notification and also makes every later conflict a skip, with no
		// prompt.
		setButton(DialogInterface.BUTTON_NEUTRAL, fileManager.getText(R.string.run_in_background), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				runInBackground = true;
				addNotification();
			}

		});

		// handle the cancel button
		setButton(DialogInterface.BUTTON_NEGATIVE, fileManager.getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				abort();
			}
		});

	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(fileManager).inflate(R.layout.progress, null, false);
		this.name = (TextView) root.findViewById(R.id.name);
		this.icon = (ImageView) root.findViewById(R.id.icon);
		this.percentage = (TextView) root.findViewById(R.id.percentage);
		this.status = (TextView) root.findViewById(R.id.status);
		this.fileProgress = (ProgressBar) root.findViewById(R.id.fileProgress);
		this.totalProgress = (ProgressBar) root.findViewById(R.id.totalProgress);
		this.filePercentage = (TextView) root.findViewById(R.id.filePercentage);
		return root;
	}

	@Override
	protected void prepareContents() {
	}

	/**
	 * Takes the next ID, registers this dialog under it and posts an ongoing notification the user
	 * cannot clear. The ID goes into the intent extra and is also the PendingIntent request code.
	 * Extras alone do not make PendingIntents distinct, so the request code keeps each dialog's
	 * intent separate.
	 */
	private void addNotification() {
		Notification notification = new Notification();

		int notificationID = notificationIndex;
		progressDialogRegistry.put(notificationID, this);
		notificationInfo = new NotificationInfo(notification, notificationID);

		notification.icon = R.drawable.icon;
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		RemoteViews remote = new RemoteViews(fileManager.getPackageName(), R.layout.progress_notification);
		notification.contentView = remote;

		Intent intent = new Intent();
		intent.setClass(fileManager, NotificationActivity.class);
		intent.putExtra("notificationID", notificationID);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		PendingIntent pendingIntent = PendingIntent.getActivity(fileManager, notificationID, intent, 0);
		notification.contentIntent = pendingIntent;

		NotificationManager notificationService = (NotificationManager) fileManager.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationService.notify(notificationID, notification);

		notificationIndex++;
	}

	/**
	 * Builds a fresh RemoteViews for each update and re-posts it under the same ID, which replaces
	 * the shown notification. The name and icon are saved so MSG_FILE_FINISH can repeat them.
	 * progress runs from 0 to 100.
	 */
	private void updateNotification(CharSequence name, int imageRes, int progress, int count, int total, String percentage) {
		if (notificationInfo == null) { // it is null if we do not put it in background.
			return;
		}

		notificationInfo.text = name;
		notificationInfo.imageRes = imageRes;

		RemoteViews remote = new RemoteViews(fileManager.getPackageName(), R.layout.progress_notification);
		notificationInfo.notification.contentView = remote;
		remote.setTextViewText(R.id.name, name);
		String status = fileManager.getString(R.string.status);
		status = MessageFormat.format(status, count, total);
		remote.setTextViewText(R.id.status, status);
		remote.setTextViewText(R.id.filePercentage, percentage);
		remote.setImageViewResource(R.id.icon, imageRes);
		remote.setProgressBar(R.id.fileProgress, 100, progress, false);

		NotificationManager notificationService = (NotificationManager) fileManager.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationService.notify(notificationInfo.notificationID, notificationInfo.notification);
	}

	/**
	 * Cancels the notification and drops the registry entry, so the ID no longer maps to this
	 * dialog.
	 */
	private void removeNotification() {
		if (notificationInfo != null) { // it is null if we do not put it in
										// background.
			NotificationManager notificationService = (NotificationManager) fileManager.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationService.cancel(notificationInfo.notificationID);
			progressDialogRegistry.remove(notificationInfo.notificationID);
		}
	}

	/**
	 * Runs on the worker thread and reports through the signal methods. Cancel only sets the abort
	 * flag, so this method must check isAbort to stop.
	 */
	abstract protected void execute();

	abstract protected int getTitleRes();

	/**
	 * Called on the worker at the start of run. Its size and length drive the status text and
	 * refreshTotalProgress.
	 */
	abstract protected FileHelper.TaskInfo initTaskInfo();

	@Override
	protected void prepareTitle(TextView tv, ImageView imageView) {
		tv.setText(getTitleRes());
	}

	/**
	 * Each call starts a new worker, so the dialog must be shown once per task. The Java thread
	 * priority is lowered here, and the process-level priority is lowered again in run.
	 */
	@Override
	public void show() {
		super.show();
		Thread thread = new Thread(this, "Progress Dialog Thread");
		thread.setPriority(Thread.NORM_PRIORITY - 1);// 低优先级
		thread.start();
	}

	public void abort() {
		this.abort = true;
	}

	public final boolean isAbort() {
		return abort;
	}

	/**
	 * Holds a dim-screen wake lock and a Wi-Fi lock for the whole task; the high-performance Wi-Fi
	 * mode is used only on API level 12 and up. taskInfo is assigned before MSG_START is posted
	 * because handling that message reads taskInfo.size.
	 */
	@Override
	public void run() {

		PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.draravel.fm");
		wakelock.acquire();

		WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(Constants.API_LEVEL >= 12 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "com.draravel.fm");
		wifiLock.acquire();

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		taskInfo = initTaskInfo();
		Message msg = new Message();
		msg.what = MSG_START;
		handler.sendMessage(msg);

		this.execute();

		msg = new Message();
		msg.what = MSG_TOTAL_FINISH;
		handler.sendMessage(msg);

		wakelock.release();
		wifiLock.release();
	}

	protected void signalFileStart(IFileWrapper file) {
		Message msg = new Message();
		msg.what = MSG_FILE_START;
		msg.obj = file;
		handler.sendMessage(msg);
	}

	protected void signalFileExists(IFileWrapper file) {
		// In the background the user is not asked, and the existing file is treated as skip all.
		if (runInBackground) {
			state = STAT_SKIP_ALL;
		} else {
			Message msg = new Message();
			msg.what = MSG_EXISTS;
			msg.obj = file;
			// Blocks the worker until a button in the override dialog sets state and notifies. If
			// the wait is interrupted, it returns with state unchanged. The message is sent holding
			// the monitor, so a notify cannot come before the wait.
			synchronized (lock) {
				handler.sendMessage(msg);
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * length is the number of bytes done since the last signal for this file, not a running total;
	 * handleMessage adds it to copied.
	 */
	protected void signalFileOnGoing(IFileWrapper file, int length) {
		Message msg = new Message();
		msg.what = MSG_FILE_ONGOING;
		msg.obj = file;
		msg.arg1 = length;
		handler.sendMessage(msg);
	}

	/**
	 * Splits a long delta into int-sized messages. For example, 5,000,000,000 becomes two messages
	 * of 2,147,483,647 followed by one of 705,032,706.
	 */
	protected final void signalFileOnGoing(IFileWrapper file, long length) {

		while (length > Integer.MAX_VALUE) {
			this.signalFileOnGoing(file, Integer.MAX_VALUE);
			length -= Integer.MAX_VALUE;
		}

		this.signalFileOnGoing(file, (int) length);
	}

	/**
	 * length is the full file size, or -1 when it is unknown. It is boxed into a Long and unboxed
	 * in MSG_FILE_FINISH.
	 */
	protected void signalFileFinish(long length) {
		Message msg = new Message();
		msg.what = MSG_FILE_FINISH;
		msg.obj = length;
		handler.sendMessage(msg);
	}

	/**
	 * A null text is ignored when the message is handled.
	 */
	protected void signalToast(String toast) {
		Message msg = new Message();
		msg.what = MSG_TOAST;
		msg.obj = toast;
		handler.sendMessage(msg);
	}

	/**
	 * The notification is removed first, so it goes away even when dismiss or the refresh throws.
	 * Those exceptions are only logged, so they do not propagate out of handleMessage.
	 */
	protected void finish() {
		removeNotification();

		try {
			this.dismiss();
			this.fileManager.refreshContent(true);
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when close dialog: ", e);
		}
	}

	/**
	 * Receives any message whose what is not one of the codes above; it does nothing by default.
	 */
	protected void handleSpecialMessage(Message msg) {
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Shows 0 of taskInfo.size files. The status string is formatted with the done count and
		// the total.
		case MSG_START: {
			percentage.setText("0%");
			String text = fileManager.getString(R.string.status);
			status.setText(MessageFormat.format(text, 0, taskInfo.size));
			totalProgress.setMax(100);
			break;
		}
		case MSG_FILE_START: {
			IFileWrapper file = (IFileWrapper) msg.obj;
			name.setText(file.getName());

			this.icon.setImageResource(PropertiesHelper.getIconResourceId(file));
			fileProgress.setMax(100);
			fileProgress.setProgress(0);
			String size = PropertiesHelper.lengthToSize(file.length());
			// lengthToSize can return null; the text then shows only the copied part.
			String percentage = "0 KB" + (size == null ? "" : "/" + size);
			filePercentage.setText(percentage);
			// Directories update the name and icon but are not counted in ongoing.
			if (!file.isDirectory()) {
				ongoing++;
				String text = fileManager.getString(R.string.status);
				status.setText(MessageFormat.format(text, ongoing, taskInfo.size));
			}

			updateNotification(file.getName(), PropertiesHelper.getIconResourceId(file), 0, ongoing, taskInfo.size, percentage);

			// copied is reset so this file's MSG_FILE_ONGOING deltas start from zero.
			copied = 0;
			break;
		}
		case MSG_FILE_ONGOING: {
			IFileWrapper file = (IFileWrapper) msg.obj;
			long newCopied = copied + msg.arg1;
			long length = file.length();

			// Caps a known length so over-reporting cannot pass 100%. For example, length 1000,
			// copied 900 and a delta of 300 give newCopied 1000. With length -1 nothing is capped.
			if (newCopied > length && length != -1) {
				newCopied = length;
			}

			// copiedStep is the capped delta (100 in that example), so totalCopied gains only
			// bytes that fall within the file.
			long copiedStep = newCopied - copied;
			copied = newCopied;

			int percentage;
			if (length == 0) {
				percentage = 100;
			} else if (length == -1) {
				percentage = 0;
			} else {
				// Rounded to the nearest percent: 333 of 1000 gives 33.3 + 0.5, which casts to 33.
				// A length of 0 counts as done, and -1 stays at 0.
				percentage = (int) ((double) copied / length * 100 + 0.5);
			}

			fileProgress.setProgress(percentage);
			String size = PropertiesHelper.lengthToSize(length);
			String progressText = PropertiesHelper.lengthToSize(copied) + (size == null ? "" : "/" + size);
			filePercentage.setText(progressText);

			totalCopied += copiedStep;

			refreshTotalProgress();

			updateNotification(file.getName(), PropertiesHelper.getIconResourceId(file), percentage, ongoing, taskInfo.size, progressText);
			break;
		}
		case MSG_FILE_FINISH: {
			long length = (Long) msg.obj;
			String progressText;
			// With a known length the file counts as fully copied, so the unreported rest is added
			// to totalCopied: for example, 1000 - 700 = 300. With -1 the total is left as it is,
			// and the text shows only the bytes copied.
			if (length != -1) {
				String size = PropertiesHelper.lengthToSize(length);
				progressText = size + "/" + size;
				filePercentage.setText(progressText);

				totalCopied += length - copied;
				refreshTotalProgress();
			} else {
				progressText = PropertiesHelper.lengthToSize(copied);
			}

			fileProgress.setProgress(100);

			// Reuses the last name and icon saved by updateNotification, since this message
			// carries only the length.
			if (notificationInfo != null) {
				updateNotification(notificationInfo.text, notificationInfo.imageRes, 100, ongoing, taskInfo.size, progressText);
			}
			break;
		}
		case MSG_TOTAL_FINISH: {
			finish();
			break;
		}
		case MSG_EXISTS: {
			IFileWrapper file = (IFileWrapper) msg.obj;
			// The dialog is built once. Each button stores the choice, the _ALL form when the box
			// is checked, before notifying, so the woken worker sees it. It is not cancelable
			// because only a button or the catch below wakes the waiting worker.
			if (overrideDlg == null) {
				overrideDlg = new OverrideDialog(fileManager).setPositiveButton(R.string.override, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean checked = ((OverrideDialog) dialog).check.isChecked();
						state = checked ? STAT_OVERRIDE_ALL : STAT_OVERRIDE;
						synchronized (lock) {
							lock.notify();
						}
					}
				}).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean checked = ((OverrideDialog) dialog).check.isChecked();
						state = checked ? STAT_SKIP_ALL : STAT_SKIP;
						synchronized (lock) {
							lock.notify();
						}
					}
				});
				overrideDlg.setCancelable(false);
			}
			overrideDlg.setFile(file);
			try {
				overrideDlg.show();
			} catch (Throwable e) {
				// Unasked, the file is skipped, and the waiting worker goes on
				state = STAT_SKIP;
				synchronized (lock) {
					lock.notify();
				}
			}
			break;
		}
		case MSG_TOAST: {
			if (msg.obj != null) {
				Toast.makeText(fileManager, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		}
		default: {
			this.handleSpecialMessage(msg);
		}
		}
	}

	private void refreshTotalProgress() {
		int percentage;
		// With a known total, the percentage is bytes copied over total bytes, and a total of 0
		// shows 100%. With an unknown total (-1), it is completed files over taskInfo.size, and
		// the file in progress is not counted: ongoing 3 of 10 gives 2/10, or 20%.
		if (taskInfo.length == 0L) {
			percentage = 100;
		} else if (taskInfo.length == -1) {
			int count = ongoing - 1;
			count = count <= 0 ? 0 : count;
			percentage = (int) ((double) count / taskInfo.size * 100 + 0.5);
		} else {
			percentage = (int) ((double) totalCopied / taskInfo.length * 100 + 0.5);
		}

		// Capped at 100 so the bar never goes past its maximum.
		if (percentage > 100) {
			percentage = 100;
		}
		this.percentage.setText(percentage + "%");
		this.totalProgress.setProgress(percentage);
	}

	/**
	 * Keeps the posted notification and its ID, plus the last name and icon shown, which
	 * MSG_FILE_FINISH reuses; imageRes is -1 before the first update.
	 */
	private class NotificationInfo {
		public CharSequence text;
		public int imageRes = -1;
		public Notification notification;
		public int notificationID;

		NotificationInfo(Notification notification, int notificationID) {
			this.notification = notification;
			this.notificationID = notificationID;
		}
	}
}
