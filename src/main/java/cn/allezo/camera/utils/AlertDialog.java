/*
 * Builds a prompt dialog from a custom layout with a title and three buttons, and every button
 * closes the dialog after running its listener, if one is set. builder inflates the view, creates
 * the Dialog and sizes its window. The chainable setters then fill in the title and the listeners
 * before show is called. builder must run first, because setTitle, the button setters and show all
 * use the views and the dialog it creates.
 */
package cn.allezo.camera.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allezo.cameradv.R;

/**
 * 标题加三个按钮（连接记录仪 / Wi-Fi 设置 / 取消）的对话框，点击按钮后关闭
 */
public class AlertDialog {

	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView btn_pos;
	private TextView btn_pos1;
	private TextView btn_pos2;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		btn_pos = (TextView) view.findViewById(R.id.btn_pos);
		btn_pos1 = (TextView) view.findViewById(R.id.btn_pos1);
		btn_pos2 = (TextView) view.findViewById(R.id.btn_pos2);
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(view);
		// The window takes 85% of the screen width, worked out in integer math: a 1080 px wide
		// screen gives 1080 * 85 / 100 = 918 px.
		int width = context.getResources().getDisplayMetrics().widthPixels * 85 / 100;
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With null listeners set here, each button already closes the dialog even if the caller
		// never sets a listener for it.
		setPositiveButton(null);
		setPositiveButton1(null);
		setPositiveButton2(null);
		return this;
	}

	public AlertDialog setTitle(String title) {
		txt_title.setText(title);
		return this;
	}

	public AlertDialog setPositiveButton(View.OnClickListener listener) {
		setButton(btn_pos, listener);
		return this;
	}

	public AlertDialog setPositiveButton1(View.OnClickListener listener) {
		setButton(btn_pos1, listener);
		return this;
	}

	public AlertDialog setPositiveButton2(View.OnClickListener listener) {
		setButton(btn_pos2, listener);
		return this;
	}

	private void setButton(TextView button, final View.OnClickListener listener) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
