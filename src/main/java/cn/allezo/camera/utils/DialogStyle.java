/*
 * A Dialog with the given layout and style whose window gets the given pixel width and height; a
 * width or height of zero or less keeps the window's own value for that side.
 */
package cn.allezo.camera.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 自定义布局的对话框；宽高为 0 时使用默认大小
 */
public class DialogStyle extends Dialog {

	public DialogStyle(Context context, int width, int height, View layout, int style) {
		super(context, style);
		setContentView(layout);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (width > 0) {
			params.width = width;
		}
		if (height > 0) {
			params.height = height;
		}
		getWindow().setAttributes(params);
	}
}
