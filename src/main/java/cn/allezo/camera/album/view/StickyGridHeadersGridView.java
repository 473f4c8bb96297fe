/*
 * Adapts the sticky-header grid library to the app. setAdapter wraps an adapter of this package's
 * StickyGridHeadersSimpleAdapter type in a private forwarder that implements the library's
 * interface of the same name, and hands any other adapter on unchanged. The forwarder holds no
 * state of its own; every header, item, count and observer call goes straight to the wrapped
 * adapter.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * The library grid with sticky date headers. The app's adapters implement this package's
 * StickyGridHeadersSimpleAdapter, so they are handed to the library through SimpleAdapter below.
 * Item clicks report the adapter position; the clicked view's getTag() is the cell's tag.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The wrapping happens before super.setAdapter, so the library receives the forwarder
		// rather than the app's adapter.
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			adapter = new SimpleAdapter((StickyGridHeadersSimpleAdapter) adapter);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Passes every call on to the app's adapter, observers included, so its
	 * notifyDataSetChanged rebuilds the headers.
	 */
	private static class SimpleAdapter implements com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter {
		private final StickyGridHeadersSimpleAdapter mDelegate;

		SimpleAdapter(StickyGridHeadersSimpleAdapter delegate) {
			mDelegate = delegate;
		}

		public long getHeaderId(int position) {
			return mDelegate.getHeaderId(position);
		}

		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return mDelegate.getHeaderView(position, convertView, parent);
		}

		public boolean areAllItemsEnabled() {
			return mDelegate.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return mDelegate.isEnabled(position);
		}

		/**
		 * Observers land on the wrapped adapter, so the wrapper need not relay notifications
		 * itself, and the same wrapper stays valid as the data changes.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
			mDelegate.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDelegate.unregisterDataSetObserver(observer);
		}

		public int getCount() {
			return mDelegate.getCount();
		}

		public Object getItem(int position) {
			return mDelegate.getItem(position);
		}

		public long getItemId(int position) {
			return mDelegate.getItemId(position);
		}

		public boolean hasStableIds() {
			return mDelegate.hasStableIds();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return mDelegate.getView(position, convertView, parent);
		}

		/**
		 * View types and their count pass through unchanged, so the grid's view recycling matches
		 * the app adapter's getView.
		 */
		public int getItemViewType(int position) {
			return mDelegate.getItemViewType(position);
		}

		public int getViewTypeCount() {
			return mDelegate.getViewTypeCount();
		}

		public boolean isEmpty() {
			return mDelegate.isEmpty();
		}
	}
}
