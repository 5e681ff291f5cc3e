/*
 * Shows a dialog for choosing the listing order, saves the choice to the default preferences and
 * asks the browser to reload. It also builds the comparator that the listing sorts with. That
 * comparator orders first by whether an entry is a folder, then by the chosen key, then by name
 * ignoring case.
 */
package com.draravel.fm.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.model.IFileWrapper;

import java.util.Comparator;

/**
 * The order of the browser's listing: by name, size, date or type, ascending or descending, with
 * folders always first. Owns the prefs "sortType" and "sortAscend".
 */
public class SortHelper {

	// the positions in R.array.sortTypes
	public static final int SORT_NAME = 0;
	public static final int SORT_SIZE = 1;
	public static final int SORT_DATE = 2;
	public static final int SORT_TYPE = 3;

	public static void showSortDialog(final FileManager fileManager) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fileManager);
		// A one-element array, so the inner listeners can change the chosen key. It starts at the
		// saved choice, which the list also shows as checked.
		final int[] sortType = { prefs.getInt("sortType", SORT_NAME) };

		// The list picks the key; the button picks the direction and applies both.
		DialogInterface.OnClickListener apply = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ascending is stored only for the positive button, and the negative one stores
				// descending. Closing the dialog any other way saves nothing, so a key picked
				// without a button press is lost.
				prefs.edit().putInt("sortType", sortType[0])
						.putBoolean("sortAscend", which == DialogInterface.BUTTON_POSITIVE).commit();
				// Reloads the listing so the new order takes effect at once.
				fileManager.refreshContent(false);
			}
		};

		new AlertDialog.Builder(fileManager).setTitle(R.string.sort)
				.setSingleChoiceItems(R.array.sortTypes, sortType[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortType[0] = which;
					}
				}).setPositiveButton(R.string.ascending, apply).setNegativeButton(R.string.descending, apply).show();
	}

	public static Comparator<IFileWrapper> getComparator(final int sortType, final boolean ascend) {
		return new Comparator<IFileWrapper>() {
			@Override
			public int compare(IFileWrapper f1, IFileWrapper f2) {
				// folders come first whatever the direction
				boolean dir1 = f1.isDirectory();
				if (dir1 != f2.isDirectory()) {
					return dir1 ? -1 : 1;
				}

				int result;
				switch (sortType) {
				case SORT_SIZE:
					result = Long.compare(f1.length(), f2.length());
					break;
				case SORT_DATE:
					result = Long.compare(f1.lastModified(), f2.lastModified());
					break;
				case SORT_TYPE:
					// Extensions compare case-sensitively, unlike names.
					result = PropertiesHelper.getFileExtension(f1).compareTo(PropertiesHelper.getFileExtension(f2));
					break;
				default:
					// SORT_NAME and any unknown value leave the key result at zero, so the name
					// comparison alone decides.
					result = 0;
				}

				// equal keys fall back to the name
				if (result == 0) {
					result = f1.getName().compareToIgnoreCase(f2.getName());
				}
				// Only the key and name result is negated. For example, sorting by size descending
				// with files of 10 and 20 bytes gives -(-1) = 1, so the 20-byte file comes first.
				return ascend ? result : -result;
			}
		};
	}
}
