/*
 * Displays one drawable and zooms it by touch, centering it when it is smaller than the view and
 * clamping its edges when it is larger. Touches go to a MultiTouchController built with this view
 * as its canvas, which reads the scale through getPositionAndScale and writes new scales through
 * setPositionAndScale. Each path that changes the shared scale field then calls configureBounds,
 * which resizes the drawable's bounds around their center and clamps them with adjustRect.
 */
package com.draravel.fm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draravel.fm.view.MultiTouchController.MultiTouchObjectCanvas;
import com.draravel.fm.view.MultiTouchController.PointInfo;
import com.draravel.fm.view.MultiTouchController.PositionAndScale;

public class TouchImageView extends View implements MultiTouchObjectCanvas<Drawable> {
	private Drawable mDrawable = null;
	/**
	 * Stays null until a size-aware fit scale is computed, and onDraw draws nothing while it is
	 * null.
	 */
	private Float scale = null;

	private MultiTouchController<Drawable> multiTouchController = new MultiTouchController<Drawable>(this);

	public TouchImageView(final Context context) {
		super(context);
	}

	public TouchImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}

	@Override
	public Drawable getDraggableObjectAtPoint(PointInfo touchPoint) {
		// Every touch point selects the same single drawable, or null when none is set.
		return getDrawable();
	}

	@Override
	public void getPositionAndScale(Drawable img, PositionAndScale objPosAndScaleOut) {
		// Only the uniform scale comes from this view; offsets, per-axis scales and angle are
		// copied back unchanged.
		objPosAndScaleOut.set(objPosAndScaleOut.getXOff(), objPosAndScaleOut.getYOff(), true, scale.floatValue(), false,
				objPosAndScaleOut.getScaleX(), objPosAndScaleOut.getScaleY(), false, objPosAndScaleOut.getAngle());
	}

	@Override
	public void selectObject(Drawable img, PointInfo touchPoint) {
	}

	@Override
	public boolean setPositionAndScale(Drawable img, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
		// Any position in the new value is ignored, and only a changed scale resizes the bounds
		// and redraws.
		float newScale = newObjPosAndScale.getScale();
		if (newScale != scale.floatValue()) {
			scale = newScale;

			configureBounds();
			invalidate();
		}
		return true;
	}

	public void setImageDrawable(Drawable drawable) {
		if (mDrawable != drawable) {
			updateDrawable(drawable);

			// Before the first layout the size is zero, so computing the fit scale is left to
			// onSizeChanged.
			if (getWidth() > 0 && getHeight() > 0) {
				scale = getIntialScale();
				multiTouchController.reset(scale);
				configureBounds();
			}

			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mDrawable != null && scale != null) {
			mDrawable.draw(canvas);
		}
	}

	private void updateDrawable(Drawable d) {
		if (mDrawable != null) {
			// Detaching the old drawable keeps its invalidations and scheduled frames from
			// reaching this view.
			mDrawable.setCallback(null);
			unscheduleDrawable(mDrawable);
		}

		mDrawable = d;

		if (d != null) {
			d.setCallback(this);
			if (d.isStateful()) {
				d.setState(getDrawableState());
			}
		}

	}

	/**
	 * ensure rect bound in (0, 0, getWidth(), getHeight())
	 */
	public void adjustRect(Rect newRect) {
		// Example with a view 100 wide: a 60-wide rect becomes left 20, right 80, and a 200-wide
		// rect at left -150, right 50 is shifted to left -100, right 100 so no gap shows on the
		// right.
		if (newRect.width() <= getWidth()) {
			int offsetX = Math.round((getWidth() - newRect.width()) / 2.f);
			newRect.left = offsetX;
			newRect.right = getWidth() - offsetX;
		} else {
			if (newRect.left > 0) {
				newRect.right = newRect.right - newRect.left;
				newRect.left = 0;
			}

			if (newRect.right < getWidth()) {
				newRect.left = newRect.left + getWidth() - newRect.right;
				newRect.right = getWidth();
			}
		}

		if (newRect.height() <= getHeight()) {
			int offsetY = Math.round((getHeight() - newRect.height()) / 2.f);
			newRect.top = offsetY;
			newRect.bottom = getHeight() - offsetY;
		} else {
			if (newRect.top > 0) {
				newRect.bottom = newRect.bottom - newRect.top;
				newRect.top = 0;
			}

			if (newRect.bottom < getHeight()) {
				newRect.top = newRect.top + getHeight() - newRect.bottom;
				newRect.bottom = getHeight();
			}
		}
	}

	private void configureBounds() {
		Drawable drawable = getDrawable();
		if (drawable != null && scale != null) {

			Rect rect = drawable.getBounds();

			int width = getImageSize().x;
			int height = getImageSize().y;

			float displayWidth = scale * width;
			float displayHeight = scale * height;
			int viewWidth = rect.width();
			int viewHeight = rect.height();

			// Half the size change goes on each side, which keeps the center: bounds 100 wide and
			// an image 200 wide at scale 0.75 give displayWidth 150 and offsetX 25, so the new
			// bounds are 150 wide.
			int offsetX = Math.round((displayWidth - viewWidth) / 2.f);
			int offsetY = Math.round((displayHeight - viewHeight) / 2.f);

			Rect newRect = new Rect(rect.left - offsetX, rect.top - offsetY, rect.right + offsetX, rect.bottom
					+ offsetY);

			adjustRect(newRect);

			drawable.setBounds(newRect);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		scale = getIntialScale();
		configureBounds();

		invalidate();
	}

	/**
	 * the scale factor that make image fit in this view, never above 1
	 */
	private float getIntialScale() {
		int width = getImageSize().x;
		int height = getImageSize().y;

		int viewHeight = getHeight();
		int viewWidth = getWidth();

		// Example: a 400x300 view and an 800x400 image give min(0.5, 0.75) = 0.5, while a 200x100
		// image gives 2, which is capped to 1 so small images are never enlarged.
		float scale = Math.min(viewWidth / (float) width, viewHeight / (float) height);

		if (scale >= 1) {
			scale = 1;
		}

		return scale;
	}

	private Point getImageSize() {
		Drawable drawable = getDrawable();

		int width, height;

		if (drawable == null) {
			width = 0;
			height = 0;
		} else if (drawable instanceof BitmapDrawable) {
			width = ((BitmapDrawable) drawable).getBitmap().getWidth();
			height = ((BitmapDrawable) drawable).getBitmap().getHeight();
		} else {
			// Non-bitmap drawables report their current bounds, which configureBounds changes, so
			// their size follows the last zoom.
			width = drawable.getBounds().width();
			height = drawable.getBounds().height();
		}

		return new Point(width, height);
	}

	/**
	 * scale the image so that it fits in this view
	 */
	private void zoomToFit() {
		scale = getIntialScale();

		configureBounds();
		invalidate();
	}

	private void zoomToReal() {
		scale = 1.0f;

		configureBounds();
		invalidate();
	}

	public void onDoubleTap() {

		// Toggles between fit and actual size; when the fit scale is already 1, both branches give
		// scale 1.
		if (Math.abs(scale.floatValue() - getIntialScale()) < 0.001) {
			zoomToReal();
		} else {
			zoomToFit();
		}

	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public void recycleImage() {
		if (mDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();

			// The view switches to a transparent drawable before the bitmap is recycled, so onDraw
			// no longer draws the recycled bitmap.
			setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

			bitmap.recycle();

			new Thread() {
				@Override
				public void run() {
					System.gc();
				}
			}.start();
		}
	}
}
