package com.draravel.fm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.SortHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.view.TouchImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the image named by the intent's data (a remote or archived file, as NavigateHelper sends
 * it), zoomed by pinching or a double tap, and pages through the other images of its folder.
 */
public class ImageGallery extends BaseActivity {

	private TouchImageView image;
	private Button previous;
	private Button next;
	private List<IFileWrapper> images = new ArrayList<IFileWrapper>();
	private int index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);

		image = (TouchImageView) findViewById(R.id.image);
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (image.getDrawable() != null) {
					image.onDoubleTap();
				}
				return true;
			}
		});
		// The detector only watches; the view's own pinch handling still gets every event.
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});

		previous = (Button) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImage(index - 1);
			}
		});
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImage(index + 1);
			}
		});

		if (getIntent().getData() == null) {
			finish();
			return;
		}
		final String path = FileParser.decodeURI(getIntent().getData().toString());

		new ProgressTask<Void, Integer>(this) {
			@Override
			protected Integer doInBackground(Void... params) {
				IFileWrapper file = FileHelper.toFile(ImageGallery.this, path);
				IFileWrapper parent = file.getParentFile();
				IFileWrapper[] files = parent == null ? null : parent.listFiles();
				if (files != null) {
					for (IFileWrapper f : files) {
						String mime = PropertiesHelper.getMimeTypeFromExtension(PropertiesHelper.getFileExtension(f));
						if (!f.isDirectory() && mime != null && mime.startsWith("image/")) {
							images.add(f);
						}
					}
					Collections.sort(images, SortHelper.getComparator(SortHelper.SORT_NAME, true));
				}

				for (int i = 0; i < images.size(); i++) {
					if (images.get(i).getPath().equals(file.getPath())) {
						return i;
					}
				}
				images.add(0, file);
				return 0;
			}

			@Override
			protected void doPostExecute(Integer result) {
				showImage(result);
			}
		}.execute();
	}

	private void showImage(final int position) {
		if (position < 0 || position >= images.size()) {
			return;
		}

		new ProgressTask<IFileWrapper, Bitmap>(this) {
			@Override
			protected Bitmap doInBackground(IFileWrapper... params) {
				try {
					InputStream in = params[0].openInputStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Throwable e) {
					// An unreadable file or one too large to decode.
					return null;
				}
			}

			@Override
			protected void doPostExecute(Bitmap result) {
				index = position;
				setTitle(images.get(position).getName() + " (" + (position + 1) + "/" + images.size() + ")");
				previous.setEnabled(position > 0);
				next.setEnabled(position < images.size() - 1);

				image.recycleImage();
				if (result == null) {
					Toast.makeText(ImageGallery.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
				} else {
					image.setImageDrawable(new BitmapDrawable(getResources(), result));
				}
			}
		}.execute(images.get(position));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		image.recycleImage();
	}
}
