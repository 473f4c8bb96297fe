/*
 * Shows a drawable through a Matrix. onLayout first fits and centres the picture, onScale
 * multiplies it within initScale and four times that, and onTouchEvent moves it by the mean finger
 * position. After every change, checkBorder shifts it back so the picture stays centred or edge to
 * edge. The shared mScaleMatrix is the only image state; subclasses read it through getMatrixRectF
 * and change the lower bound through getMinScale.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture page of the preview pager: fitted to the view, pinch to zoom (up to 4x), drag when
 * zoomed. Horizontal drags go to the ViewPager when not zoomed or at an edge. The zoom views of
 * the avatar clip screens and of the original picture extend it.
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
	private static final float MAX_SCALE = 4.0f;
	private float initScale = 1.0f;
	/**
	 * Set again by setImageBitmap, so the next layout fits the new picture.
	 */
	private boolean once = true;
	private final float[] matrixValues = new float[9];
	protected final Matrix mScaleMatrix = new Matrix();
	private ScaleGestureDetector mScaleGestureDetector;
	private float mLastX, mLastY;
	private int lastPointerCount;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		once = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable d = getDrawable();
		// Fits on the first layout after a new bitmap and whenever the bounds change; a zero width
		// means the view is not measured yet.
		if ((once || changed) && d != null && getWidth() > 0) {
			once = false;
			int w = getWidth();
			int h = getHeight();
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			float fit = Math.min((float) w / dw, (float) h / dh);
			initScale = getMinScale(fit, dw, dh);
			float scale = Math.max(initScale, fit);
			mScaleMatrix.reset();
			// Centres the picture, then scales about the view centre: a 2160x1440 picture in a
			// 1080x1920 view gets fit 0.5 and ends at 0,600 to 1080,1320.
			mScaleMatrix.postTranslate((w - dw) / 2f, (h - dh) / 2f);
			mScaleMatrix.postScale(scale, scale, w / 2f, h / 2f);
			setImageMatrix(mScaleMatrix);
		}
	}

	/**
	 * The smallest scale, from which a pinch zooms up to 4x: here the fitted one.
	 */
	protected float getMinScale(float fit, int dw, int dh) {
		return fit;
	}

	private float getScale() {
		mScaleMatrix.getValues(matrixValues);
		// Scaling here is always uniform and unrotated, so the X scale is the whole scale.
		return matrixValues[Matrix.MSCALE_X];
	}

	protected RectF getMatrixRectF() {
		RectF rect = new RectF();
		Drawable d = getDrawable();
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mScaleMatrix.mapRect(rect);
		}
		return rect;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (getDrawable() == null) {
			return true;
		}
		float scale = getScale();
		float factor = detector.getScaleFactor();
		// Clamps the step so the total stays in range: with initScale 0.5 and scale 1.8, a factor
		// of 1.2 would make 2.16, so the factor becomes 2.0 / 1.8, about 1.11.
		if (scale * factor < initScale) {
			factor = initScale / scale;
		}
		if (scale * factor > initScale * MAX_SCALE) {
			factor = initScale * MAX_SCALE / scale;
		}
		mScaleMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		checkBorder();
		setImageMatrix(mScaleMatrix);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * Keeps the picture on the view: centred on an axis where it is smaller, no gap where larger.
	 */
	protected void checkBorder() {
		RectF rect = getMatrixRectF();
		float dx = 0, dy = 0;
		int w = getWidth();
		int h = getHeight();
		if (rect.width() >= w) {
			if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < w) {
				dx = w - rect.right;
			}
		} else {
			// Moves the picture's centre to the view centre: w/2 minus (right - width/2).
			dx = w / 2f - rect.right + rect.width() / 2f;
		}
		if (rect.height() >= h) {
			if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < h) {
				dy = h - rect.bottom;
			}
		} else {
			dy = h / 2f - rect.bottom + rect.height() / 2f;
		}
		mScaleMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		float x = 0, y = 0;
		// The mean of all pointers is the drag point, so two fingers pan while they pinch.
		int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;
		// Adding or lifting a finger moves the mean, so starting over here avoids a jump.
		if (pointerCount != lastPointerCount) {
			mLastX = x;
			mLastY = y;
		}
		lastPointerCount = pointerCount;
		RectF rect = getMatrixRectF();
		// The small margin keeps rounding after a fit from counting as zoomed.
		boolean wide = rect.width() > getWidth() + 0.01f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The pager may take a gesture that starts on an unzoomed picture.
			getParent().requestDisallowInterceptTouchEvent(wide);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - mLastX;
			float dy = y - mLastY;
			if (pointerCount == 1 && wide) {
				// At the edge it is dragged toward, the pager may take the drag.
				boolean atEdge = (dx > 0 && rect.left >= 0) || (dx < 0 && rect.right <= getWidth());
				getParent().requestDisallowInterceptTouchEvent(!atEdge);
			}
			mScaleMatrix.postTranslate(dx, dy);
			checkBorder();
			setImageMatrix(mScaleMatrix);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastPointerCount = 0;
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
