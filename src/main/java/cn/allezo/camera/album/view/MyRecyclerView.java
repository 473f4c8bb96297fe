/*
 * Forwards scroll events to one listener, each time after the superclass has handled the event. On
 * each scroll it reports the first attached child and its adapter position; on each state change
 * it reports the new state.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that reports its first visible child and that child's adapter position on each
 * scroll, and the scroll state when it changes.
 */
public class MyRecyclerView extends RecyclerView {
	private OnItemScrollChangeListener mItemScrollChangeListener;

	public MyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
		this.mItemScrollChangeListener = listener;
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		// Child 0 is the first laid-out view and may be only partly visible; with no children,
		// nothing is reported. The position can be RecyclerView.NO_POSITION while the adapter is
		// changing.
		View first = getChildAt(0);
		if (mItemScrollChangeListener != null && first != null) {
			mItemScrollChangeListener.onChange(first, getChildAdapterPosition(first));
		}
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		if (mItemScrollChangeListener != null) {
			mItemScrollChangeListener.onChangeState(state);
		}
	}

	public interface OnItemScrollChangeListener {
		void onChange(View view, int position);

		void onChangeState(int state);
	}
}
