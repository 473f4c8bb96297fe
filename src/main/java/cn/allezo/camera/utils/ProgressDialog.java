/*
 * A waiting dialog that the back key can't close, built by createDialog with the dialog style and
 * the progress layout. setMessage looks up its text view in that layout, so it needs a dialog made
 * by createDialog.
 */
package cn.allezo.camera.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.allezo.cameradv.R;

/**
 * 转圈加文字的等待对话框
 */
public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ProgressDialog createDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context, R.style.dialog);
		dialog.setContentView(R.layout.view_progressdialog);
		dialog.setCancelable(false);
		return dialog;
	}

	public ProgressDialog setMessage(String message) {
		TextView tvMsg = (TextView) findViewById(R.id.tv_progress_message);
		tvMsg.setText(message);
		return this;
	}
}
