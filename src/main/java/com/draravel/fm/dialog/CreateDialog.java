/*
 * Offers two entries, new folder and new file, under the current folder's title. Picking one opens
 * a NewNameDialog. On OK, the typed name is created in a ProgressTask off the UI thread, under the
 * folder the FileManager shows at that moment. The listing is then refreshed whether or not it
 * worked, and a failure shows a short toast.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers a new folder or a new file in the current folder, then asks for its name.
 */
public class CreateDialog extends ContextMenuBaseDialog<IFileWrapper> {

	private FileManager fileManager;

	public CreateDialog(FileManager fileManager) {
		super(fileManager);
		this.fileManager = fileManager;
		// The title is fixed to the folder current at construction; the file itself is made in
		// whatever folder is current when OK is pressed.
		setSelection(fileManager.getCurrentFolder());

		List<Action> actions = new ArrayList<Action>();
		actions.add(new CreateAction(R.drawable.x_folder, R.string.newDir, R.string.newDirDesc, true));
		actions.add(new CreateAction(R.drawable.x_unknown, R.string.newFile, R.string.newFileDesc, false));
		setInput(actions);
	}

	@Override
	public void setSelection(final IFileWrapper folder) {
		setMenuOwner(new MenuOwner<IFileWrapper>(folder) {
			@Override
			public int getIcon() {
				return PropertiesHelper.getIconResourceId(folder);
			}

			@Override
			public String getName() {
				return folder.getName();
			}
		});
	}

	private class CreateAction extends BaseAction<FileManager> {
		private int descRes;
		private boolean folder;

		CreateAction(int iconRes, int labelRes, int descRes, boolean folder) {
			super(iconRes, labelRes, fileManager);
			this.descRes = descRes;
			this.folder = folder;
		}

		@Override
		public void onAction() {
			// The name starts blank, so NewNameDialog keeps OK disabled until a usable name is
			// typed.
			new NewNameDialog(fileManager, "", labelRes, descRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog passed to this listener is the NewNameDialog itself, so the cast
					// holds.
					create(((NewNameDialog) dialog).getNewName());
				}
			}).show();
		}

		private void create(final String name) {
			final IFileWrapper parent = fileManager.getCurrentFolder();
			new ProgressTask<Void, Boolean>(fileManager) {
				@Override
				protected Boolean doInBackground(Void... params) {
					IFileWrapper file = parent.getFile(fileManager, name);
					// The boolean from mkdir or createNewFile becomes the task result that
					// doPostExecute checks.
					return folder ? file.mkdir() : file.createNewFile();
				}

				@Override
				protected void doPostExecute(Boolean result) {
					if (!result) {
						Toast.makeText(fileManager, R.string.operation_failed, Toast.LENGTH_SHORT).show();
					}
					// Refreshed after a failure too, so the list shows what is actually in the
					// folder.
					fileManager.refreshContent(true);
				}
			}.execute();
		}
	}
}
