/*
 * Plays the videos in BaseApplication's file list in a VideoView, starting at the index passed as
 * the "position" extra. The controller's next and previous buttons move mPosition through that
 * list and load the new file, with a toast at either end. The player and the editor button share
 * mPosition, so the editor opens the clip that is currently loaded. Back, whether the header icon
 * or the device key, opens VideoManageActivity and finishes this screen.
 */
package cn.allezo.camera.album;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.MediaController;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.cameradv.R;

import java.util.List;

public class VideoPlayActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener , MediaPlayer.OnErrorListener{
	private ImageView mBack;
	private TextView mTvEditor;
	private TextView mTvName;
	private VideoView mVideoView;
	private RelativeLayout rl_surface;
	private MediaController mediaController;
	
	private List<FileEntity> mItems;
	private BaseApplication mApplication;
	private int mPosition;				//列表基数，文件对应
	private int videoPosition = 0;		//Video的参数，表示视频播放到的位置
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		// The controller must exist before initView, which attaches it to the VideoView and gives
		// it the next and previous listeners.
		mediaController = new MediaController(this);
		initData();
		initView();
	}

	private void initData() {
		mApplication = BaseApplication.getInstance();
		mItems = mApplication.getFileList();
		Intent intent = getIntent();
		if(intent != null){
			// A missing extra defaults to 0, the first item; initView reads this index at once, so
			// the list must hold it.
			mPosition = intent.getIntExtra("position", 0);
		}
	}
	private void initView() {
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
		mTvEditor = (TextView)findViewById(R.id.tv_file_editor);
		mTvEditor.setOnClickListener(new VideoEditorOnClick());
		/****************************/
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		
		
		mVideoView.setMediaController(mediaController);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);
		
		rl_surface = (RelativeLayout) findViewById(R.id.rl_surface);		
		
		android.widget.RelativeLayout.LayoutParams mPar = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
		mPar.width = ScreenUtil.ScreenWidth(this);
		// Full screen width at 16:9; for example, 1080 pixels wide gives a height of 607 (9720/16
		// = 607.5, truncated).
		mPar.height = ScreenUtil.ScreenWidth(this)*9/16;
		mVideoView.setLayoutParams(mPar);
		
		mediaController.setPrevNextListeners(mNextListener, mPrevListener);
		loadVideo(mItems.get(mPosition).getFilepath());
	}
    
    private void loadVideo(String url) {
		try {
            // The argument is the file's own path. Any exception thrown while setting the path is
            // ignored.
            mVideoView.setVideoPath(url);			
		} catch (Exception e) {
		}
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String msg = "未知错误";
		// Only a dead media server gets its own message; every other error code shows the generic
		// unknown-error text.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			msg = "媒体服务终止";
			break;
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		// Returning true marks the error as handled, so VideoView does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback, then seeks to videoPosition; at 0 playback continues, and at any other
		// point the player pauses there.
		mp.start();    		    		
		mp.seekTo(videoPosition);
		if (videoPosition == 0) {
			mp.start();    		
		} else {
			mp.pause();				
		}
	}
	
	class BackOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			VideoPlayActivity.this.startActivity(new Intent(VideoPlayActivity.this,VideoManageActivity.class));
			VideoPlayActivity.this.finish();
		}
	}
	class VideoEditorOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(VideoPlayActivity.this,EditorVideoActivity.class);
			intent.putExtra("path", mItems.get(mPosition).getFilepath());
			intent.putExtra("name", mItems.get(mPosition).getName());
			VideoPlayActivity.this.startActivity(intent);
		}
	}
	
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// At the last index a toast is shown and the index stays put, so the list does not
			// wrap around.
			if(mPosition == mItems.size() -1 ){
				showToast(getString(R.string.mine_last_filst));
			}else{
				mPosition = mPosition + 1;
				loadVideo(mItems.get(mPosition).getFilepath());
			}
		}
	};
	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// At index 0 a toast is shown instead of stepping back.
			if(mPosition == 0){
				showToast(getString(R.string.mine_first_filst));
			}else{
				mPosition = mPosition - 1;
				loadVideo(mItems.get(mPosition).getFilepath());
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(new Intent(this,VideoManageActivity.class));
			this.finish();
			// Back never reaches super.onKeyDown; the default handling is replaced by a return to
			// the manager screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
