package cn.allezo.camera.uploadicon.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture under the ClipView1 box (view width less 50 px each side, centred vertically):
 * drag to move, pinch to zoom (up to 4x), always covering the box. clip() returns the square
 * under the box.
 */
public class ClipImageView1 extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
	private static final float MAX_SCALE = 4.0f;
	private final int borderDistance;
	private float minScale = 1.0f;
	private boolean once = true;
	private final float[] matrixValues = new float[9];
	private final Matrix mScaleMatrix = new Matrix();
	private ScaleGestureDetector mScaleGestureDetector;
	private float mLastX, mLastY;
	private int lastPointerCount;

	public ClipImageView1(Context context, AttributeSet attrs) {
		this(context, attrs, ClipView1.BORDERDISTANCE);
	}

	protected ClipImageView1(Context context, AttributeSet attrs, int borderDistance) {
		super(context, attrs);
		this.borderDistance = borderDistance;
		setScaleType(ScaleType.MATRIX);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		once = true;
		requestLayout();
	}

	private int getBoxLength() {
		return getWidth() - 2 * borderDistance;
	}

	/**
	 * Starts fitted to the view, but at least large enough to cover the box, and centred.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable d = getDrawable();
		if ((once || changed) && d != null && getWidth() > 0) {
			once = false;
			int w = getWidth();
			int h = getHeight();
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			minScale = Math.max((float) getBoxLength() / dw, (float) getBoxLength() / dh);
			float scale = Math.max(minScale, Math.min((float) w / dw, (float) h / dh));
			mScaleMatrix.reset();
			mScaleMatrix.postTranslate((w - dw) / 2f, (h - dh) / 2f);
			mScaleMatrix.postScale(scale, scale, w / 2f, h / 2f);
			setImageMatrix(mScaleMatrix);
		}
	}

	private float getScale() {
		mScaleMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	private RectF getMatrixRectF() {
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
		if (scale * factor < minScale) {
			factor = minScale / scale;
		}
		if (scale * factor > minScale * MAX_SCALE) {
			factor = minScale * MAX_SCALE / scale;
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
	 * Moves the picture back so that no gap shows inside the box.
	 */
	private void checkBorder() {
		RectF rect = getMatrixRectF();
		float boxLeft = borderDistance;
		float boxRight = getWidth() - borderDistance;
		float boxTop = (getHeight() - getBoxLength()) / 2;
		float boxBottom = boxTop + getBoxLength();
		float dx = 0, dy = 0;
		if (rect.left > boxLeft) {
			dx = boxLeft - rect.left;
		} else if (rect.right < boxRight) {
			dx = boxRight - rect.right;
		}
		if (rect.top > boxTop) {
			dy = boxTop - rect.top;
		} else if (rect.bottom < boxBottom) {
			dy = boxBottom - rect.bottom;
		}
		mScaleMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		float x = 0, y = 0;
		int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;
		if (pointerCount != lastPointerCount) {
			mLastX = x;
			mLastY = y;
		}
		lastPointerCount = pointerCount;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (getDrawable() != null) {
				mScaleMatrix.postTranslate(x - mLastX, y - mLastY);
				checkBorder();
				setImageMatrix(mScaleMatrix);
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastPointerCount = 0;
			break;
		}
		return true;
	}

	/**
	 * The square under the box, as drawn on screen.
	 */
	public Bitmap clip() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(canvas);
		return Bitmap.createBitmap(bitmap, borderDistance, (getHeight() - getBoxLength()) / 2,
				getBoxLength(), getBoxLength());
	}
}
