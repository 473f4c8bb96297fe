/*
 * Moves the header and everything below it by changing one value, the header's top margin, which
 * rests at minus the bar height. onInterceptTouchEvent claims a vertical drag once
 * isRefreshViewScroll finds the list at the matching end. onTouchEvent then shifts the margin by a
 * third of each move: up to 0 to show the header, or down to minus both bar heights to show the
 * footer. Releasing past that point starts the refresh and calls the listener; anything short
 * snaps back. No new drag starts while mHeaderState or mFooterState is REFRESHING.
 */
package cn.allezo.camera.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Vertical layout around one AdapterView (from XML) with a header above it and a footer below.
 * Pulling down while the list is at its top shows the header and, if pulled far enough, calls
 * onHeaderRefresh; pulling up at the bottom does the same with the footer and onFooterRefresh.
 * Each stays shown until its ...RefreshComplete() call.
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Header and footer states; mPullState uses the separate UP and DOWN values to say which bar
	 * the current drag moves.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;

	/**
	 * Raw screen Y of the last applied move. It is not updated when a move is skipped, so small
	 * moves add up.
	 */
	private int mLastMotionY;
	private boolean mDragging;
	private int mTouchSlop;
	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private int mPullState;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp rounded to pixels. At density 2 this is 120, so the header rests at margin -120
		// and the footer is fully shown at -240.
		mHeaderViewHeight = mFooterViewHeight = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
		mHeaderProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderTextView = new TextView(context);
		mHeaderView = makeBar(mHeaderProgressBar, mHeaderTextView, "下拉刷新");
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// Hidden above the top until pulled.
		params.topMargin = -mHeaderViewHeight;
		// Added in the constructor, before the XML children are added, so the header is always the
		// first child.
		addView(mHeaderView, params);
	}

	private View makeBar(ProgressBar progressBar, TextView textView, String text) {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setGravity(Gravity.CENTER);
		progressBar.setVisibility(View.GONE);
		bar.addView(progressBar);
		textView.setText(text);
		textView.setTextColor(0xff888888);
		textView.setPadding(20, 0, 0, 0);
		bar.addView(textView);
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFooterProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mFooterTextView = new TextView(getContext());
		mFooterView = makeBar(mFooterProgressBar, mFooterTextView, "上拉加载更多");
		// The list fills this view, so the footer lies below its bottom until pulled up.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		// If several children are AdapterViews the last one is used; with none,
		// isRefreshViewScroll refuses every drag.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			// Each gesture starts undecided; the move that passes isRefreshViewScroll takes it
			// from the list.
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRefreshViewScroll(y - mLastMotionY)) {
				mDragging = true;
				// Returning true takes the rest of the gesture from the list. mLastMotionY still
				// holds the down position, so the first move in onTouchEvent applies the whole
				// distance so far.
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * True when a drag of deltaY should move the header or footer instead of the list.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No pull starts while either bar is refreshing, and moves under the touch slop are not
		// treated as drags.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || mAdapterView == null
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0) {
			View child = mAdapterView.getChildAt(0);
			// The list counts as at its top when it is empty, or when its first item is shown with
			// its top not above the padding.
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		} else {
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// The last row must end within the padding and be the adapter's last item. An empty
			// list has no last child, so it never pulls up.
			if (last != null && last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom()
					&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			if (!mDragging) {
				// The list did not take the touch, so the drag starts here.
				mDragging = isRefreshViewScroll(deltaY);
				if (!mDragging) {
					break;
				}
			}
			// Moves under 3 px wait to add up, as only a third of the move is applied.
			if (deltaY / 3 == 0) {
				break;
			}
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else {
				footerPrepareToRefresh(deltaY);
			}
			// Updated only after an applied move: a 5 px move shifts the margin by 1, and its
			// other 2 px are dropped.
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mDragging) {
				break;
			}
			mDragging = false;
			// The margin alone tells how far the bar got, since both prepare methods write it.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else {
				// The footer is fully shown once the margin reaches minus both heights, which is
				// -240 at density 2.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		}
		return true;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// The text and state change only when the margin crosses 0, not on every move.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText("松开后刷新");
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
			mHeaderTextView.setText("下拉刷新");
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight && mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText("松开后加载");
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight && mFooterState != PULL_TO_REFRESH) {
			mFooterTextView.setText("上拉加载更多");
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * Moves everything by a third of the finger's move, never past the header's resting place.
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// Integer division truncates toward zero: a deltaY of 7 moves 2, and a deltaY of -7 moves
		// -2.
		int newTopMargin = params.topMargin + deltaY / 3;
		// The clamps keep a down pull from pushing the content above its rest, and an up pull from
		// uncovering the header.
		if (mPullState == PULL_DOWN_STATE && newTopMargin < -mHeaderViewHeight) {
			newTopMargin = -mHeaderViewHeight;
		} else if (mPullState == PULL_UP_STATE && newTopMargin > -mHeaderViewHeight) {
			newTopMargin = -mHeaderViewHeight;
		}
		params.topMargin = newTopMargin;
		mHeaderView.setLayoutParams(params);
		return newTopMargin;
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// Margin 0 keeps the header fully shown while the listener works.
		setHeaderTopMargin(0);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText("正在刷新...");
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Keeps the footer fully shown by placing both bar heights above the top.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText("正在加载...");
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/**
	 * Hides the header again; harmless when no header refresh is running.
	 */
	public void onHeaderRefreshComplete() {
		if (mHeaderState == REFRESHING) {
			// The position moves back only while refreshing; the text and state are reset either
			// way.
			setHeaderTopMargin(-mHeaderViewHeight);
		}
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText("下拉刷新");
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * Hides the footer again; harmless when no footer refresh is running.
	 */
	public void onFooterRefreshComplete() {
		if (mFooterState == REFRESHING) {
			// Returning the header to its rest also brings the footer back below the bottom.
			setHeaderTopMargin(-mHeaderViewHeight);
		}
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText("上拉加载更多");
		mFooterState = PULL_TO_REFRESH;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}
}
