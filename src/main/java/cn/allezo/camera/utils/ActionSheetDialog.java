/*
 * Builds a Dialog in code, anchored at the bottom of the screen. builder() makes the root, an
 * empty content column and the cancel row; addSheetItem only records items; show() turns the
 * records into rows and then shows the dialog. builder() must come first, since setCancelable,
 * setCanceledOnTouchOutside and show use the dialog and the content column it creates. Every
 * chained method returns this.
 */
package cn.allezo.camera.utils;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.cameradv.R;

/**
 * 底部弹出的操作菜单，最下面是取消
 */
public class ActionSheetDialog {

	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// The grey root shows through the 1 px gaps between items and the 8 dp gap above cancel,
		// which draws the dividers.
		root.setBackgroundColor(Color.parseColor("#eeeeee"));
		lLayout_content = new LinearLayout(context);
		lLayout_content.setOrientation(LinearLayout.VERTICAL);
		root.addView(lLayout_content);
		TextView cancel = createItemView(context.getString(R.string.cancel), Color.BLACK);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
		params.topMargin = dp(8);
		root.addView(cancel, params);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.AnimBottom);
		// Full width with content height, so the sheet spans the bottom edge.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		// Rows appear in the order of these calls. color and listener must be non-null, because
		// show() parses the color and a click calls the listener.
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	public void show() {
		for (int i = 0; i < sheetItemList.size(); i++) {
			// Copied into finals so each click reports its own 0-based index.
			final int index = i;
			final SheetItem item = sheetItemList.get(i);
			TextView textView = createItemView(item.name, Color.parseColor(item.color.getName()));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
			if (i > 0) {
				params.topMargin = 1;
			}
			lLayout_content.addView(textView, params);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so the dialog is still showing when it is
					// called.
					item.itemClickListener.onClick(index);
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	private TextView createItemView(String text, int textColor) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(textColor);
		textView.setBackgroundColor(Color.WHITE);
		return textView;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 50 dp at density 2.75 is 137.5 + 0.5, so 138 px.
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	/**
	 * A plain record, kept until show() builds its row.
	 */
	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		/**
		 * The name is a color string, parsed by Color.parseColor in show().
		 */
		Red("#FD4A2E");

		private String name;

		private SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
