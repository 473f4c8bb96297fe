/*
 * Static helpers that read the pixel size from the context's display metrics and toggle the
 * window's full-screen flag.
 */
package cn.allezo.camera.device.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Screen size in pixels, and the status bar on or off.
 */
public final class ScreenUtil {

	public static int ScreenWidth(Context context) {
		// Follows the current orientation, so width and height swap when the device turns.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int ScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * true hides the status bar (full screen), false shows it again.
	 */
	public static void isStateShow(Activity activity, boolean fullScreen) {
		if (fullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
