/*
 * Plays the video whose path arrives in the "path" intent extra, in a VideoView with the app's own
 * MediaController. The editor label is hidden and the back image closes the screen.
 */
package cn.allezo.camera.device;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.allezo.camera.album.view.MediaController;
import cn.allezo.cameradv.R;

public class PlayVideoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		VideoView mVideoView = (VideoView) findViewById(R.id.surface_view);
		mVideoView.setVisibility(View.VISIBLE);
		ImageView mImageView=(ImageView)findViewById(R.id.back);
		TextView mEdit=(TextView)findViewById(R.id.tv_file_editor);
		// A missing extra leaves path null, and Uri.parse then throws.
		String path=getIntent().getStringExtra("path");
		
		Log.e("PlayVideoActivity", "path:"+path);
		mVideoView.setMediaController(new MediaController(this));
		Uri uri=Uri.parse(path);
		Log.e("PlayVideoActivity", "uri:"+uri);
		mVideoView.setVideoURI(uri);
		// VideoView.setVideoPath parses the path into a Uri and sets it again, so this replaces
		// the URI set just above with the same source.
		mVideoView.setVideoPath(path);
		mVideoView.start();
		Log.e("PlayVideoActivity", "start");
		mEdit.setVisibility(View.GONE);
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
