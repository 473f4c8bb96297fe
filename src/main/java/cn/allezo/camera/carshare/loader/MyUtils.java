/*
 * Two stateless helpers over system services: the default display's metrics, and whether the
 * active network is Wi-Fi.
 */
package cn.allezo.camera.carshare.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class MyUtils {

	public static DisplayMetrics getScreenMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// Fills a new DisplayMetrics on each call; nothing is cached.
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * True when the active network is Wi-Fi.
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Gives false when there is no active network, and also for mobile data or any other
		// network type.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
