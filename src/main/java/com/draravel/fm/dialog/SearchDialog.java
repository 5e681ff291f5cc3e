/*
 * Collects a name keyword and a file type from a spinner, and shows the current folder. On Search
 * it starts SearchViewer with the folder's path, the trimmed keyword and the spinner position as
 * extras, waiting for a result with request code 2. The Search button is enabled or disabled again
 * after every edit of the keyword, every spinner change and each time the dialog is prepared.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.fm.FileManager;
import com.draravel.fm.R;
import com.draravel.fm.SearchViewer;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.model.IFileWrapper;

/**
 * Asks for a name keyword and a file type, then searches the current folder in SearchViewer. OK
 * needs a keyword or a type, since SearchViewer finds nothing without a filter.
 */
public class SearchDialog extends BaseDialog implements TextWatcher, AdapterView.OnItemSelectedListener {

	private FileManager fileManager;
	private EditText keyword;
	private Spinner type;
	private TextView folder;

	public SearchDialog(FileManager fileManager) {
		super(fileManager);
		this.fileManager = fileManager;
		setTitle(R.string.search);

		setButton(DialogInterface.BUTTON_POSITIVE, R.string.search, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IFileWrapper current = SearchDialog.this.fileManager.getCurrentFolder();
				// With no current folder there is nothing to search, so nothing is started.
				if (current == null) {
					return;
				}
				Intent intent = new Intent(SearchDialog.this.fileManager, SearchViewer.class);
				intent.putExtra(Constants.PATH, current.getPath());
				intent.putExtra(Constants.SEARCH_KEYWORD, keyword.getText().toString().trim());
				// The position is sent, not the label; position 0 counts as no type, as
				// refreshButton shows.
				intent.putExtra(Constants.SEARCH_TYPE, type.getSelectedItemPosition());
				SearchDialog.this.fileManager.startActivityForResult(intent, 2);
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected View createContents() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.search, null, false);
		keyword = (EditText) root.findViewById(R.id.keyword);
		keyword.addTextChangedListener(this);
		folder = (TextView) root.findViewById(R.id.path);

		type = (Spinner) root.findViewById(R.id.type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.searchTypes,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(adapter);
		type.setOnItemSelectedListener(this);
		return root;
	}

	@Override
	protected void prepareContents() {
		IFileWrapper current = fileManager.getCurrentFolder();
		// Shows an empty label when no folder is open, and the path in its display form otherwise.
		folder.setText(current == null ? "" : FileParser.toDisplayedPath(current.getPath()));
		refreshButton();
	}

	private void refreshButton() {
		// Enabled when the keyword holds something besides spaces or a type past the first spinner
		// entry: "  " with position 0 disables it, while "a" or position 2 enables it.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
				keyword.getText().toString().trim().length() > 0 || type.getSelectedItemPosition() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		refreshButton();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		refreshButton();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Treated like any other change, so the button follows whatever position the spinner now
		// reports.
		refreshButton();
	}
}
