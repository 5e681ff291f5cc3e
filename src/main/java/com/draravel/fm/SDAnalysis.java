/*
 * Shows how space on a storage volume is split among the entries of one folder: each entry's size,
 * its share of the whole volume, and a bar scaled to the folder's total. Opening a folder runs a
 * ProgressTask whose background step walks every subfolder, sums file lengths and fills a
 * path-keyed cache of folder totals. The sorted result goes to the list adapter, and only then do
 * current, extFolder and the Up button change. Volume totals come from StatFs through
 * AnalysisInfo, one for the data directory and one for external storage. Deleting from the
 * long-press menu subtracts the removed size from cached ancestor totals instead of rescanning.
 */
package com.draravel.fm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.core.WebViewChecker;
import com.draravel.fm.dialog.ContextMenuBaseDialog;
import com.draravel.fm.dialog.DeleteConfirmDialog;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDAnalysis extends BaseActivity {

	/**
	 * Id passed to showDialog and matched in both onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CONTEXT = 0;

	private File current;
	/**
	 * Chooses which volume the percentages are measured against: true picks sdcardInfo, false
	 * picks deviceInfo. Each finished listing sets it.
	 */
	private boolean extFolder = false;
	private ListView entryList;

	private POJOListAdapter<FileInfo> adapter;

	/**
	 * Total size of the current folder, written by the background scan and used as the denominator
	 * for bar widths.
	 */
	private long currentLength;
	private AnalysisInfo sdcardInfo;
	private AnalysisInfo deviceInfo;

	private Button up;
	private String externalPath = null;

	/**
	 * Sizes of folders already walked, keyed by File.getPath(). caculateFolderLength reuses them,
	 * so revisiting a folder or its parent doesn't rescan it, and the delete handler patches them.
	 */
	private Map<String, Long> folderLengthCache = new HashMap<String, Long>();
	/**
	 * Entry last long-pressed; read by onPrepareDialog and by the delete action.
	 */
	private FileInfo selection;

	/**
	 * Filled lazily by getDisplayMetrics and cleared on configuration change, so widths are
	 * measured again after a rotation.
	 */
	private DisplayMetrics metrics;

	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is created with it.
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_analysis);

		String sdcardState = Environment.getExternalStorageState();
		// Without mounted external storage only a toast is shown; the toolbar, list and banner are
		// never built.
		if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			Toast.makeText(this, R.string.no_sd, Toast.LENGTH_LONG).show();
		} else {
			folderLengthCache.clear();

			LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
			LayoutInflater inflater = LayoutInflater.from(this);

			Button home = (Button) inflater
					.inflate(R.layout.button, null, false);
			setButtonDrawable(home, R.drawable.l_home);
			home.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File sdRoot = Environment.getExternalStorageDirectory();
					setInput(sdRoot);
				}
			});
			home.setText(R.string.home);
			toolbar.addView(home);

			up = (Button) inflater.inflate(R.layout.button, null, false);
			setButtonDrawable(up, R.drawable.l_up);
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickUp();
				}
			});
			up.setText(R.string.up);
			toolbar.addView(up);

			// May be null here; updateTotalStorage then falls back to the primary external storage
			// path.
			externalPath = FileHelper.getExternalPath();

			if (externalPath != null) {
				Button sdcard = (Button) inflater.inflate(R.layout.button,
						null, false);
				setButtonDrawable(sdcard, R.drawable.l_sdcard);
				sdcard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setInput(new File(FileHelper.getExternalPath()));
					}
				});
				sdcard.setText(R.string.sd_card);
				toolbar.addView(sdcard);
			}

			Button exit = (Button) inflater.inflate(R.layout.button, null,
					false);
			setButtonDrawable(exit, R.drawable.l_exit);
			exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			exit.setText(R.string.exit);
			toolbar.addView(exit);

			// Must run before the first setInput: it fills externalPath when null, and setInput
			// calls path.startsWith(externalPath) on it.
			updateTotalStorage();

			entryList = (ListView) findViewById(R.id.entryList);

			View emptyView = findViewById(R.id.empty);
			entryList.setEmptyView(emptyView);

			adapter = new POJOListAdapter<FileInfo>(this,
					R.layout.sd_analysis_entry, Collections
							.<FileInfo> emptyList()) {

				private NumberFormat percentFormat = new DecimalFormat("0.00");

				@Override
				protected View newView(ViewGroup parent, int position) {
					View view = super.newView(parent, position);
					ViewHolder holder = new ViewHolder();
					holder.nameText = (TextView) view.findViewById(R.id.name);
					holder.percentageView = (ImageView) view
							.findViewById(R.id.percentage);
					holder.typeText = (TextView) view.findViewById(R.id.type);
					holder.iconView = (ImageView) view.findViewById(R.id.icon);
					view.setTag(holder);
					return view;
				}

				@Override
				protected void bindView(View view, Context context,
						FileInfo input) {
					ViewHolder holder = (ViewHolder) view.getTag();
					holder.iconView.setImageResource(PropertiesHelper
							.getIconResourceId(new FileWrapper(input.file)));
					holder.nameText.setText(input.file.getName());

					String size = PropertiesHelper.lengthToSize(input.length);
					// Share of the whole volume chosen by extFolder, not of the folder. For
					// example, a 536870912-byte entry on an 8589934592-byte volume gives
					// 53687091200 / 8589934592 = 6.25, shown as "6.25%".
					String percent = percentFormat.format((double) (input.length * 100L)
							/ getAnalysisInfo().totalLength)
							+ "%";
					holder.typeText.setText(size + " | " + percent);

					// The bar is 6 dp tall, which is 12 px at density 2.0.
					int height = (int) (6 * getDisplayMetrics().density);
					GradientDrawable drawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.YELLOW, Color.GRAY });

					// Width left for the bar after 145 dp is reserved for the rest of the row: 720
					// px at density 2.0 gives 720 − 290 = 430 px.
					int width = (int) (getDisplayMetrics().widthPixels - 145
							* getDisplayMetrics().density);

					holder.percentageView.setImageDrawable(drawable);
					int newWidth = 0;
					// The bar is scaled to the folder total: a 30 MB entry in a 120 MB folder with
					// 430 px available gets 107 px after integer division. An empty folder total
					// leaves a zero-width bar and avoids dividing by zero.
					if (currentLength > 0) {
						newWidth = (int) (input.length * width / currentLength);
					}
					holder.percentageView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, height));
				}

				// Holds a row's child views in its tag so bindView doesn't search for them on
				// every rebind.
				final class ViewHolder {
					TextView nameText;
					ImageView percentageView;
					TextView typeText;
					ImageView iconView;
				}
			};

			entryList.setAdapter(adapter);
			emptyView.setVisibility(View.INVISIBLE);

			entryList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							FileInfo info = (FileInfo) parent
									.getItemAtPosition(position);

							if (info != null && info.file != null) {
								File selectedFile = info.file;

								// Only folders open on tap; tapping a file does nothing.
								if (selectedFile.isDirectory()) {
									setInput(selectedFile);
								}
							}
						}
					});

			entryList
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View v, int position, long id) {
							selection = (FileInfo) parent
									.getItemAtPosition(position);
							if (selection != null) {
								showDialog(DIALOG_CONTEXT);
							}

							// Returning true consumes the long press, so no click follows it.
							return true;
						}

					});

			// Analysis starts at the primary external storage root.
			setInput(Environment.getExternalStorageDirectory());
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean donate = prefs.getBoolean("donate", false);
			// The banner is added only when the "donate" preference is false and a WebView is
			// usable. The view is created here but loaded in onStart.
			if(!donate && WebViewChecker.isWebViewReady(this)){
				adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
				adView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				adView.setGravity(Gravity.CENTER);
				LinearLayout layout = (LinearLayout) findViewById(R.id.main);
				layout.addView(adView);
			}
		}
	}

	/**
	 * Reads both volumes through StatFs and writes the four summary labels. If StatFs can't read
	 * the external path, the external figures fall back to the data directory's, so sdcardInfo is
	 * set on return.
	 */
	private void updateTotalStorage() {
		File root = Environment.getDataDirectory();
		deviceInfo = new AnalysisInfo(root.getPath());

		if (externalPath == null) {
			externalPath = Environment.getExternalStorageDirectory().getPath();
		}

		try {
			sdcardInfo = new AnalysisInfo(externalPath);
		} catch (Throwable th) {
			Log.e("com.draravel.fm",
					"Error when parse storage info for external storage: "
							+ externalPath, th);
			sdcardInfo = deviceInfo;
		}

		TextView total = (TextView) findViewById(R.id.sd_total);
		total.setText(PropertiesHelper.lengthToSize(sdcardInfo.totalLength));

		TextView avail = (TextView) findViewById(R.id.sd_avail);
		avail.setText(PropertiesHelper.lengthToSize(sdcardInfo.availLength));

		TextView totalSys = (TextView) findViewById(R.id.device_total);
		totalSys.setText(PropertiesHelper.lengthToSize(deviceInfo.totalLength));

		TextView availSys = (TextView) findViewById(R.id.device_avail);
		availSys.setText(PropertiesHelper.lengthToSize(deviceInfo.availLength));
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// adView exists only when onCreate added it. If "donate" has since become true, the banner
		// is hidden instead of loaded.
		if (adView != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean donate = prefs.getBoolean("donate", false);
			if(donate){
				adView.setVisibility(View.GONE);
			}else{
				AdRequest request = new AdRequest();
				adView.loadAd(request);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (folderLengthCache != null) {
			folderLengthCache.clear();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (adapter != null) {
			// Dropping the cached metrics makes the next bind measure the new screen width, and
			// notifyDataSetChanged rebinds the rows so the bars fit the new orientation.
			metrics = null;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is created once per id; the content for each showing is set in
		// onPrepareDialog.
		Dialog dialog;
		switch (id) {
		case DIALOG_CONTEXT:
			dialog = new AnalysisContextDialog(this);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time the dialog is shown, so the menu is rebuilt around the current selection.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_CONTEXT:
			AnalysisContextDialog contextMenuDialog = (AnalysisContextDialog) dialog;

			List<Action> infos = new ArrayList<Action>();

			// Delete is the only menu action. Its refreshContent acts only if the selected file no
			// longer exists, so nothing changes when the file is still there.
			infos.add(new BaseAction<Context>(R.drawable.l_delete,
					R.string.delete, this) {
				@Override
				public void onAction() {
					DeleteConfirmDialog deleteConfirmDlg = new DeleteConfirmDialog(
							SDAnalysis.this) {
						@Override
						protected void refreshContent() {
							// remove the length from caches
							if (selection != null
									&& !selection.file.exists()) {
								long length = selection.length;
								File sdRoot = Environment
										.getExternalStorageDirectory();
								File parent = selection.file.getParentFile();

								// Each ancestor up to the external storage root, the root included,
								// has the deleted size taken off its cached total, clamped at 0. This
								// keeps later listings consistent without rescanning.
								while (parent != null && !parent.equals(sdRoot.getParentFile())) {
									String parentPath = parent.getPath();
									if (folderLengthCache
											.containsKey(parentPath)) {
										long newLength = folderLengthCache
												.get(parent.getPath())
												- length;
										folderLengthCache
												.put(parentPath,
														(newLength < 0 ? 0
																: newLength));
									}

									parent = parent.getParentFile();
								}

								// recalculate the available space
								updateTotalStorage();

								// Only the deleted row is removed; the other rows keep their
								// sizes.
								adapter.getItems().remove(selection);
								adapter.notifyDataSetChanged();

								setResult(RESULT_OK);
							}
						}
					};

					List<IFileWrapper> files = new ArrayList<IFileWrapper>();
					files.add(new FileWrapper(selection.file));
					deleteConfirmDlg.setFiles(files);

					deleteConfirmDlg.show();
				}
			});

			contextMenuDialog.setSelection(selection);
			contextMenuDialog.setInput(infos);

			break;
		}
	}

	/**
	 * Measured once after each reset of metrics.
	 */
	private DisplayMetrics getDisplayMetrics() {
		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		return metrics;
	}

	/**
	 * Both the Up button and Back arrive here. At the primary root the activity closes instead of
	 * moving above it.
	 */
	private void onClickUp() {
		if (current != null) {
			File parent = current.getParentFile();
			File sdRoot = Environment.getExternalStorageDirectory();
			if (current.equals(sdRoot)) {
				finish();
			} else {
				setInput(parent);
			}
		}
	}

	/**
	 * Null files are ignored. ext is computed before the task starts and marks paths under
	 * externalPath: with externalPath "/mnt/sdcard", the path "/mnt/sdcard/DCIM" gives true and
	 * selects the sdcard volume for percentages.
	 */
	private void setInput(final File file) {
		if (file != null) {
			String path = file.getPath();
			final boolean ext = path.startsWith(externalPath);

			new ProgressTask<File, List<FileInfo>>(this, true) {

				@Override
				protected void doPostExecute(List<FileInfo> result) {
					// The folder becomes current once listed, so a cancel leaves the shown one
					extFolder = ext;
					current = file;
					adapter.setInput(result);
					adapter.notifyDataSetInvalidated();
					setTitle(current.getPath());
					refreshButtons();
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();

					// If the first scan of the root is cancelled before anything is listed, there
					// is nothing to show, so the activity closes. Otherwise the previous folder
					// stays and the buttons are refreshed.
					File sdRoot = Environment.getExternalStorageDirectory();
					if (file.equals(sdRoot) && adapter.getCount() == 0) {
						finish();
					} else {
						refreshButtons();
					}
				}

				@Override
				protected List<FileInfo> doInBackground(File... params) {
					File file = params[0];
					List<FileInfo> infos = analyzeFileInfo(file, this);
					// On cancel, the sort and folder total are skipped and the partial list is
					// still returned. The subfolder totals needed here were cached by
					// analyzeFileInfo's walk, so mostly the top-level entries are read again.
					if (!isCancelled()) {
						Collections.sort(infos);
						currentLength = caculateFolderLength(file, this);
					}

					return infos;
				}
			}.execute(file);
		}
	}

	/**
	 * Up is disabled, with its dimmed icon, at the primary root or at the secondary card's root.
	 */
	private void refreshButtons() {
		if (current != null) {
			File sdRoot = Environment.getExternalStorageDirectory();
			if (current.equals(sdRoot) || current.getPath().equals(externalPath)) {
				up.setEnabled(false);
				setButtonDrawable(up, R.drawable.d_up);
				return;
			}
		}

		up.setEnabled(true);
		setButtonDrawable(up, R.drawable.l_up);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one folder; it leaves the activity only from the primary root.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickUp();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Lists the direct children with their sizes. Non-linked folders get their recursive total,
	 * and files and linked folders get File.length(). A folder that can't be read, or a null from
	 * listFiles, yields an empty list, and cancellation returns the entries collected so far.
	 */
	private List<FileInfo> analyzeFileInfo(File parent,
			ProgressTask<File, List<FileInfo>> task) {
		List<FileInfo> result = new ArrayList<FileInfo>();

		File[] files;

		try {
			files = parent.listFiles();
		} catch (SecurityException ex) {
			files = new File[0];
		}

		if (files != null) {
			for (File file : files) {
				if (task.isCancelled()) {
					return result;
				}

				FileInfo info = new FileInfo(file);
				if (file.isDirectory()
						&& !FileHelper.isLinkedFile(new FileWrapper(file))) {
					info.length = caculateFolderLength(file, task);
				} else {
					try {
						info.length = file.length();
					} catch (SecurityException ex) {
						info.length = 0;
					}
				}

				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Recursive sum of file lengths under parent, skipping linked entries at every level and
	 * memoised by path. For example, a folder holding a 100-byte file and a subfolder with 50
	 * bytes returns 150, and both 50 and 150 are cached.
	 */
	private long caculateFolderLength(File parent,
			ProgressTask<File, List<FileInfo>> task) {
		String path = parent.getPath();
		long length = 0;

		if (folderLengthCache.containsKey(path)) {
			length = folderLengthCache.get(path);
		} else {
			File[] files;
			try {
				files = parent.listFiles();
			} catch (SecurityException ex) {
				files = new File[0];
			}

			if (files != null) {
				for (File file : files) {
					// A cancelled scan stops here with its partial sum. The put below checks the
					// cancel again, for one in the last subfolder, so the cache only ever holds
					// totals from complete walks.
					if (task.isCancelled()) {
						return length;
					}

					// if the file is a linked one, ignore it
					if (!FileHelper.isLinkedFile(new FileWrapper(file))) {
						if (file.isDirectory()) {
							length += caculateFolderLength(file, task);
						} else {
							try {
								length += file.length();
							} catch (SecurityException ex) {
								length += 0;
							}
						}
					}
				}
			}

			if (!task.isCancelled()) {
				folderLengthCache.put(path, length);
			}
		}

		return length;
	}

	/**
	 * Places the icon above the text. setCompoundDrawables draws nothing without bounds, so
	 * bitmaps get bounds from their pixel size; other drawables keep the bounds they already have.
	 */
	@SuppressWarnings("deprecation")
	private void setButtonDrawable(Button btn, int iconRes) {
		Drawable drawable = getResources().getDrawable(iconRes);
		if (drawable instanceof BitmapDrawable) {
			drawable.setBounds(0, 0,
					((BitmapDrawable) drawable).getBitmap().getWidth(),
					((BitmapDrawable) drawable).getBitmap().getHeight());
		}

		btn.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * Volume the percentages are measured against, following extFolder from the last finished
	 * listing.
	 */
	public AnalysisInfo getAnalysisInfo() {
		return extFolder ? sdcardInfo : deviceInfo;
	}

	/**
	 * One row of the list. length stays 0 until analyzeFileInfo fills it.
	 */
	class FileInfo implements Comparable<FileInfo> {
		public File file;

		public long length = 0;

		public FileInfo(File file) {
			this.file = file;
		}

		/**
		 * Folders come before files, and within each group larger comes first. For example, folder
		 * 10, file 100 and folder 50 sort as folder 50, folder 10, file 100.
		 */
		@Override
		public int compareTo(FileInfo o) {
			if (file.isDirectory() && !o.file.isDirectory()) {
				return -1;
			} else if (!file.isDirectory() && o.file.isDirectory()) {
				return 1;
			} else {
				if (length > o.length) {
					return -1;
				} else if (length < o.length) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * The context menu header shows the selected entry's icon and name. A null selection gives the
	 * unknown icon and an empty name.
	 */
	static class AnalysisContextDialog extends
			ContextMenuBaseDialog<FileInfo> {

		public AnalysisContextDialog(Context context) {
			super(context);
		}

		@Override
		public void setSelection(final FileInfo t) {
			setMenuOwner(new MenuOwner<FileInfo>(t) {
				@Override
				public int getIcon() {
					return t == null ? R.drawable.x_unknown
							: PropertiesHelper.getIconResourceId(t.file
									.getPath());
				}

				@Override
				public String getName() {
					return t == null ? "" : t.file.getName();
				}
			});
		}
	}

	/**
	 * Byte totals for the volume holding the given path, read once in the constructor from StatFs.
	 */
	public class AnalysisInfo {
		public long totalLength;
		public long availLength;

		public AnalysisInfo(String path) {
			initialize(path);
		}

		void initialize(String path) {
			StatFs stats = new StatFs(path);
			long blockSize = stats.getBlockSize();
			long totalBlocks = stats.getBlockCount();
			long availableBlocks = stats.getAvailableBlocks();

			// Block counts are multiplied by block size in long arithmetic: 1,000,000 blocks of
			// 4096 bytes gives 4,096,000,000 bytes, which would overflow an int.
			totalLength = totalBlocks * blockSize;
			availLength = availableBlocks * blockSize;
		}
	}
}
