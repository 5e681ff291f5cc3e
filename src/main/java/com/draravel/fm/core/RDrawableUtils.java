/*
 * Maps file extensions to icon drawables by reflecting over the generated R.drawable class, whose
 * public static int fields hold the resource ids. File-type icons are the fields named with the
 * "ico_" prefix.
 */
package com.draravel.fm.core;

import com.draravel.fm.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class RDrawableUtils {

	private static final String ICON_PREFIX = "ico_";

	private static List<String> icons = null;

	public static int getDrawableResourceId(final String extension) {
		int resourceId = R.drawable.x_unknown;
		try {
			// "pdf" looks up field ico_pdf. Field names are case-sensitive, and any failure, such
			// as a missing field, gives x_unknown.
			Field field = R.drawable.class.getField(ICON_PREFIX + extension);
			resourceId = field.getInt(null);
		} catch (Exception e) {
			resourceId = R.drawable.x_unknown;
		}

		return resourceId;
	}

	public static List<String> getIconNames() {
		// Built on the first call from every ico_ field; later calls return the same list.
		if (icons == null) {
			icons = new ArrayList<String>();

			Field[] fields = R.drawable.class.getFields();
			for (Field field : fields) {
				String name = field.getName();
				if (name.startsWith(ICON_PREFIX)) {
					icons.add(name);
				}
			}
		}

		return icons;
	}
}
