// Stand-in for the Youku player SDK's YoukuPlayer (repackaged here; no registry serves it): plays a video id
// from <youku.api>/v2/videos/play/<id>.mp4 in the player view's VideoView.
package cn.allezo.camera.youku.player.base;

import android.net.Uri;
import android.widget.VideoView;

public class YoukuPlayer {
	private final VideoView mVideoView;

	YoukuPlayer(VideoView videoView) {
		mVideoView = videoView;
	}

	public void playVideo(String vid) {
		mVideoView.setVideoURI(Uri.parse(System.getProperty("youku.api", "https://openapi.youku.com")
				+ "/v2/videos/play/" + vid + ".mp4"));
		mVideoView.start();
	}
}
