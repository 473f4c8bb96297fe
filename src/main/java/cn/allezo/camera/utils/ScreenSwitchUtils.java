/*
 * Follows the device's physical orientation through an OrientationEventListener and requests
 * landscape or portrait on the Activity passed to start; stop turns the sensor off and drops that
 * Activity. There is one shared instance, made by the first init call, and later init calls return
 * it with the first context kept.
 */
package cn.allezo.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * 跟随手机方向切换界面横竖屏（重力感应）
 */
public class ScreenSwitchUtils {

	private static ScreenSwitchUtils mInstance;

	private Activity mActivity;
	private OrientationEventListener mOrientationListener;
	// 上一次感应到的方向，只在方向变化时切换，手动切换的全屏不会被立即改回
	private boolean isLandscape = false;

	public static ScreenSwitchUtils init(Context context) {
		if (mInstance == null) {
			mInstance = new ScreenSwitchUtils(context);
		}
		return mInstance;
	}

	private ScreenSwitchUtils(Context context) {
		mOrientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (mActivity == null || orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				// Landscape is requested only between 60 and 120 or between 240 and 300 degrees,
				// and portrait only within 30 degrees of upright. Angles in between, such as 45,
				// change nothing, so the screen doesn't flip back and forth near a boundary. Both
				// landscape bands request the same SCREEN_ORIENTATION_LANDSCAPE.
				if ((orientation > 60 && orientation < 120) || (orientation > 240 && orientation < 300)) {
					if (!isLandscape) {
						isLandscape = true;
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				} else if (orientation < 30 || orientation > 330) {
					if (isLandscape) {
						isLandscape = false;
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			}
		};
	}

	public void start(Activity activity) {
		mActivity = activity;
		// Starting from portrait means the first landscape reading after start switches the new
		// screen.
		isLandscape = false;
		mOrientationListener.enable();
	}

	public void stop() {
		mOrientationListener.disable();
		mActivity = null;
	}
}
