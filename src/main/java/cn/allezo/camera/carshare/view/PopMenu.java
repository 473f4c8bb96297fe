/*
 * Shows a list of strings in a PopupWindow anchored below a view. The constructor inflates the
 * layout, attaches the inner PopAdapter to its ListView and sets up the window. addItems appends
 * to itemList, which the adapter reads directly, so the positions handed to the click listener are
 * indexes in the order items were added. setOnItemClickListener can be called at any time because
 * it goes straight to the ListView. A click never closes the menu by itself; only dismiss(), a tap
 * outside or the back key do.
 */
package cn.allezo.camera.carshare.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allezo.cameradv.R;

import java.util.ArrayList;

/**
 * Drop-down menu: a PopupWindow with a list of items drawn in the given typeface. Item
 * positions follow the order of addItems.
 */
public class PopMenu {
	/**
	 * Shared with PopAdapter and never cleared, so repeated addItems calls keep growing the menu
	 * and duplicate strings stay as separate rows.
	 */
	private ArrayList<String> itemList = new ArrayList<String>();
	private Context context;
	private PopupWindow popupWindow;
	private ListView listView;
	private Typeface typeface;
	private PopAdapter adapter = new PopAdapter();

	public PopMenu(Context context, Typeface typeface) {
		this.context = context;
		this.typeface = typeface;
		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		listView = (ListView) view.findViewById(R.id.popmenu_list);
		listView.setAdapter(adapter);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A background is needed for a tap outside or the back key to close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		// Focusable so the window takes key events and list clicks while it is shown.
		popupWindow.setFocusable(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void addItems(String[] items) {
		for (String s : items) {
			itemList.add(s);
		}
		// Without this the ListView keeps the old count and does not draw the new rows.
		adapter.notifyDataSetChanged();
	}

	public void showAsDropDown(View parent) {
		popupWindow.showAsDropDown(parent);
		popupWindow.update();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	private final class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.popmenu_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.popmenu_item_text);
			// Set on every call because a recycled row may come from any earlier position.
			textView.setTypeface(typeface);
			textView.setText(itemList.get(position));
			return convertView;
		}
	}
}
