// Stand-in for the Youku player SDK's YoukuBasePlayerManager (repackaged here; no registry serves it): follows
// the activity's lifecycle for the player, and switches it between small and full screen.
package cn.allezo.camera.youku.player.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

public abstract class YoukuBasePlayerManager {
	private final Activity mActivity;
	YoukuPlayerView mPlayerView;
	private TextView mToggle;
	private boolean mFull;
	private boolean mCallSuperKeyDown = true;
	private int mPausedAt = -1;

	public YoukuBasePlayerManager(Activity activity) {
		mActivity = activity;
	}

	public abstract void setPadHorizontalLayout();

	public abstract void onInitializationSuccess(YoukuPlayer player);

	public abstract void onSmallscreenListener();

	public abstract void onFullscreenListener();

	// the player's controls and a full-screen switch
	public void addPlugins() {
		mPlayerView.mVideoView.setMediaController(new MediaController(mActivity));
		mToggle = new TextView(mActivity);
		mToggle.setText("全屏");
		mToggle.setTextColor(Color.WHITE);
		mToggle.setPadding(20, 20, 20, 20);
		mToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setFull(!mFull);
			}
		});
		mPlayerView.addView(mToggle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	private void setFull(boolean full) {
		mFull = full;
		if (full) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		if (mToggle != null) {
			mToggle.setText(full ? "退出全屏" : "全屏");
		}
		mPlayerView.setFull(full);
		if (full) {
			onFullscreenListener();
		} else {
			onSmallscreenListener();
		}
	}

	public void goSmall() {
		setFull(false);
	}

	public void onCreate() {
	}

	public void onStart() {
	}

	public void onResume() {
		if (mPausedAt >= 0) {
			mPlayerView.mVideoView.seekTo(mPausedAt);
			mPlayerView.mVideoView.start();
			mPausedAt = -1;
		}
	}

	public void onPause() {
		if (mPlayerView.mVideoView.isPlaying()) {
			mPausedAt = mPlayerView.mVideoView.getCurrentPosition();
			mPlayerView.mVideoView.pause();
		}
	}

	public void onStop() {
	}

	public void onDestroy() {
		mPlayerView.mVideoView.stopPlayback();
	}

	public void onLowMemory() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape != mFull) {
			setFull(landscape);
		}
	}

	public void onBackPressed() {
		if (mFull) {
			goSmall();
		}
	}

	// back in full screen returns to small screen and is not passed on
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mCallSuperKeyDown = !(keyCode == KeyEvent.KEYCODE_BACK && mFull);
		if (!mCallSuperKeyDown) {
			goSmall();
		}
		return !mCallSuperKeyDown;
	}

	public boolean shouldCallSuperKeyDown() {
		return mCallSuperKeyDown;
	}

	// true while in full screen
	public boolean onSearchRequested() {
		return mFull;
	}
}
