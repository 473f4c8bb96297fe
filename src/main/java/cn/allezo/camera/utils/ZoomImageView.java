/*
 * Adds single-tap reporting to the album ZoomImageView. Every touch event goes first to a
 * GestureDetector and then to the parent class, whose return value is the result, so zooming and
 * dragging work as before. The listener fires only once a tap is confirmed not to be the start of
 * a double tap.
 */
package cn.allezo.camera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 可双指缩放、拖动的图片（album.view.ZoomImageView），单击回调 OnSingleTapConfirmedListener
 */
public class ZoomImageView extends cn.allezo.camera.album.view.ZoomImageView {

	private GestureDetector mGestureDetector;
	private OnSingleTapConfirmedListener mListener;

	public interface OnSingleTapConfirmedListener {
		void onSingleTapConfirmed();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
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
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
