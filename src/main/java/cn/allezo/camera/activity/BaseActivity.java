/*
 * Base screen that hides the title bar, makes the status bar translucent and passes toast and
 * dialog requests on to the BaseApplication singleton. Subclasses call setContentView after
 * super.onCreate, so the no-title request made there comes before any content is set. The toast
 * and dialog helpers use the application fetched in onCreate, and onStop cancels any pending
 * toast.
 */
package cn.allezo.camera.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.SystemStatusManager;

public class BaseActivity extends FragmentActivity{

	protected BaseApplication mappApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置透明状态栏
		setTranslucentStatus(this);

		// The helpers below read this field, so they work only after this onCreate has run.
		mappApplication = BaseApplication.getInstance();

	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a toast still on screen once the activity stops being visible.
		cancleToast();

	}

	public void showToast(String msg){
		mappApplication.showToast(msg);
	}

	public void cancleToast(){
		mappApplication.cancleToast();
	}

	/**
	 * 带有标题的弹框
	 * @param title
	 * @param message
	 * @param okStr
	 * @param cancleStr
	 */
	public void ShowMessageDialog(Context context, String title,String message,String okStr,
							  String cancleStr, BaseApplication.MessageCallBack messageCallBack){
		mappApplication.ShowMessageDialog(context, title, message, okStr, cancleStr, messageCallBack);
	}

	/**
	 * 没有标题的弹框
	 * @param message
	 * @param okStr
	 * @param messageCallBack
	 */
	public void ShowPromptDialog(Context context,String message,String okStr,BaseApplication.MessageCallBack messageCallBack){
		mappApplication.ShowPromptDialog(context,message, okStr, messageCallBack);
	}



	public void setTranslucentStatus(Activity com){
		// The translucent flag is only set from KitKat on, but the tint manager below is set up on
		// every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = com.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			// OR-ing the bit keeps every window flag that is already set.
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}

		SystemStatusManager tintManager = new SystemStatusManager(com);
		// enable status bar tint 开启状态栏透明
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 设置背景
	}
}
