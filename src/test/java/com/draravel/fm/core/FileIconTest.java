/*
 * Checks that PropertiesHelper picks the list icon from what the file is. A folder gets the folder
 * icon, an extension matches whatever its case (Photo.JPG gets the jpg icon), and an unknown
 * extension such as qqq gets the fallback icon.
 */
package com.draravel.fm.core;

import static org.junit.Assert.assertEquals;

import com.draravel.fm.R;
import com.draravel.fm.model.FileWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileIconTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listIconFollowsTheExtension() throws Exception {
		File photo = tmp.newFile("Photo.JPG");
		File odd = tmp.newFile("notes.qqq");

		assertEquals(R.drawable.x_folder, PropertiesHelper.getIconResourceId(new FileWrapper(tmp.getRoot())));
		assertEquals(R.drawable.ico_jpg, PropertiesHelper.getIconResourceId(new FileWrapper(photo)));
		assertEquals(R.drawable.x_unknown, PropertiesHelper.getIconResourceId(new FileWrapper(odd)));
	}
}
