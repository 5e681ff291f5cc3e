/*
 * Reads the whole file into memory on a background task, decodes it with Constants.ENCODING and
 * puts it in the edit box. The save button encodes the box text the same way and writes it back.
 * The file field is set by the load task and read by save, so a save pressed before loading
 * finishes does nothing. Any failure to read shows an error and closes the screen.
 */
package com.draravel.fm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text of the file named by the intent's data (a remote or archived file, as
 * NavigateHelper sends it) and saves it back to the same place through saveFile. Root files go through the shell.
 */
public class TextEditor extends BaseActivity {

	/**
	 * Set by the load task and null until then; save checks for this.
	 */
	private IFileWrapper file;
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_editor);

		text = (EditText) findViewById(R.id.text);
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Without a data URI there is nothing to open.
		if (getIntent().getData() == null) {
			finish();
			return;
		}
		final String path = FileParser.decodeURI(getIntent().getData().toString());

		new ProgressTask<Void, String>(this) {
			@Override
			protected String doInBackground(Void... params) {
				file = FileHelper.toFile(TextEditor.this, path);
				try {
					// Shell-backed files are read through the shell helper, and all others through
					// the wrapper's own stream.
					InputStream in = file instanceof ShellWrapper ? ShellHelper.INSTANCE.readFileByShell(file) : file
							.openInputStream();
					// A null stream is treated as a read failure.
					if (in == null) {
						return null;
					}
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[Constants.BSIZE];
						int count;
						// Copies in Constants.BSIZE chunks until end of stream, so the whole file
						// is held in memory twice, as bytes and then as text.
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
						return new String(out.toByteArray(), Constants.ENCODING);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void doPostExecute(String result) {
				// Null means the file could not be opened or read, so the editor closes instead of
				// showing empty text.
				if (result == null) {
					Toast.makeText(TextEditor.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
					finish();
				} else {
					setTitle(file.getName());
					text.setText(result);
				}
			}
		}.execute();
	}

	private void save() {
		// Ignored until the load task has set the file.
		if (file == null) {
			return;
		}

		// The text is read on the UI thread when the task starts and is passed as its only
		// parameter.
		new ProgressTask<String, Boolean>(this) {
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					byte[] content = params[0].getBytes(Constants.ENCODING);
					if (file instanceof ShellWrapper) {
						// The shell helper's boolean result is passed on unchanged.
						return ShellHelper.INSTANCE.saveFileByShell(content, file);
					}
					// saveFile is how every wrapper takes new content, archive entries included
					file.saveFile(new ByteArrayInputStream(content), content.length, Constants.INTERVAL, null);
					return true;
				} catch (IOException e) {
					// This includes the UnsupportedEncodingException that getBytes can throw, so a
					// bad encoding also reports failure.
					return false;
				}
			}

			@Override
			protected void doPostExecute(Boolean result) {
				Toast.makeText(TextEditor.this, result ? R.string.saved : R.string.operation_failed, Toast.LENGTH_LONG)
						.show();
			}
		}.execute(text.getText().toString());
	}
}
