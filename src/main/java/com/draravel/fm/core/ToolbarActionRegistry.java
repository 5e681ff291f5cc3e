/*
 * Builds the file manager's toolbar from a saved preference string and writes that string back. A
 * static initializer picks a default layout and fills a SparseArray that maps each numeric id to a
 * descriptor, and each descriptor creates a BaseAction bound to a given FileManager. Loading reads
 * the "toolbar" preference, appends the sdcard and settings entries when they are missing, and
 * parses the ";"-separated "id:y|n" pairs into descriptor-status records. initializeToolbarActions
 * turns the visible records into actions after a leading paste action. Persisting writes the
 * records in list order, so the list order is the toolbar order.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.Toast;

import com.draravel.fm.BookmarkViewer;
import com.draravel.fm.FMPreference;
import com.draravel.fm.FileManager;
import com.draravel.fm.NetworkViewer;
import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.action.ActionTextWatcher;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.PasteAction;
import com.draravel.fm.dialog.CreateDialog;
import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.List;

public class ToolbarActionRegistry {

	/**
	 * These ids are both the registry keys and the numbers stored in the saved preference string,
	 * so renumbering one makes existing saved layouts point at a different action or an
	 * unsupported id.
	 */
	private static final int HOME_ID = 0;
	private static final int UP_ID = 1;
	private static final int MULTI_ID = 2;
	private static final int BACK_ID = 3;
	private static final int NEXT_ID = 4;
	private static final int SEARCH_ID = 5;
	private static final int VIEW_ID = 6;
	private static final int SORT_ID = 7;
	private static final int BOOKMARK_ID = 8;
	private static final int CREATE_ID = 9;
	private static final int REFRESH_ID = 10;
	private static final int NETWORK_ID = 11;
	private static final int SDCARD_ID = 12;
	private static final int SETTINGS_ID = 13;
	/**
	 * Visibility markers and separators of the saved format, where each entry is "id:marker" and
	 * entries are joined by ";", for example "0:y;1:n".
	 */
	private static final String VISIBLE = "y";
	private static final String INVISIBLE = "n";
	private static final String SPLIT = ";";
	private static final String COLON = ":";
	/**
	 * Assigned once when the class loads. It lists id 12 only if an external path was available at
	 * that moment.
	 */
	private static String DEFAULT_SETTINGS;

	/**
	 * Filled only by the static block below and read by parseActionDescriptors; ids with no entry
	 * are logged and dropped while parsing.
	 */
	private static SparseArray<ToolbarActionDescriptor> toolbarActionRegistry;
	
	static {
		// Evaluated once at class load, so a later change in storage availability does not change
		// the default layout.
		String externalPath = FileHelper.getExternalPath();
		if (externalPath != null) {
			DEFAULT_SETTINGS = "0:y;1:y;2:y;3:y;4:y;5:y;6:y;7:y;8:y;9:y;10:y;11:y;12:y;13:y";
		} else {
			DEFAULT_SETTINGS = "0:y;1:y;2:y;3:y;4:y;5:y;6:y;7:y;8:y;9:y;10:y;11:y;13:y";
		}
		
		toolbarActionRegistry = new SparseArray<ToolbarActionDescriptor>();

		toolbarActionRegistry.put(HOME_ID, new ToolbarActionDescriptor(HOME_ID, R.drawable.l_home, R.string.home) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_home, R.string.home, fileManager) {
					@Override
					public void onAction() {
						// Opens the home directory with false as the second argument, unlike the
						// up action, which passes true.
						context.getNavigator().openFolder(FileHelper.toFile(context, FileHelper.getHomeDirectory(context)), false);
					}
				};
			}
		});

		toolbarActionRegistry.put(UP_ID, new ToolbarActionDescriptor(UP_ID, R.drawable.l_up, R.string.up) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				// The extra drawable argument appears only on the actions that override isEnabled:
				// up, back, next and create.
				return new BaseAction<FileManager>(R.drawable.l_up, R.string.up, R.drawable.d_up, fileManager) {
					@Override
					public void onAction() {
						IFileWrapper file = context.getCurrentFolder();
						// The root folder has no parent, and the current folder can be null; in
						// either case a click does nothing.
						if (file != null && file.getParentFile() != null) {
							context.getNavigator().openFolder(file.getParentFile(), true);
						}
					}

					@Override
					public boolean isEnabled() {
						IFileWrapper file = context.getCurrentFolder();
						// A null current folder reports disabled instead of throwing.
						return file == null ? false : file.hasParent();
					}
				};
			}
		});

		toolbarActionRegistry.put(MULTI_ID, new ToolbarActionDescriptor(MULTI_ID, R.drawable.l_multi, R.string.multi) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_multi, R.string.multi, fileManager) {
					@Override
					public void onAction() {
						context.changeSelectionMode();
					}
				};
			}
		});

		toolbarActionRegistry.put(BACK_ID, new ToolbarActionDescriptor(BACK_ID, R.drawable.l_back, R.string.back) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_back, R.string.back, R.drawable.d_back, fileManager) {
					@Override
					public void onAction() {
						context.getNavigator().back();
					}

					@Override
					public boolean isEnabled() {
						// The enabled state of back and next follows the navigator's own history
						// checks, so the buttons match what back() and next() can do.
						return context.getNavigator().canBack();
					}
				};
			}
		});

		toolbarActionRegistry.put(NEXT_ID, new ToolbarActionDescriptor(NEXT_ID, R.drawable.l_next, R.string.next) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_next, R.string.next, R.drawable.d_next, fileManager) {
					@Override
					public void onAction() {
						context.getNavigator().next();
					}

					@Override
					public boolean isEnabled() {
						return context.getNavigator().canNext();
					}
				};
			}
		});

		toolbarActionRegistry.put(SEARCH_ID, new ToolbarActionDescriptor(SEARCH_ID, R.drawable.l_search, R.string.search) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_search, R.string.search, fileManager) {
					@Override
					public void onAction() {
						context.onSearchRequested();
					}
				};
			}
		});

		// The descriptor always shows the grid label; the ViewAction instance updates its button
		// text to match the current display mode.
		toolbarActionRegistry.put(VIEW_ID, new ToolbarActionDescriptor(VIEW_ID, R.drawable.l_view, R.string.grid) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new ViewAction(fileManager);
			}
		});

		toolbarActionRegistry.put(SORT_ID, new ToolbarActionDescriptor(SORT_ID, R.drawable.l_sort, R.string.sort) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_sort, R.string.sort, fileManager) {
					@Override
					public void onAction() {
						SortHelper.showSortDialog(context);
					}
				};
			}
		});

		toolbarActionRegistry.put(BOOKMARK_ID, new ToolbarActionDescriptor(BOOKMARK_ID, R.drawable.l_bookmark, R.string.bookmarks) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_bookmark, R.string.bookmarks, fileManager) {
					@Override
					public void onAction() {
						Intent intent = new Intent();
						intent.setClass(context, BookmarkViewer.class);
						context.startActivity(intent);
					}
				};
			}
		});

		toolbarActionRegistry.put(CREATE_ID, new ToolbarActionDescriptor(CREATE_ID, R.drawable.l_create, R.string.create) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_create, R.string.create, R.drawable.d_create, fileManager) {
					@Override
					public void onAction() {
						new CreateDialog(context).show();
					}

					@Override
					public boolean isEnabled() {
						IFileWrapper file = context.getCurrentFolder();
						// Creation is offered only when a current folder exists and can be written
						// to.
						return file != null && file.canWrite();
					}
				};
			}
		});

		toolbarActionRegistry.put(REFRESH_ID, new ToolbarActionDescriptor(REFRESH_ID, R.drawable.l_refresh, R.string.refresh) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_refresh, R.string.refresh, fileManager) {
					@Override
					public void onAction() {
						context.refreshContent(false);
					}
				};
			}
		});

		toolbarActionRegistry.put(NETWORK_ID, new ToolbarActionDescriptor(NETWORK_ID,
				R.drawable.l_network, R.string.network) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_network,
						R.string.network, fileManager) {

					@Override
					public void onAction() {
						Intent intent = new Intent();
						intent.setClass(context, NetworkViewer.class);
						// Request code 1 separates this result from the settings screen, which
						// uses 0.
						context.startActivityForResult(intent, 1);
					}
				};
			}
		});

		toolbarActionRegistry.put(SDCARD_ID, new ToolbarActionDescriptor(SDCARD_ID, R.drawable.l_sdcard, R.string.sd_card) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_sdcard, R.string.sd_card, fileManager) {
					@Override
					public void onAction() {
						String path = FileHelper.getExternalPath();
						// The external path is checked again at click time because the saved
						// layout may still include id 12 after external storage has gone away.
						if (path == null) {
							Toast.makeText(context, R.string.operation_failed,
									Toast.LENGTH_SHORT).show();
						} else {
							context.getNavigator().openFolder(FileHelper.toFile(context, path), false);
						}
					}
				};
			}
		});

		toolbarActionRegistry.put(SETTINGS_ID, new ToolbarActionDescriptor(SETTINGS_ID, R.drawable.l_settings, R.string.settings) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_settings, R.string.settings, fileManager) {
					@Override
					public void onAction() {
						Intent intent = new Intent();
						intent.setClass(context, FMPreference.class);
						context.startActivityForResult(intent, 0);
					}
				};
			}
		});
	}

	/**
	 * Builds a fresh list on each call, with paste first and then one new action for each visible
	 * entry, in saved order; hidden entries create nothing.
	 */
	public static List<Action> initializeToolbarActions(FileManager fileManager) {
		List<Action> actions = new ArrayList<Action>();
		// the paste action is always added
		actions.add(new PasteAction(fileManager));

		List<ToolbarActionDescriptorStatus> descriptors = loadToolbarActionDescriptors(fileManager);
		for (ToolbarActionDescriptorStatus status : descriptors) {
			if (status.visible) {
				actions.add(status.descriptor.createToolbarAction(fileManager));
			}
		}
		return actions;
	}

	/**
	 * Serializes the statuses in their list order; for example, home visible and up hidden give
	 * "0:y;1:n". commit() writes synchronously before returning.
	 */
	public static void persistentToolbarActionDescriptors(List<ToolbarActionDescriptorStatus> descriptors, Context context) {
		StringBuilder builder = new StringBuilder();
		int length = descriptors.size();
		for (int i = 0; i < length; i++) {
			ToolbarActionDescriptorStatus status = descriptors.get(i);
			builder.append(status.descriptor.actionId).append(COLON).append(status.visible ? VISIBLE : INVISIBLE);
			// The separator goes only between entries, so there is no trailing ";".
			if (i != length - 1) {
				builder.append(SPLIT);
			}
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("toolbar", builder.toString()).commit();
	}

	public static List<ToolbarActionDescriptorStatus> loadToolbarActionDescriptors(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default layout applies only when the key has never been saved.
		String toolbarDef = sp.getString("toolbar", DEFAULT_SETTINGS);

		// add sdcard action if not exists
		if (FileHelper.getExternalPath() != null && !toolbarDef.contains("12")) {
			toolbarDef += ";12:y";
		}

		// add settings action if not exists
		if (!toolbarDef.contains("13")) {
			// A saved empty string becomes ";13:y"; the empty first piece is skipped by the
			// parser, which leaves only settings.
			toolbarDef += ";13:y";
		}

		return parseActionDescriptors(toolbarDef);
	}

	/**
	 * Ignores the context and parses the class-load default, giving every id visible in numeric
	 * order.
	 */
	public static List<ToolbarActionDescriptorStatus> loadDefaultToolbarActionDescriptors(Context context) {
		return parseActionDescriptors(DEFAULT_SETTINGS);
	}

	/**
	 * Parsing rules: a piece that does not split into exactly two parts around ":" is skipped
	 * silently. A non-numeric id throws and is logged, and an id missing from the registry is also
	 * logged; parsing goes on after both. Any marker other than "y" means hidden. A repeated id
	 * produces a repeated entry.
	 */
	private static List<ToolbarActionDescriptorStatus> parseActionDescriptors(String toolbarDef) {
		List<ToolbarActionDescriptorStatus> descriptors = new ArrayList<ToolbarActionDescriptorStatus>();

		String[] actionDefs = toolbarDef.split(SPLIT);

		for (String s : actionDefs) {
			String[] actionSettings = s.split(COLON);
			if (actionSettings.length == 2) {
				try {
					int actionId = Integer.parseInt(actionSettings[0]);
					ToolbarActionDescriptor descriptor = toolbarActionRegistry.get(actionId);
					if (descriptor != null) {
						// The status wraps the shared registry descriptor, so every status for the
						// same id refers to the same descriptor object.
						descriptors.add(new ToolbarActionDescriptorStatus(descriptor, VISIBLE.equals(actionSettings[1])));
					} else {
						Log.e("com.draravel.fm", "Unsupported action id: " + actionId);
					}
				} catch (Throwable th) {
					Log.e("com.draravel.fm", "Error when parsing action definitions: ", th);
				}
			}
		}

		return descriptors;
	}

	/**
	 * The only toolbar action here that implements ActionTextWatcher, so its button label can
	 * change to match the display mode.
	 */
	private static class ViewAction extends BaseAction<FileManager> implements ActionTextWatcher {
		public ViewAction(FileManager context) {
			super(R.drawable.l_view, R.string.grid, context);
		}

		@Override
		public void onAction() {
			context.switchDisplayMode();
		}

		@Override
		public void refreshText(Button btn) {
			// Reads the same "listDisplay" preference that the display mode is kept in. When it is
			// true or not set, the button shows the grid string; otherwise it shows the list
			// string.
			boolean list = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("listDisplay", true);
			if (list) {
				btn.setText(R.string.grid);
			} else {
				btn.setText(R.string.list);
			}
		}
	}
}
