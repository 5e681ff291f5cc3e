/*
 * Searches a folder tree on a background thread for entries that pass every active filter, then
 * lists the matches sorted by name, where a tap opens an entry and a long press offers a context
 * menu. onCreate shows a cancelable spinner and starts the worker. The worker fills searchResult
 * and polls the shared stop flag. handleMessage, reached through the handler, dismisses the
 * spinner and either finishes the activity or shows the results. The selection field, set by list
 * clicks, is the item that every dialog and action works on.
 */
package com.draravel.fm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.DetailsAction;
import com.draravel.fm.action.SelectionAwareAction;
import com.draravel.fm.action.ShareAction;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileListAdapter;
import com.draravel.fm.core.NavigateHelper;
import com.draravel.fm.core.SortHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.BaseDialog;
import com.draravel.fm.dialog.ContextMenuDialog;
import com.draravel.fm.dialog.DeleteConfirmDialog;
import com.draravel.fm.dialog.FileDetailsDialog;
import com.draravel.fm.dialog.FolderDetailsDialog;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.search.FileNameFilter;
import com.draravel.fm.search.FileTypeFilter;
import com.draravel.fm.search.IFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchViewer extends BaseActivity implements StaticHandler.MessageHandler {

	private static final int DIALOG_CONTEXT = 0;
	private static final int DIALOG_FILE_DETAILS = 1;
	private static final int DIALOG_FOLDER_DETAILS = 2;
	private List<IFileWrapper> searchResult;
	private ProgressDialog progressDialog;
	private FileListAdapter adapter;

	private Thread thread;
	/**
	 * Volatile so that a cancel made on the UI thread is seen by the search thread, which checks
	 * it at each visited entry and unwinds from there.
	 */
	private volatile boolean stop = false;

	private Handler handler = new StaticHandler(this);

	@Override
	public void handleMessage(Message msg) {
		// Any throwable from dismissing the spinner is swallowed so the result handling below
		// still runs.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Throwable th) {

		}

		// After a cancel, partial results are dropped and the activity closes with RESULT_CANCELED
		// instead of showing them.
		if (stop) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			ListView entryList = (ListView) findViewById(R.id.entryList);
			TextView textView = (TextView) findViewById(R.id.empty);
			textView.setText(getResources().getText(R.string.noResult));
			entryList.setEmptyView(textView);

			// The title shows the match count in parentheses, e.g. the searchResult text followed
			// by " (3)" for three matches.
			setTitle(new StringBuilder(getString(R.string.searchResult)).append(" (").append(searchResult.size())
					.append(")").toString());

			adapter.setInput(searchResult);
			adapter.notifyDataSetChanged();
		}
	}

	private IFileWrapper selection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);

		ListView entryList = (ListView) findViewById(R.id.entryList);

		adapter = new FileListAdapter(this, R.layout.file);
		entryList.setAdapter(adapter);

		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored in the field because the context menu and its actions read the selection
				// later, not the click position.
				selection = adapter.getItem(position);
				openFile(selection);
			}
		});

		entryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selection = adapter.getItem(position);
				if (selection != null) {
					showDialog(DIALOG_CONTEXT);
				}
				// Consumed, so the long press does not also open the file
				return true;
			}

		});

		// The spinner is shown before the worker starts; cancelling it with back only raises stop,
		// and the worker's message then finishes the activity.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.searching));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stop = true;
			}

		});

		thread = new Thread("Search File Thread") {

			@Override
			public void run() {
				String path = getIntent().getStringExtra("path");
				if (path == null) {
					return;
				}

				IFileWrapper folder = FileHelper.toFile(SearchViewer.this, path);

				// A shell-backed folder is replaced by a plain File wrapper of the same path, so
				// the traversal lists entries through java.io.File.
				if (folder instanceof ShellWrapper) {
					folder = new FileWrapper(new File(folder.getPath()));
				}

				List<IFilter> fileFilters = new ArrayList<IFilter>();

				String keyword = getIntent().getStringExtra("file_keyword");
				if (keyword != null && keyword.length() > 0) {
					fileFilters.add(new FileNameFilter(keyword));
				}

				// TYPE_ANY adds no type filter.
				int fileType = getIntent().getIntExtra("file_type", FileTypeFilter.TYPE_ANY);
				// The search type comes from the intent; the default TYPE_ANY matches an intent
				// that carries no type.
				if (fileType != FileTypeFilter.TYPE_ANY) {
					fileFilters.add(new FileTypeFilter(fileType));
				}

				// Hidden entries are filtered out only when the showHidden preference is off; it
				// defaults to on.
				boolean showHidden = PreferenceManager.getDefaultSharedPreferences(SearchViewer.this).getBoolean(
						"showHidden", true);
				if (!showHidden) {
					fileFilters.add(new IFilter() {

						@Override
						public boolean filter(IFileWrapper file) {
							return !file.isHidden();
						}

					});
				}

				// With no filter at all, nothing is searched and the result is empty.
				searchResult = new ArrayList<IFileWrapper>();
				// Filters combine with AND: an entry must pass each one, e.g. keyword plus type
				// keeps only entries that satisfy both.
				if (fileFilters.size() > 0) {
					searchResult = search(folder, fileFilters);

					// sort the search result
					Collections.sort(searchResult, SortHelper.getComparator(SortHelper.SORT_NAME, true));
				}
				// The message is sent whether the search finished, was cancelled or found nothing;
				// handleMessage decides from stop what to do.
				handler.sendEmptyMessage(-1);
			}

			// search the files accepted by all filters
			private List<IFileWrapper> search(IFileWrapper folder, List<IFilter> filters) {
				List<IFileWrapper> result = new ArrayList<IFileWrapper>();
				if (filters != null) {
					doSearch(folder, filters, result);
				}
				return result;
			}

			// Depth-first, parent before children, and the starting folder itself is tested too,
			// so it can appear in the result when it matches.
			private void doSearch(IFileWrapper folder, List<IFilter> filters, List<IFileWrapper> result) {

				if (stop) {
					return;
				}

				if (filterFile(folder, filters)) {
					result.add(folder);
				}

				// avoid recursive traverse
				if (folder.isDirectory() && !FileHelper.isLinkedFile(folder)) {
					IFileWrapper[] files = folder.listFiles();

					for (IFileWrapper file : files) {
						doSearch(file, filters, result);
					}
				}
			}

			// check if the file is accepted according to the filters
			private boolean filterFile(IFileWrapper file, List<IFilter> filters) {
				// The first rejecting filter ends the check; an empty list would accept
				// everything, but search is only reached with at least one filter.
				for (IFilter filter : filters) {
					if (!filter.filter(file)) {
						return false;
					}
				}
				return true;
			}

		};
		thread.start();

	}

	private void openFile(IFileWrapper file) {
		NavigateHelper.openFile(this, file);
	}

	/**
	 * Each dialog id maps to one dialog class; an id outside the three constants yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		BaseDialog dialog = null;
		switch (id) {
		case DIALOG_CONTEXT: {
			dialog = new ContextMenuDialog(this);
			break;
		}
		case DIALOG_FILE_DETAILS: {
			dialog = new FileDetailsDialog(this);
			break;
		}
		case DIALOG_FOLDER_DETAILS: {
			dialog = new FolderDetailsDialog(this);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The menu's actions are rebuilt on every showing because a dialog created once per id is
		// reused, and selection changes between long presses.
		switch (id) {
		case DIALOG_CONTEXT: {
			ContextMenuDialog contextMenuDlg = (ContextMenuDialog) dialog;

			List<Action> infos = new ArrayList<Action>();

			DetailsAction detailsAction = new DetailsAction(this, SelectionAwareAction.ActionType.SINGLE);
			detailsAction.setSelection(selection);
			infos.add(detailsAction);

			infos.add(new BaseAction<Context>(R.drawable.l_open, R.string.open, this) {

				@Override
				public void onAction() {
					openFile(selection);
				}

			});

			ShareAction sharedAction = new ShareAction(this, SelectionAwareAction.ActionType.SINGLE);
			sharedAction.setSelection(selection);
			// Share is offered only when the action reports itself enabled for the current
			// selection.
			if (sharedAction.isEnabled()) {
				infos.add(sharedAction);
			}

			infos.add(new BaseAction<Context>(R.drawable.l_edit, R.string.locateFile, this) {

				@Override
				public void onAction() {
					// Locate opens the selection's parent folder; an item with no parent does
					// nothing.
					if (selection != null && selection.getParentFile() != null) {
						openFile(selection.getParentFile());
					}
				}

			});

			infos.add(new BaseAction<Context>(R.drawable.l_delete, R.string.delete, this) {

				@Override
				public void onAction() {
					DeleteConfirmDialog deleteConfirmDlg = new DeleteConfirmDialog(SearchViewer.this) {

						@Override
						protected void refreshContent() {

							// Runs after the delete dialog finishes; the list is updated only if
							// the file is really gone, and RESULT_OK tells the caller that files
							// changed.
							if (selection != null && !selection.exists() && searchResult != null) {
								searchResult.remove(selection);
								adapter.setInput(searchResult);
								adapter.notifyDataSetChanged();

								SearchViewer.this.setTitle(new StringBuilder(SearchViewer.this
										.getString(R.string.searchResult)).append(" (").append(searchResult.size())
										.append(")").toString());

								SearchViewer.this.setResult(Activity.RESULT_OK);
							}
						}

					};

					List<IFileWrapper> files = new ArrayList<IFileWrapper>();
					files.add(selection);
					deleteConfirmDlg.setFiles(files);
					deleteConfirmDlg.show();
				}

			});

			contextMenuDlg.setSelection(selection);
			contextMenuDlg.setInput(infos);

			break;
		}
		case DIALOG_FILE_DETAILS: {
			FileDetailsDialog fileDetailsDlg = (FileDetailsDialog) dialog;
			fileDetailsDlg.setInput(selection);
			break;
		}
		case DIALOG_FOLDER_DETAILS: {
			FolderDetailsDialog folderDetailsDlg = (FolderDetailsDialog) dialog;
			folderDetailsDlg.setInput(selection);
			break;
		}
		}
	}

}
