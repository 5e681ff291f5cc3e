/*
 * Drives folder navigation for the file manager screen and opens files or folders chosen from any
 * activity. Back and next history are two stacks of folder paths that behave like a browser:
 * visiting a new folder clears the next stack, going back moves the current folder onto the next
 * stack, and going forward pushes it onto the back stack. Opening by path or wrapper runs an
 * AsyncTask that resolves the target off the UI thread. The task may block while a password dialog
 * collects an archive password. It then shows a folder or archive as a directory, or hands a
 * single file to a viewer, another app or an open-as dialog, and an optional callback reports when
 * the attempt ends.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.FileManager;
import com.draravel.fm.ImageGallery;
import com.draravel.fm.R;
import com.draravel.fm.TextEditor;
import com.draravel.fm.dialog.DummyProgressDialog;
import com.draravel.fm.dialog.OpenAsDialog;
import com.draravel.fm.dialog.PasswordDialog;
import com.draravel.fm.model.CompressFileWrapper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Help the navigation activities.
 * 
 */
public class NavigateHelper {

	/**
	 * Invoked when an open attempt ends, whether it succeeded, failed or was cancelled.
	 */
	public static interface CallBack {
		public void callBack();
	}

	private FileManager fileManager;
	/**
	 * Paths of folders visited before the current one; the top entry is where back() returns.
	 */
	private Stack<String> backStack;
	/**
	 * Paths left behind by back(); emptied whenever openFolder moves to a different folder.
	 */
	private Stack<String> nextStack;

	public NavigateHelper(FileManager fileManager) {
		this.fileManager = fileManager;
		initStacks();
	}

	private void initStacks() {
		if (backStack == null) {
			this.backStack = new Stack<String>();
		}

		if (nextStack == null) {
			this.nextStack = new Stack<String>();
		}

	}

	/**
	 * return true if current is not the folder user has brand new.
	 * 
	 * @return
	 */
	public boolean canBack() {
		return !backStack.isEmpty();
	}

	/**
	 * return true if next option can be processed.
	 * 
	 * @return
	 */
	public boolean canNext() {
		return !nextStack.isEmpty();
	}

	/**
	 * Worked sequence: at A, opening B gives back [A] and next []. Then back() gives back [] and
	 * next [B] at A. Then next() pops B and pushes A, giving back [A] and next []. Reopening the
	 * current folder keeps the next stack and adds no back entry.
	 */
	public void openFolder(IFileWrapper folder, boolean retainPosition) {
		IFileWrapper old = fileManager.getCurrentFolder();

		if (folder != null && !folder.equals(old)) {
			nextStack.clear();
		}

		gotoFolder(folder, retainPosition);
	}

	/**
	 * Pushes the folder being left only when it differs from the target, so refreshing a folder
	 * adds no history.
	 */
	private void gotoFolder(IFileWrapper folder, boolean retainPosition) {
		IFileWrapper old = fileManager.getCurrentFolder();
		if (old != null && !old.equals(folder)) {
			backStack.push(old.getPath());
		}

		fileManager.setInput(folder, retainPosition);
	}

	/**
	 * Forward goes through gotoFolder, so the folder being left lands on the back stack. An empty
	 * stack throws EmptyStackException, which is logged and answered with a toolbar refresh.
	 */
	public void next() {
		try {
			String folder = nextStack.pop();
			gotoFolder(FileHelper.toFile(fileManager, folder), true);
		} catch (EmptyStackException e) {
			Log.e("com.draravel.fm", "Unable to next: ", e);
			fileManager.refreshToolbar();
		}
	}

	public void back() {
		try {
			// Pops first, so an empty stack stops before the next stack is touched.
			String folder = backStack.pop();
			IFileWrapper old = fileManager.getCurrentFolder();
			if (old != null) {
				nextStack.push(old.getPath());
			}

			// Calls setInput directly instead of gotoFolder, so the folder being left goes only to
			// the next stack and not back onto the back stack.
			fileManager.setInput(FileHelper.toFile(fileManager, folder), true);
		} catch (EmptyStackException e) {
			Log.e("com.draravel.fm", "Unable to back: ", e);
			fileManager.refreshToolbar();
		}
	}

	/**
	 * A null activity or file does nothing.
	 */
	public static void openFile(Activity activity, IFileWrapper file) {
		if (activity != null && file != null) {
			new OpenTask(activity, file).execute();
		}
	}

	public static void openFile(Activity activity, String path) {
		openFile(activity, path, null);
	}

	/**
	 * With a null activity or path no task starts, and the callback is never invoked.
	 */
	public static void openFile(Activity activity, String path, CallBack callBack) {
		if (activity != null && path != null) {
			new OpenTask(activity, path, callBack).execute();
		}
	}

	private static void openDirectory(Context context, IFileWrapper file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, FileManager.class);
		intent.putExtra("path", file.getPath());
		// REORDER_TO_FRONT brings an existing FileManager instance forward instead of stacking a
		// new one; the target folder travels in the path extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openSingleFile(Context context, IFileWrapper file) {
		openSingleFile(context, file, null);
	}

	/**
	 * Remote images and text open in the app's own gallery or editor, using the path parsed as a
	 * URI. Everything else is first made local by toLocalFile and offered to ACTION_VIEW, with the
	 * open-as dialog as the fallback. The callback is called directly in every branch except when
	 * the open-as dialog shows, where it waits for that dialog's dismissal.
	 */
	private static void openSingleFile(final Context context, final IFileWrapper file, final CallBack callBack) {
		String ext = PropertiesHelper.getFileExtension(file);
		final String mime = PropertiesHelper.getMimeTypeFromExtension(ext);

		if (mime != null && mime.startsWith("image/") && PropertiesHelper.isRemoteFile(file)) {
			Uri uri = Uri.parse(file.getPath());
			Intent it = new Intent();
			it.setClass(context, ImageGallery.class);
			it.setDataAndType(uri, mime);
			context.startActivity(it);

			if (callBack != null) {
				callBack.callBack();
			}
		} else if (mime != null && mime.startsWith("text/") && PropertiesHelper.isRemoteFile(file)) {
			Uri uri = Uri.parse(file.getPath());
			Intent it = new Intent();
			it.setClass(context, TextEditor.class);
			it.setDataAndType(uri, mime);
			context.startActivity(it);

			if (callBack != null) {
				callBack.callBack();
			}
		} else {
			file.toLocalFile(context, new IFileWrapper.CallBack(context) {

				@Override
				public void callBack(Uri uri, File file) {
					// Here file is the local copy from toLocalFile and may be null; it shadows the
					// outer wrapper.
					boolean directOpen = false;

					// for local file, try to open the file directly
					if (mime != null) {
						// Without a MIME type no direct view is tried. Any failure to start a
						// viewer, such as no matching app, is swallowed and leads to the open-as
						// fallback.
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(uri, mime);
						try {
							getContext().startActivity(it);
							directOpen = true;
						} catch (ActivityNotFoundException e) {
						} catch (SecurityException e) {
						} catch (Throwable e) {
						}
					}

					// if file is null or unable to handle the file,
					// use open as dialog
					boolean onOpenAs = false;
					if (!directOpen && file != null) {
						try {
							OpenAsDialog openAs = new OpenAsDialog(getContext());
							openAs.setSelection(new FileWrapper(file));
							openAs.show();
							openAs.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									if (callBack != null) {
										callBack.callBack();
									}
								}
							});
							// Marks that the callback now waits for the dialog's dismissal, so the
							// check below does not call it a second time.
							onOpenAs = true;
						} catch (Throwable e) {
							// If the dialog cannot be built or shown, a failure toast appears and
							// the callback runs below instead.
							Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
						}
					}

					// call the callback if no open as dialog.
					if (!onOpenAs && callBack != null) {
						callBack.callBack();
					}
				}

				@Override
				public void onCanceled() {
					if (callBack != null) {
						callBack.callBack();
					}

				}
			});
		}
	}

	// internal class to help to open file
	private static class OpenTask extends AsyncTask<Void, Void, Boolean> implements StaticHandler.MessageHandler,
			DialogInterface.OnCancelListener {
		/**
		 * Identifies the handler message that asks for the password dialog.
		 */
		private static final int MSG_PASSWORD = 1;
		protected Activity activity;
		private IFileWrapper file;
		private String path;
		private CallBack callBack;
		private Dialog progressDialog;
		private PasswordDialog passwordDialog;
		/**
		 * Monitor shared with PasswordDialog; the worker waits on it in
		 * testPasswordForCompressFile and resumes once it is notified.
		 */
		private Object lock = new Object();
		/**
		 * Set by onCancel. onPostExecute then does nothing, so the callback fires only once.
		 */
		private boolean isCancelled = false;
		/**
		 * Messages the worker sends here are delivered to handleMessage, where dialogs can be
		 * shown.
		 */
		private Handler handler = new StaticHandler(this);

		public OpenTask(Activity activity, IFileWrapper file) {
			this.file = file;
			this.activity = activity;
		}

		public OpenTask(Activity activity, String path, CallBack callBack) {
			this.path = path;
			this.activity = activity;
			this.callBack = callBack;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what != OpenTask.MSG_PASSWORD) {
				return;
			}

			if (activity == null) {
				return;
			}

			try {
				passwordDialog = new PasswordDialog(activity, file, lock);
				passwordDialog.show();
			} catch (Throwable e) {
				// With no dialog to answer, the waiting worker goes on without a password
				synchronized (lock) {
					lock.notify();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			boolean showProgress = false;
			// A path-only task shows progress only for remote paths. A wrapper shows it when it
			// loads asynchronously or is a local .zip or .rar archive.
			if (file == null && path != null) {
				showProgress = PropertiesHelper.isRemoteFile(path);
			} else {
				if (file.asyncLoad() || isCompressFile(file)) {
					showProgress = true;
				}
			}

			if (showProgress) {
				if (activity instanceof FileManager) {
					progressDialog = ((FileManager) activity).showProgressDialog(true, this);
				} else {
					progressDialog = new DummyProgressDialog(activity, true);
					// Cancelling this dialog routes to onCancel.
					progressDialog.setOnCancelListener(this);
					progressDialog.show();
				}

			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The background work keeps running; only its result is ignored.
			isCancelled = true;

			if (callBack != null) {
				callBack.callBack();
			}
		}

		private boolean isCompressFile(IFileWrapper file) {

			// Checks the path's extension without regard to case for a local non-directory file,
			// so /sdcard/A.ZIP counts.
			return file.getContent() instanceof File && !file.isDirectory()
					&& (file.getPath().toLowerCase().endsWith(".zip") || file.getPath().toLowerCase().endsWith(".rar"));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The path is resolved here, off the UI thread; a path that cannot be resolved ends
			// with false and a null file.
			if (file == null && path != null) {
				file = FileHelper.toFile(activity, path);
			}
			if (file == null) {
				return false;
			}

			boolean isCompressFlie = false;
			// This extension check uses the name, while isCompressFile uses the path.
			if (file.getContent() instanceof File && !file.isDirectory()) {
				boolean tryZip = file.getName().toLowerCase().endsWith(".zip");
				if (tryZip || file.getName().toLowerCase().endsWith(".rar")) {
					// A wrapper that is already a CompressFileWrapper and needs no password is
					// kept. Otherwise the archive is reopened, and a null result means it could
					// not be opened.
					if (!(file instanceof CompressFileWrapper) || ((CompressFileWrapper) file).needInputPassword()) {
						file = testPasswordForCompressFile(activity, (File) file.getContent(), null, tryZip);
					}
					isCompressFlie = true;
				}

			} else if (!file.exists()) {
				file = null;
			}

			// True means show as a folder: a directory, or an archive that opened. False with a
			// non-null file means open it as a single file.
			return file != null && (file.isDirectory() || isCompressFlie);
		}

		private CompressFileWrapper testPasswordForCompressFile(Context context, File file, String password, boolean isZip) {
			CompressFileWrapper wrapper = null;
			CompressFileWrapper.CompressStatus<? extends CompressFileWrapper> result = CompressFileWrapper.newInstance(
					context, file, password, isZip);

			// if it's ok with the given password
			if (result.status == CompressFileWrapper.Status.OK) {
				wrapper = result.content;
			} else if (result.status == CompressFileWrapper.Status.WRONG_PASSWORD) {
				// use the password dialog to get user input
				Message msg = new Message();
				msg.what = OpenTask.MSG_PASSWORD;
				// Blocks this worker thread until the monitor is notified while the dialog shows
				// on the handler's thread. The message is sent holding the monitor, so a notify
				// cannot come before the wait. Interruption is ignored.
				synchronized (lock) {
					handler.sendMessage(msg);
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}

				// The entered password gets one retry; a dismissed dialog or a second wrong
				// password returns null.
				if (passwordDialog != null && passwordDialog.getPassword() != null) {
					result = CompressFileWrapper.newInstance(context, file, passwordDialog.getPassword(), isZip);
					if (result.status == CompressFileWrapper.Status.OK) {
						wrapper = result.content;
					}
				}
			}

			return wrapper;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cancellation already called the callback in onCancel, so nothing more happens here.
			if (isCancelled) {
				return;
			}

			super.onPostExecute(result);

			// A null file means resolution, the existence check or the archive password failed.
			if (file == null) {
				// canot be opened.
				Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();

				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Throwable e) {
				}

				if (callBack != null) {
					callBack.callBack();
				}
			} else {
				// if directory or compress file opened.
				if (result) {
					// Inside FileManager, the folder replaces the current listing and is recorded
					// in history. Elsewhere, FileManager is started on the folder and this
					// activity finishes.
					if (activity instanceof FileManager) {
						// open in current activity
						((FileManager) activity).getNavigator().openFolder(file, true);
					} else {
						// open in FileManager
						NavigateHelper.openDirectory(activity, file);

						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Throwable e) {
						}

						activity.finish();
					}

					if (callBack != null) {
						callBack.callBack();
					}

				} else {
					// openSingleFile takes over the callback, so it is not called here.
					NavigateHelper.openSingleFile(activity, file, callBack);

					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
						} catch (Throwable e) {
						}
					}
				}
			}
		}
	}

}
