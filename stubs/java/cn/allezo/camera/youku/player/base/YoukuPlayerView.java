// Stand-in for the Youku player SDK's YoukuPlayerView (repackaged here; no registry serves it): a frame holding
// the VideoView, laid out with the small- or full-screen params the activity gives it.
package cn.allezo.camera.youku.player.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class YoukuPlayerView extends FrameLayout {
	final VideoView mVideoView;
	private ViewGroup.LayoutParams mSmall;
	private ViewGroup.LayoutParams mFull;

	public YoukuPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVideoView = new VideoView(context);
		addView(mVideoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	public void setSmallScreenLayoutParams(ViewGroup.LayoutParams params) {
		mSmall = params;
	}

	public void setFullScreenLayoutParams(ViewGroup.LayoutParams params) {
		mFull = params;
	}

	public void initialize(YoukuBasePlayerManager manager) {
		manager.mPlayerView = this;
		setLayoutParams(mSmall);
		manager.onInitializationSuccess(new YoukuPlayer(mVideoView));
	}

	void setFull(boolean full) {
		setLayoutParams(full ? mFull : mSmall);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// without an exact height the player is 16:9 of its width
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
