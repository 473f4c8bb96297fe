// Stand-in for zrc.widget.ZrcListView of the ZrcListView pull-to-refresh library (no registry serves it):
// a ListView whose header row shows a refresh (refresh() or a pull down at the top) and whose footer row shows
// load-more, started when the last row shows; item clicks give adapter positions.
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class ZrcListView extends ZrcAbsListView {

	public interface OnStartListener {
		void onStart();
	}

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;

		void onScrollStateChanged(ZrcAbsListView view, int scrollState);

		void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public interface OnItemClickListener {
		void onItemClick(ZrcListView parent, View view, int position, long id);
	}

	private SimpleHeader mHeader;
	private SimpleFooter mFooter;
	private OnStartListener mRefreshListener;
	private OnStartListener mLoadMoreListener;
	private OnScrollListener mScrollListener;
	private boolean mRefreshing;
	private boolean mLoadingMore;
	private boolean mLoadMoreOn;
	// rows when load-more last started; it starts again only when that changed or after a touch scroll
	private int mLoadMoreRows = -1;
	private float mDownY = -1;

	private final Runnable mHideHeader = new Runnable() {
		public void run() {
			removeHeaderView(mHeader);
		}
	};

	private final Runnable mStartLoadMore = new Runnable() {
		public void run() {
			if (!mLoadingMore) {
				return;
			}
			if (mFooter != null) {
				addFooterView(mFooter, null, false);
			}
			mLoadMoreListener.onStart();
		}
	};

	public ZrcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					mLoadMoreRows = -1;
				}
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(ZrcListView.this, scrollState);
				}
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				int rows = total - getHeaderViewsCount() - getFooterViewsCount();
				if (mLoadMoreOn && mLoadMoreListener != null && !mRefreshing && !mLoadingMore && rows > 0
						&& rows != mLoadMoreRows && first + visible >= getHeaderViewsCount() + rows) {
					mLoadingMore = true;
					mLoadMoreRows = rows;
					post(mStartLoadMore);
				}
				if (mScrollListener != null) {
					mScrollListener.onScroll(ZrcListView.this, first, visible, total);
				}
			}
		});
	}

	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setOnItemClickListener(final OnItemClickListener l) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				l.onItemClick(ZrcListView.this, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	public void setHeadable(SimpleHeader header) {
		mHeader = header;
	}

	public void setFootable(SimpleFooter footer) {
		mFooter = footer;
	}

	public void setOnRefreshStartListener(OnStartListener l) {
		mRefreshListener = l;
	}

	public void setOnLoadMoreStartListener(OnStartListener l) {
		mLoadMoreListener = l;
	}

	public void refresh() {
		post(new Runnable() {
			public void run() {
				if (mHeader == null || mRefreshing || mRefreshListener == null) {
					return;
				}
				removeCallbacks(mHideHeader);
				if (getHeaderViewsCount() == 0) {
					addHeaderView(mHeader, null, false);
				}
				mHeader.show("正在刷新...", true);
				setSelection(0);
				mRefreshing = true;
				mRefreshListener.onStart();
			}
		});
	}

	public void setRefreshSuccess(String msg) {
		endRefresh(msg);
	}

	public void setRefreshFail() {
		endRefresh("加载失败");
	}

	public void setRefreshFail(String msg) {
		endRefresh(msg);
	}

	private void endRefresh(String msg) {
		if (!mRefreshing) {
			return;
		}
		mRefreshing = false;
		mHeader.show(msg, false);
		postDelayed(mHideHeader, 800);
	}

	public void startLoadMore() {
		mLoadMoreOn = true;
	}

	public void setLoadMoreSuccess() {
		if (mLoadingMore) {
			mLoadingMore = false;
			removeFooterView(mFooter);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// a pull down that starts with the first row at the top and ends a fifth of the height lower refreshes
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			boolean top = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
			mDownY = top ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mDownY >= 0 && ev.getY() - mDownY > getHeight() / 5) {
			refresh();
		}
		return super.onTouchEvent(ev);
	}
}
