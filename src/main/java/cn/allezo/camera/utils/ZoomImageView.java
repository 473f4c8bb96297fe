package cn.allezo.camera.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的图片，单击回调 OnSingleTapConfirmedListener
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix;
	private float mBaseScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private OnSingleTapConfirmedListener mListener;

	public interface OnSingleTapConfirmedListener {
		void onSingleTapConfirmed();
	}

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float target = Math.max(mBaseScale, Math.min(scale * detector.getScaleFactor(), mBaseScale * MAX_SCALE));
				mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				checkBounds();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMatrix.postTranslate(-distanceX, -distanceY);
				checkBounds();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mListener != null) {
					mListener.onSingleTapConfirmed();
				}
				return true;
			}
		});
	}

	public void setOnSingleTapConfirmedListener(OnSingleTapConfirmedListener listener) {
		mListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * 整张图居中显示在控件内
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// 父类构造时 mMatrix 还未创建
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) {
			return;
		}
		mBaseScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		mMatrix.setScale(mBaseScale, mBaseScale);
		mMatrix.postTranslate((getWidth() - dw * mBaseScale) / 2f, (getHeight() - dh * mBaseScale) / 2f);
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * 图片小于控件时居中，大于控件时不留空边
	 */
	private void checkBounds() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		int w = getWidth();
		int h = getHeight();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= w) {
			dx = (w - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < w) {
			dx = w - rect.right;
		}
		if (rect.height() <= h) {
			dy = (h - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < h) {
			dy = h - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
