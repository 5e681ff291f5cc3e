/*
 * Scales the object under the fingers in proportion to how far two fingers spread. onTouchEvent
 * refreshes the shared PointInfo from each event and picks the object on the first touch. When the
 * second finger lands it records the object's scale and the finger distance, and on each move it
 * sends startScale times the distance ratio to the canvas. The canvas supplies the object and its
 * current scale and applies the new one. posAndScale is reused across calls, so the offsets sent
 * are the ones last read or reset.
 */
package com.draravel.fm.view;

import android.view.MotionEvent;

/**
 * Turns two-finger pinches into a new scale for the object under the fingers: the scale at the
 * moment the second finger goes down is multiplied by how far the fingers have moved apart since.
 */
public class MultiTouchController<T> {

	/**
	 * Callbacks to the view that owns the objects; when getDraggableObjectAtPoint gives null, no
	 * pinch can start.
	 */
	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		void selectObject(T obj, PointInfo touchPoint);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
	}

	/**
	 * The touch as last seen: centre of the fingers, their distance and how many there are.
	 */
	public static class PointInfo {
		private float x, y, span;
		private int count;

		void set(MotionEvent event) {
			count = event.getPointerCount();
			// With one finger the point is that finger; with two it moves to their midpoint, and
			// span becomes their distance. For example, fingers at (0,0) and (30,40) give centre
			// (15,20) and span 50. Only the first two pointers count.
			x = event.getX(0);
			y = event.getY(0);
			span = 0;
			if (count > 1) {
				float dx = event.getX(1) - x;
				float dy = event.getY(1) - y;
				x += dx / 2;
				y += dy / 2;
				span = (float) Math.sqrt(dx * dx + dy * dy);
			}
		}
	}

	public static class PositionAndScale {
		private float xOff, yOff, scale = 1, scaleX = 1, scaleY = 1, angle;

		/**
		 * The offsets are always taken; scale, per-axis scales and angle only with their flags.
		 */
		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY, float scaleX,
				float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			if (updateScale) {
				this.scale = scale;
			}
			if (updateScaleXY) {
				this.scaleX = scaleX;
				this.scaleY = scaleY;
			}
			if (updateAngle) {
				this.angle = angle;
			}
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	/** Fingers closer than this (px) give no usable ratio. */
	private static final float MIN_SPAN = 10;

	private MultiTouchObjectCanvas<T> canvas;
	private PointInfo point = new PointInfo();
	private PositionAndScale posAndScale = new PositionAndScale();
	private T selected;
	private float startSpan;
	private float startScale;
	private boolean pinching = false;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
		this.canvas = canvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		point.set(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			selected = canvas.getDraggableObjectAtPoint(point);
			canvas.selectObject(selected, point);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only an exact second finger starts a pinch, so a third finger landing is ignored.
			// The span check keeps startSpan well above zero for the division in ACTION_MOVE.
			if (selected != null && point.count == 2 && point.span > MIN_SPAN) {
				canvas.getPositionAndScale(selected, posAndScale);
				startScale = posAndScale.getScale();
				startSpan = point.span;
				pinching = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinching && point.count > 1 && point.span > MIN_SPAN) {
				// The offsets are resent unchanged. For example, scale 2 with a 100 px starting
				// span and 150 px now gives 2 × 150 / 100 = 3.
				posAndScale.set(posAndScale.getXOff(), posAndScale.getYOff(), true, startScale * point.span / startSpan,
						false, 1, 1, false, 0);
				canvas.setPositionAndScale(selected, posAndScale, point);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the pinch, and it restarts only on a new ACTION_POINTER_DOWN
			// that leaves exactly two fingers.
			pinching = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pinching = false;
			selected = null;
			canvas.selectObject(null, point);
			break;
		}
		// Reports whether an object is still selected after this event, so the final up or cancel
		// returns false.
		return selected != null;
	}

	/**
	 * Ends any pinch and starts again from the given scale, as after a new image.
	 */
	public void reset(float scale) {
		pinching = false;
		// Offsets and angle go to 0. The next pinch still takes its starting scale from the
		// canvas, which overwrites these values.
		posAndScale.set(0, 0, true, scale, true, scale, scale, true, 0);
	}
}
