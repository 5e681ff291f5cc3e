/*
 * Shows a 3 by 3 grid of check boxes (owner, group and others against read, write and execute),
 * ticked from the file's mode string. On OK the boxes are turned back into a nine-character mode
 * such as rw-r--r--, which ShellHelper makes into a chmod command run through its shell. setInput
 * must come before the dialog shows, since prepareContents and prepareTitle both read the file.
 * The listing is refreshed after the command whether it worked or not, and a failure also gets a
 * toast.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.model.ShellWrapper;

/**
 * Read, write and execute of owner, group and others, changed with chmod through the root shell.
 */
public class PermissionDialog extends BaseDialog {

	/**
	 * Indexed by position modulo 3, so each column of the grid maps to its letter: index 4 (group,
	 * write) gives 4 % 3 = 1, which is 'w'.
	 */
	private static final String RWX = "rwx";

	private FileManager fileManager;
	private ShellWrapper file;
	/**
	 * Row-major with owner first, at index (row - 1) * 3 + (column - 1), so others' execute is 8.
	 * Filled by createContents, which must run before either button or prepareContents touches it.
	 */
	private CheckBox[] checks = new CheckBox[9];

	public PermissionDialog(FileManager fileManager) {
		super(fileManager);
		this.fileManager = fileManager;
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder permission = new StringBuilder();
				for (int i = 0; i < checks.length; i++) {
					// An unchecked box always becomes '-', so the result is exactly nine
					// characters long.
					permission.append(checks[i].isChecked() ? RWX.charAt(i % 3) : '-');
				}
				String command = ShellHelper.getChangePermissionCommand(permission.toString(), file);
				if (!ShellHelper.INSTANCE.runWaitFor(command)) {
					Toast.makeText(PermissionDialog.this.fileManager, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				}
				PermissionDialog.this.fileManager.refreshContent(true);
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	public void setInput(ShellWrapper file) {
		this.file = file;
	}

	@Override
	protected View createContents() {
		TableLayout table = new TableLayout(getContext());
		table.setPadding(10, 10, 10, 10);
		int[] columns = { 0, R.string.read, R.string.write, R.string.execute };
		int[] rows = { 0, R.string.owner, R.string.group, R.string.others };
		for (int row = 0; row < rows.length; row++) {
			TableRow tableRow = new TableRow(getContext());
			for (int column = 0; column < columns.length; column++) {
				// Row 0 and column 0 hold the headings; the top-left cell still gets an empty
				// label so that every row has four cells.
				if (row > 0 && column > 0) {
					CheckBox check = new CheckBox(getContext());
					checks[(row - 1) * 3 + column - 1] = check;
					tableRow.addView(check);
				} else {
					TextView label = new TextView(getContext());
					label.setPadding(10, 0, 10, 0);
					int text = row == 0 ? columns[column] : rows[row];
					if (text != 0) {
						label.setText(text);
					}
					tableRow.addView(label);
				}
			}
			table.addView(tableRow);
		}
		return table;
	}

	@Override
	protected void prepareContents() {
		// The first character of the mode is the type of the file.
		String permission = file.getPermission().substring(1);
		for (int i = 0; i < checks.length; i++) {
			// A box is checked only if the mode holds the expected letter at that spot; any other
			// character, '-' included, leaves it unchecked.
			checks[i].setChecked(permission.charAt(i) == RWX.charAt(i % 3));
		}
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView iconView) {
		titleView.setText(file.getName());
		iconView.setImageResource(R.drawable.l_permissions);
	}
}
