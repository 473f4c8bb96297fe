/*
 * Shows a live preview from a networked camera and drives its record, snapshot and microphone
 * commands. When the preview surface appears, an AVAPIs command enables streaming. A socket thread
 * then reads frames from the device on port 9002 into a shared queue, and a decoding thread paces
 * them into SamMedia, which draws on the surface; destroying the surface releases the decoder and
 * stops those threads. Worker threads report back by posting numbered messages to mHandler, which
 * updates the spinner, the blinking record label, toasts and the progress dialog on the main
 * thread. Device commands follow one pattern: send an IOCTL, sleep, then read the reply for the
 * same command, some retrying up to five times, and a snapshot ends with an HTTP download of the
 * file the device names.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.adapter.CameraSetAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.device.util.SnapProgressDialog;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.ScreenSwitchUtils;
import cn.allezo.cameradv.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveCameraActivity extends BaseActivity {

	private static final String TAG = LiveCameraActivity.class.getSimpleName();
	/**
	 * Set from byte 27 of each frame header by the socket thread ('o' sets it, 'c' clears it) and
	 * polled by the label thread; it is static, so it outlives one activity instance, and it is
	 * reset when the surface is destroyed.
	 */
	private static boolean SHOW_RECORD_LABLE;
	private static final String path = "samdv/";
    /**
     * Definition codes for initMedia, each choosing a decoder size and mode: "1" is 848x480 mode
     * 2, "0" is 1920x1080 mode 0, "2" is 1280x720 mode 1; surface creation uses the low one.
     */
    private static final String LIVE_LOW_DEFINITION_IMAGE = "1";
    private static final String LIVE_HIGH_DEFINITION_IMAGE = "0";
    private static final String LIVE_MIDDLE_DEFINITION_IMAGE = "2";
	/**
	 * TCP port on the device that serves the raw frame stream; the host comes from
	 * IOCTL_GET_DeviceIp.
	 */
	private static final int PORT = 9002;
	/**
	 * Measured once in onCreate while in portrait; full screen swaps the two to size the preview
	 * for landscape.
	 */
	private int mScreenWidth;
	private int mScrrenHeight;
	/**
	 * True while the preview is full screen; set by the switch button and by orientation changes,
	 * and read by the back key.
	 */
	private boolean ScreenState;
	private SurfaceView mSurfaceView;
	private Surface mSurface;
	private LinearLayout ll_camera_vid_client;
	private LinearLayout ll_camera_record;
	private LinearLayout ll_camera_snap_client;
	private ImageView iv_snap_pictrue_client;
	private ImageView iv_set;
	private TextView tv_camera_record;
	private TextView tv_disconnect;
	private SocketThread mSocketThread;
	private Socket mSocket = null;
	/**
	 * Complete frames handed from the socket thread to the decoding thread; it has no size limit,
	 * and the decoder shortens its interval as the backlog grows.
	 */
	private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
	private SamMedia samMedia = null;
	private DecodingThread mDecodingThread;
	private AVAPIs mAvapIs;
	private ImageView iv_camera_wait;
	private AnimationDrawable animationDrawable;
	private BaseApplication mApplication;
	// 是否睡眠
	private boolean IsSleep;
	// 预览是否显示状态
	private boolean IsShowState;
	// 是否正在解码
	private boolean MediaDecoding;
	// 开启声音
	private ImageView img_camera_live_record_switch;
	// 拍照
	private boolean IsSnaping;
	/**
	 * Its tag holds "0" when hidden and "1" when shown, so each blink message knows which way to
	 * flip it.
	 */
	private ImageView camera_recording_lable;
	private OpendLableThread mOpendLableThread;
	// 全屏与正常界面的预览切换
	private RelativeLayout rl_preview;
	private LinearLayout full_screen_snap_client;

	private RelativeLayout rl_camera_live_back_bg;
	private RelativeLayout rl_camera_live_record_switch_bg;

    private DVConfig mConfig;
    // 自定义的进度条
    private SnapProgressDialog mProgressDialog;
    
    private TextView tv_resolution;

	/**
	 * Each record click creates a new task; the field only keeps the latest one.
	 */
	private startRecordTask mRecordTask = null;
    
	// 快速点击全屏切换
	private ScreenSwitchUtils instance;
	/**
	 * Static cached pool for record tasks, so they start at once instead of waiting in AsyncTask's
	 * default serial queue.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Created on the main thread, so every message is handled there: 0 to 2 drive the spinner and
	 * preview state, 3 and 4 the record label, 5 to 9 snapshot outcomes, 10 and 11 the microphone
	 * reply, 99 a failed stream enable, 100 a lost stream.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
        @Override
        public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:// 开始转圈
				startWaitAnimation();
				break;
			case 1:// 开始接收服务器数据启动解码流程
				startSocket();
				break;
			case 2:// 正在预览而且停止转圈
				stopWaitAnimation();
                IsShowState = true;
				break;
			case 3:// 开启录制提示符闪烁
				// Flipping on every 500 ms message makes the label blink once a second, and each
				// pass keeps the shared record state and button text in step with the device flag.
				if (camera_recording_lable.getTag().equals("0")) {
					ShowRecordLable(true);
					camera_recording_lable.setTag("1");
				} else {
					ShowRecordLable(false);
					camera_recording_lable.setTag("0");
				}
                BaseApplication.CAMERA_RECORD_STATE = true;
				tv_camera_record.setText(getString(R.string.stop_the_video));
				break;
			case 4:// 录制停止标志
                BaseApplication.CAMERA_RECORD_STATE = false;
				ShowRecordLable(false);
				camera_recording_lable.setTag("0");
				tv_camera_record.setText(getString(R.string.start_the_video));
				break;
			case 5:// 拍照成功
				Toast.makeText(LiveCameraActivity.this,
						getString(R.string.saved_photo_album),
						Toast.LENGTH_SHORT).show();
                stopProgressDialog();
                IsSnaping = false;
				break;
			case 6:// 拍照失败
			        stopProgressDialog();
				Toast.makeText(LiveCameraActivity.this,
						getString(R.string.snap_failure), Toast.LENGTH_SHORT)
						.show();
				IsSnaping = false;
				break;
			case 7:// 保存照片到相册失败
				Toast.makeText(LiveCameraActivity.this,
						getString(R.string.save_album_failed),
						Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				IsSnaping = false;
				break;
			case 8:// 显示抓拍的图片
				iv_snap_pictrue_client.setVisibility(View.VISIBLE);
				Bitmap bitmap = (Bitmap) msg.obj;
				iv_snap_pictrue_client.setImageBitmap(bitmap);
				break;
			case 9:// 读取照片失败
				stopProgressDialog();
				iv_snap_pictrue_client.setVisibility(View.GONE);
				IsSnaping = false;
				break;
			case 10:// 录音
			        // arg1 is the microphone state the device confirmed, 1 on and 0 off; it is
			        // stored first and the icon is then chosen from the stored value.
			        int record = msg.arg1;
	                    mConfig.setRecordState(record);
	                    stopProgressDialog();
	                if (mConfig.getRecordState() == 0) {
					img_camera_live_record_switch
							.setBackgroundResource(R.drawable.camera_mic_off);
				} else {
					img_camera_live_record_switch
							.setBackgroundResource(R.drawable.camera_mic_on);
				}
				break;
			case 11:// 录音
			        stopProgressDialog();
				break;
			case 99:// 打开设备预览流程错误
				Toast.makeText(LiveCameraActivity.this,
						getString(R.string.error_preview), Toast.LENGTH_SHORT)
						.show();
				break;
			case 100:// 断开socket流程启动
				// The socket thread sends this only for errors other than a closed socket, so
				// closing the stream from this activity does not tear down the registered
				// activities.
				mApplication.destoryActivity();
				break;
			}
		}
	};

	/**
	 * The preview pipeline follows the surface: creation starts the decoder and threads,
	 * destruction stops them.
	 */
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Set first so the socket thread stops queuing frames during teardown; the decoder is
			// released before the decoding thread is told to stop.
			IsSleep = true;
			delMedia();
			stopSocket();
			stopDecoding();
			stopShowLableThread();
			SHOW_RECORD_LABLE = false;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurface = holder.getSurface();
			// The surface must be stored before initMedia, because the decoder draws onto it; the
			// stream always opens at the low definition.
			initMedia(LIVE_LOW_DEFINITION_IMAGE);
			// startSocket also runs right away, so the message 1 this thread posts on success
			// finds the socket thread already running and does nothing.
			new SendStreamCmdThread().start();
			startSocket();
			startDecoding();
			startShowLableThread();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	};

	/**
	 * Plays the shutter sound for each snapshot; picNum is the id of the sound loaded in onCreate.
	 */
	private SoundPool picSp;
	private int picNum;
	private ImageView mScreenSwitch;

	// 保存文件路径
	private String pathName = Environment.getExternalStorageDirectory()
			.toString() + "/" + path + "PIC/";
	/**
	 * Local path of the last download, built from pathName and the last segment of the URL.
	 */
	private String downUrl = "";
	private URLConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Byte count of the latest read in the download loop; -1 ends it.
	 */
	int numread = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_camera);
		// Rotation helper, started in onStart and stopped in onDestroy.
		instance = ScreenSwitchUtils.init(getApplicationContext());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mScreenWidth = ScreenUtil.ScreenWidth(LiveCameraActivity.this);
		mScrrenHeight = ScreenUtil.ScreenHeight(LiveCameraActivity.this);
		mApplication = BaseApplication.getInstance();
		// Registered with the application, whose destoryActivity runs when message 100 arrives.
		mApplication.addDestoryActivity(LiveCameraActivity.this);
		mAvapIs = mApplication.getAvapIs();
		mRecordQueue = new ConcurrentLinkedQueue<byte[]>();
		// Up to 10 streams on the system audio stream; the shutter sound is loaded once here and
		// reused.
		picSp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		picNum = picSp.load(LiveCameraActivity.this, R.raw.camera_focus, 1);
		mConfig = new DVConfig(this);
		initView();
	}

    @Override
    protected void onStart() {
        super.onStart();
        instance.start(this);
        // 显示分辨率，不同型号的不同
        int potision = mConfig.getVideoResolution();
        // The stored resolution is an index into a per-model table: models 1, 2 and 5 use
        // videoResolution, 3 and 4 use videoResolutionLV180, and any other model leaves the label
        // as it was.
        if(mConfig.getDVMODEL() == 1 || mConfig.getDVMODEL() == 2 || mConfig.getDVMODEL() == 5){
            tv_resolution.setText(CameraSetAdapter.videoResolution[potision]);
        }else if(mConfig.getDVMODEL() == 3 || mConfig.getDVMODEL() == 4){
            tv_resolution.setText(CameraSetAdapter.videoResolutionLV180[potision]);
        }
        
    }

	private void initView() {
		iv_camera_wait = (ImageView) findViewById(R.id.iv_camera_wait);
		tv_camera_record = (TextView) findViewById(R.id.tv_camera_record);
		iv_snap_pictrue_client = (ImageView) findViewById(R.id.iv_snap_pictrue_client);
		// 预览时提示录制的小灯
		camera_recording_lable = (ImageView) findViewById(R.id.camera_recording_lable);
		// "0" means hidden, the state the blink logic starts from.
		camera_recording_lable.setTag("0");
		iv_set = (ImageView) findViewById(R.id.iv_set);
		iv_set.setOnClickListener(new setOnClick());

		rl_preview = (RelativeLayout) findViewById(R.id.rl_preview);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_preview
				.getLayoutParams();
		// A 16:9 box at full width, e.g. a width of 1080 gives 1080 * 9 / 16 = 607 high with
		// integer division.
		params.width = mScreenWidth;
		params.height = mScreenWidth * 9 / 16;
		rl_preview.setLayoutParams(params);

		mSurfaceView = (SurfaceView) findViewById(R.id.sv_preview);
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 全屏切换按钮
		mScreenSwitch = (ImageView) findViewById(R.id.screen_switch);
		mScreenSwitch.setOnClickListener(new FullScreenSwitchOnClick());
		// 点击跳转文件列表
		ll_camera_vid_client = (LinearLayout) findViewById(R.id.ll_camera_vid_client);
		ll_camera_vid_client.setOnClickListener(new FileListOnClick());
		// 开始录制
		ll_camera_record = (LinearLayout) findViewById(R.id.ll_camera_record);
		ll_camera_record.setOnClickListener(new CmdRecordOnClick());
		// 拍照
		ll_camera_snap_client = (LinearLayout) findViewById(R.id.ll_camera_snap_client);
		ll_camera_snap_client.setOnClickListener(new SnapOnClick());
		tv_disconnect = (TextView) findViewById(R.id.tv_disconnect);
		tv_disconnect.setOnClickListener(new DisconnectOnClick());

		img_camera_live_record_switch = (ImageView) findViewById(R.id.img_camera_live_record_switch);
		img_camera_live_record_switch.setOnClickListener(new RecordSwitchOnClick());
		
		rl_camera_live_back_bg = (RelativeLayout) findViewById(R.id.rl_camera_live_back_bg);
		// Alpha 140 of 255 keeps the full-screen back button semi-transparent over the video.
		rl_camera_live_back_bg.getBackground().setAlpha(140);
		
		// Stored microphone state 0 shows the off icon; any other value shows on.
		if (mConfig.getRecordState() == 0) {
			img_camera_live_record_switch
					.setBackgroundResource(R.drawable.camera_mic_off);
		} else {
			img_camera_live_record_switch
					.setBackgroundResource(R.drawable.camera_mic_on);
		}
		rl_camera_live_record_switch_bg = (RelativeLayout) findViewById(R.id.rl_camera_live_record_switch_bg);
		rl_camera_live_back_bg.getBackground().setAlpha(140);

		rl_camera_live_back_bg.setOnClickListener(new FullBackOnClick());
		// 全屏时的拍照按钮
		full_screen_snap_client = (LinearLayout) findViewById(R.id.full_screen_snap_client);
		full_screen_snap_client.setOnClickListener(new FullSnapOnClick());
		
		tv_resolution = (TextView) findViewById(R.id.tv_show_resolution);

	}

	private void ShowRecordLable(boolean isable) {
		camera_recording_lable.setVisibility(isable == true ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Builds the decoder only when none exists, so a new definition takes effect only after
	 * delMedia; an unknown code creates the object without calling initVideo.
	 */
	private void initMedia(String definition) {
		if (samMedia == null) {
			samMedia = new SamMedia();

		    if(definition.equals(LIVE_LOW_DEFINITION_IMAGE)){
		        samMedia.initVideo(mSurface, 848, 480, null, 2);
		    }else if(definition.equals(LIVE_HIGH_DEFINITION_IMAGE)){
		        samMedia.initVideo(mSurface, 1920, 1080, null, 0);
		    }else if(definition.equals(LIVE_MIDDLE_DEFINITION_IMAGE)){
		        samMedia.initVideo(mSurface, 1280, 720, null, 1);
		    }
		}
	}

	/**
	 * Clearing the field lets the next initMedia build a fresh decoder.
	 */
	private void delMedia() {
		if (samMedia != null) {
			samMedia.releaseVideo();
			samMedia = null;
		}
	}

	/**
	 * Landscape enters full screen; any other orientation leaves it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ScreenState = true;
			FullScreenSwitch(true);
		} else {
			ScreenState = false;
			FullScreenSwitch(false);
		}
	}

	/**
	 * Entering uses the saved portrait height as the preview width, e.g. a 1080x1920 screen gives
	 * a 1920x1080 preview, then locks landscape, hides the title and shows the overlay back and
	 * snap buttons; leaving restores the 16:9 portrait box and locks portrait.
	 */
	private void FullScreenSwitch(boolean enable) {
		if (enable) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mScrrenHeight, mScreenWidth);
			rl_preview.setLayoutParams(params);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			findViewById(R.id.rl_live_title).setVisibility(View.GONE);
			ScreenUtil.isStateShow(LiveCameraActivity.this, true);
			rl_camera_live_back_bg.setVisibility(View.VISIBLE);

			full_screen_snap_client.setVisibility(View.VISIBLE);
			full_screen_snap_client.getBackground().setAlpha(140);
		} else {
			findViewById(R.id.rl_live_title).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_preview.getLayoutParams();
			params.width = mScreenWidth;
			params.height = mScreenWidth * 9 / 16;
			rl_preview.setLayoutParams(params);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ScreenUtil.isStateShow(LiveCameraActivity.this, false);
			rl_camera_live_back_bg.setVisibility(View.GONE);
			full_screen_snap_client.setVisibility(View.GONE);
		}
	}

	/**
	 * Guarded by the field, so repeated calls while a thread runs do nothing; the flag is set
	 * before start so the loop runs on its first check.
	 */
	private void startSocket() {
		if (mSocketThread == null) {
			mSocketThread = new SocketThread();
			mSocketThread.startSocketThread();
			mSocketThread.start();
		}
	}

	/**
	 * Only lowers the flag; the thread exits at its next check, which may come after a blocked
	 * read returns.
	 */
	private void stopSocket() {
		if (mSocketThread != null) {
			mSocketThread.stopSocketThread();
			mSocketThread = null;
		}
	}

	/**
	 * Same start pattern as startSocket: one thread at a time, flag raised before start.
	 */
	private void startDecoding() {
		if (mDecodingThread == null) {
			mDecodingThread = new DecodingThread();
			mDecodingThread.startDecodingThread();
			mDecodingThread.start();
		}
	}

	private void stopDecoding() {
		if (mDecodingThread != null) {
			mDecodingThread.stopDecodingThread();
			mDecodingThread = null;
		}
	}

	private void startShowLableThread() {
		if (mOpendLableThread == null) {
			mOpendLableThread = new OpendLableThread();
			mOpendLableThread.startOpendLableThread();
			mOpendLableThread.start();
		}
	}

	private void stopShowLableThread() {
		if (mOpendLableThread != null) {
			mOpendLableThread.stopOpendLableThread();
			mOpendLableThread = null;
		}
	}

	/**
	 * The spinner is the ImageView's background animation; a non-null field means it is running,
	 * so repeated 0 messages do nothing.
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			iv_camera_wait.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_camera_wait
					.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			iv_camera_wait.setVisibility(View.GONE);
			animationDrawable = null;
		}
	}

	/**
	 * Reads four bytes low byte first, e.g. 10 27 00 00 in hex gives 0x2710 = 10000; each mask
	 * keeps a byte's sign bits out of the result.
	 */
	private int ByteToInt(byte[] buffer, int offset) {
		int num = buffer[offset] & 0xFF;
		num |= ((buffer[offset + 1] << 8) & 0x0000FF00);
		num |= ((buffer[offset + 2] << 16) & 0x00FF0000);
		num |= ((buffer[offset + 3] << 24) & 0xFF000000);
		return num;
	}

	/**
	 * Reads eight bytes high byte first, the opposite order to ByteToInt, e.g. seven zero bytes
	 * followed by 01 give 1.
	 */
	private long ByteToLong(byte[] buffer, int offset) {
		long ret = 0;
		for (int i = 0; i < 8; i++) {
			ret <<= 8;
			ret |= (buffer[(i + offset)] & 0xFF);
		}
		return ret;
	}

	/**
	 * Finishing on pause means leaving this screen ends the activity, and the surface callback
	 * then stops the stream and decoder.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance.stop();
	}

	/**
	 * Interruption is swallowed, so loops that use this end only through their flags or counters.
	 */
	private void sleeps(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示进度条
	 */
    private void startProgressDialog() {
        // The dialog is created lazily and dropped on dismiss, so a show after a stop builds a new
        // one.
        if (mProgressDialog == null) {
            mProgressDialog = SnapProgressDialog.createDialog(this);
            mProgressDialog.setMessage(getString(R.string.progress_txt));
        }

        mProgressDialog.show();
    }
 
	/**
	 * 移除进度条
	 */
    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
	
    /**
     * 保存拍摄照片到sdcard
     * @param url
     */
	private void DownNetFile(String url) {
		try {
			// Runs on the snapshot thread; message 5 is posted when the end of the body is
			// reached, and any exception posts 7.
			URL httpUrl = new URL(url);
			connection = httpUrl.openConnection();
			// 判断是否连接正常
			if (connection.getReadTimeout() != 5) {
				// The device's own file name is kept, so a download with the same name replaces
				// the earlier file.
				downUrl = pathName + getFileName(url);
				inputStream = connection.getInputStream();
				outputStream = new FileOutputStream(downUrl);
				Log.e(TAG, "######downUrl##########" + downUrl);
				byte[] temp = new byte[1024 * 4];
				while (true) {
					numread = inputStream.read(temp);
					if (numread == -1) {
				    	mHandler.sendEmptyMessage(5);
						break;
					}
					outputStream.write(temp, 0, numread);
				}
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(7);
		} catch (FileNotFoundException e2) {
			// 文件夹不存在处理
			e2.printStackTrace();
			mHandler.sendEmptyMessage(7);
		} catch (IOException e1) {
			// 读取流错误
			e1.printStackTrace();
			mHandler.sendEmptyMessage(7);
		} finally {
			// A failed read or write leaves the streams open; closing a closed stream does nothing.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Back in full screen returns to portrait; otherwise a dialog asks before disconnecting, and
	 * OK tells the device to stop, closes the socket on a worker thread and finishes. Other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ScreenState) {
				FullScreenSwitch(false);
			} else {
			    // 提示是否断开设备
		        ShowMessageDialog(this,
		                getString(R.string.mine_prompt),
		                getString(R.string.disconnect_device),
		                getString(R.string.ok),
		                getString(R.string.cancel),
		                new BaseApplication.MessageCallBack() {
		                    
		                    @Override
		                    public void onMessageCallBackOK() {
		                        new ClosePreviewThread().start();
		                        finish();
		                    }
		                    
		                    @Override
		                    public void onMessageCallBackNO() {
		                    }
		                });
			}
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}

	/**
	 * Takes everything after the last '/', e.g. a URL ending in /M_photo/IMG1.JPG gives IMG1.JPG;
	 * a URL ending in '/' yields an empty name, which becomes "tmp".
	 */
	private String getFileName(String downloadUrl) {
		String filename = downloadUrl
				.substring(downloadUrl.lastIndexOf('/') + 1);
		if ((filename == null) || "".equals(filename.trim())) {
			filename = "tmp";
		}
		return filename;
	}

	/**
	 * Navigation buttons close the device stream first, then open the next screen and finish this
	 * one.
	 */
	class setOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new ClosePreviewThread().start();
			startActivity(new Intent(LiveCameraActivity.this,
					CameraSetActivity.class));
			finish();
		}
	}

	/**
	 * The direction comes from the shared record state, which the label thread keeps in step with
	 * the frame header flag: while recording a click stops, otherwise it starts.
	 */
	class CmdRecordOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (BaseApplication.CAMERA_RECORD_STATE) {
				mRecordTask = new startRecordTask(false);
				mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
			} else {
				mRecordTask = new startRecordTask(true);
				mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
			}
		}
	}

	class DisconnectOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		    // 提示是否断开设备
		    ShowMessageDialog(LiveCameraActivity.this,
		            getString(R.string.mine_prompt),
		            getString(R.string.disconnect_device),
		            getString(R.string.ok),
		            getString(R.string.cancel),
		            new BaseApplication.MessageCallBack() {
		                
		                @Override
		                public void onMessageCallBackOK() {
		                    new ClosePreviewThread().start();
	                        finish();
		                }
		                
		                @Override
		                public void onMessageCallBackNO() {
		                }
		            });
		}
	}

	class FileListOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new ClosePreviewThread().start();
			startActivity(new Intent(LiveCameraActivity.this,
					CameraFileListActivity.class));
			finish();
		}
	}

	class SnapOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new SnapThread().start();
		}
	}

	/**
	 * Requests the opposite of the stored microphone state: stored 0 asks for on, anything else
	 * asks for off.
	 */
	class RecordSwitchOnClick implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			boolean enable;
			if (mConfig.getRecordState() == 0) {
				enable = true;
			} else {
				enable = false;
			}
			if (mConfig.getRecordState() == 0) {
				new RecordThread(enable).start();
			} else {
				new RecordThread(enable).start();
			}
		}
	}

	/**
	 * The constructor runs on the caller, so the spinner request is posted before the thread
	 * starts.
	 */
	class SendStreamCmdThread extends Thread {

		SendStreamCmdThread() {
			mHandler.sendEmptyMessage(0);
		}

		@Override
		public void run() {
			// Sends "1" to enable streaming, waits 100 ms and reads the reply; no AVAPIs or no
			// reply posts 99, and any reply posts 1.
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.STREAMOUT_ENABEL, "1", 0);
				sleeps(100);
				String state = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.STREAMOUT_ENABEL);
				if (state == null) {
					mHandler.sendEmptyMessage(99);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	class ClosePreviewThread extends Thread {

		@Override
		public void run() {
			// Tells the device to stop sending, then shuts down both directions and closes the
			// shared socket so the socket thread's blocked read returns and that thread ends.
			mAvapIs.avSendIOCtrl(0, mAvapIs.CLOSEAMOUT_ENABEL, "", 0);
			if (mSocket != null) {
				try {
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a start or stop record command and reports the device's answer; the progress dialog
	 * spans the whole exchange.
	 */
	private class startRecordTask extends AsyncTask<Void, Void, String> {

		private boolean isRecord;

		public startRecordTask(boolean isRecord){
			this.isRecord = isRecord;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Each attempt sends the command, waits 200 ms and reads the reply; "1", "2" or "3"
			// returns at once, any other reply repeats, and after the fifth attempt (count 4) null
			// is returned, so a silent device costs about one second.
			int count = 0;
			boolean isRuing = true;
			String results =null;			
			if(isRecord){//实时录像
				while (isRuing && count < 5) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_START, "", 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					results = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_START);
		
					if (results != null) {
						if (results.equals("1")) {
							return results;
						} else if (results.equals("2")) {
							return results;
						} else if (results.equals("3")) {
							return results;
						}
					}
					if(count == 4){
						return null;
					}
					count++;
				}
			}else {//停止录像
				while (isRuing && count < 5) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_STOP, "", 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					results = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_STOP);
		

					if (results != null) {
						if (results.equals("1")) {
							return results;
						} else if (results.equals("2")) {
							return results;
						} else if (results.equals("3")) {
							return results;
						}
					}
					if(count == 4){
						return null;
					}
					count++;
				}
			}
			return null;
		}
		
		/**
		 * "1" means done in the requested direction, "2" and null mean failure, "3" means no
		 * memory card; the dialog is dismissed in every case.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null){
				if (result.equals("1")) {
					if (isRecord) {
						Toast.makeText(LiveCameraActivity.this, getString(R.string.start_video), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LiveCameraActivity.this, getString(R.string.stop_video), Toast.LENGTH_SHORT).show();
					}
				} else if (result.equals("2")) {
					Toast.makeText(LiveCameraActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
				} else if (result.equals("3")) {
					Toast.makeText(LiveCameraActivity.this, getString(R.string.tf_card_not_detected), Toast.LENGTH_SHORT).show();
				}	
			}else {
				Toast.makeText(LiveCameraActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
			}
			stopProgressDialog();
		}
	}
	
	/**
	 * The constructor shows the dialog on the clicking UI thread before the command runs in the
	 * background.
	 */
	class RecordThread extends Thread {

		boolean enable = false;

		public RecordThread(boolean enable) {
		        startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE,
					enable == true ? "1" : "0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Only a "1" reply counts as confirmed; message 10 then carries the requested state,
			// and any other reply just dismisses the dialog.
			String state = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);

			if (state != null && state.equals("1")) {
                         Message message = Message.obtain();
                         message.what = 10;
                         message.arg1 = enable?1:0;
                         mHandler.sendMessage(message);
			} else {
			    mHandler.sendEmptyMessage(11);
			}
		}
	}

	/**
	 * The constructor plays the shutter sound and shows the dialog on the clicking thread.
	 */
	class SnapThread extends Thread {

		SnapThread() {
			picSp.play(picNum, 1, 1, 0, 0, 1);
			 startProgressDialog();
		}

		@Override
		public void run() {
			String snapPath;
			if (mAvapIs != null) {
				// The command is sent once; the reply is polled up to five times, 300 ms after
				// each wait and 500 ms between misses, about 3.5 s in all.
				mAvapIs.avSendIOCtrl(0, mAvapIs.SNAPSHOT, "", 0);
				boolean isSendCmd = true;
				int num = 0;
				while (isSendCmd && num < 5) {
					sleeps(300);
					snapPath = mAvapIs.avRecvIOCtrl(0, mAvapIs.SNAPSHOT);
					Log.e(TAG, "snap path:" + snapPath);
					// A reply naming a .jpg file becomes a URL on the device's web server built
					// from the part after the last backslash, e.g. a reply ending in \IMG1.JPG
					// gives .../PHOTO/M_photo/IMG1.JPG.
					if (snapPath != null && (snapPath.contains(".jpg") || snapPath.contains(".JPG"))) {
						String urlString = "http://"+ mAvapIs.IOCTL_GET_DeviceIp() + "/PHOTO/M_photo/"+ snapPath.substring(snapPath.lastIndexOf("\\") + 1);
						Log.e(TAG, "urlString:" + urlString);
						DownNetFile(urlString);
						break;
					} else if (num >= 4) {
						// The fifth miss reports failure; on success DownNetFile posts its own
						// outcome message instead.
						mHandler.sendEmptyMessage(6);
						break;
					}
					num++;
					sleeps(500);
				}
			} else {
				mHandler.sendEmptyMessage(6);
			}
		}
	}

	/**
	 * Takes frames from the queue and feeds the decoder at a rate that rises with the backlog.
	 */
	class DecodingThread extends Thread {

		private boolean isRuning;

		public void startDecodingThread() {
			isRuning = true;
		}

		public void stopDecodingThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			byte[] byteBuf;
			long pretime = 0;
			long curtime = 0;
			int bufcnt;
			long gap = 0;
			boolean first_frame = true;
			while (isRuning) {
				// Idles in 33 ms steps until the socket thread queues its first frame; until the
				// handler sets IsShowState, each pass posts 2.
				if (MediaDecoding) {
					if (IsShowState == false) {
						mHandler.sendEmptyMessage(2);
					}
					if (first_frame) {
						first_frame = false;
						pretime = System.nanoTime();
						byteBuf = mRecordQueue.poll();
					} else {
						// Interval in nanoseconds with integer division: an empty queue gives 1000
						// / 30 = 33 ms, 30 queued give 1000 / 40 = 25 ms, 90 queued give 1000 / 60
						// = 16 ms.
						bufcnt = mRecordQueue.size();
						curtime = System.nanoTime();
						// 缓冲的帧越多，播放间隔越短
						gap = 1000 / (bufcnt / 3 + 30) * 1000000;
						// Too early for the next frame: check again in 2 ms without taking one.
						if ((curtime - pretime) < gap) {
							sleeps(2);
							continue;
						}
						pretime = curtime;
						byteBuf = mRecordQueue.poll();
					}
					
					if (byteBuf != null) {
						// Read once: a destroyed surface clears the field from the main thread.
						SamMedia media = samMedia;
						if (media != null) {
							media.OnEncodeVideo(byteBuf, byteBuf.length);
						}
					}
				} else {
					sleeps(33);
				}
			}
		}

	}

	class FullScreenSwitchOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ScreenState = !ScreenState;
			FullScreenSwitch(ScreenState);
		}
	}
	
    class FullBackOnClick implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            FullScreenSwitch(false);
        }
    }
    
    class FullSnapOnClick implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            new SnapThread().start();
        }
    }

	/**
	 * Every 500 ms posts 3 while the device reports recording and 4 otherwise, which blinks the
	 * label and keeps the record button text and shared record state current.
	 */
	private class OpendLableThread extends Thread {

		private boolean isRuning;

		public void startOpendLableThread() {
			isRuning = true;
		}

		public void stopOpendLableThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			while (isRuning) {
				if (SHOW_RECORD_LABLE) {
					mHandler.sendEmptyMessage(3);
					sleeps(500);
				} else {
					mHandler.sendEmptyMessage(4);
					sleeps(500);
				}
			}
		}

	}

	/**
	 * Connects to the device stream and splits it into frames, each a 32-byte header followed by
	 * frameLength bytes of video.
	 */
	class SocketThread extends Thread {

		private boolean isRuning;

		public void startSocketThread() {
			isRuning = true;
		}

		public void stopSocketThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			try {
				// Connects only when no socket is held; with one already set the try does nothing
				// and the finally block closes it.
				if (mSocket == null) {
					mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), PORT);
					mSocket.setReceiveBufferSize(32 * 1024);
					mSocket.setTcpNoDelay(true);
					OutputStream oStream = mSocket.getOutputStream();

					// An eight-byte handshake is written byte by byte and flushed before any
					// header is read.
					byte[] handshake = new byte[8];
					handshake[0] = (byte) 83;
					handshake[1] = (byte) 90;
					handshake[2] = (byte) 66;
					handshake[3] = (byte) 90;
					handshake[4] = (byte) 0;
					handshake[5] = (byte) 0;
					handshake[6] = (byte) 0;
					handshake[7] = (byte) 0;
					oStream.write(handshake[0]);
					oStream.write(handshake[1]);
					oStream.write(handshake[2]);
					oStream.write(handshake[3]);
					oStream.write(handshake[4]);
					oStream.write(handshake[5]);
					oStream.write(handshake[6]);
					oStream.write(handshake[7]);
					oStream.flush();

					DataInputStream mInputStream = new DataInputStream(
							mSocket.getInputStream());
					byte[] head = new byte[32];
					int htemp = 0;
					int hnumread;
					// The header may arrive over several reads; a short read continues while
					// running, and -1 ends the loop.
					while (true) {
						hnumread = mInputStream.read(head,
								htemp, 32 - htemp);
						if (hnumread == -1) {
							Logger.e(TAG, " head input stream is return -1");
							break;
						}
						htemp += hnumread;
						if (htemp == 32) {
							htemp = 0;
						} else {
							if (isRuning) {
								continue;
							}
						}
						// Header layout as read here: length at offset 4 and frame number at 12
						// low byte first, timestamp at 16 high byte first, one byte at 25, and at
						// 27 the record flag, 'o' on and 'c' off; other values leave the flag
						// unchanged.
						int frameLength = ByteToInt(head, 4);
						int frameNo = ByteToInt(head, 12);
						int fpsType = head[25] & 0xFF;
						long ts = ByteToLong(head, 16);
						char temp = (char) (head[27] & 0xFF);
						if (temp == 'o') {
							SHOW_RECORD_LABLE = true;
						} else if (temp == 'c') {
							SHOW_RECORD_LABLE = false;
						}

						// A negative length fails the connection through the catch instead of
						// sizing a buffer from it.
						if (frameLength < 0) {
							throw new IOException("invalid frame length: " + frameLength);
						}
						int vtemp = 0;
						// The body is read in chunks of at most 32 KB, each read capped at the
						// bytes still missing, so it never consumes the next header.
						int vchunkSize = Math.min(frameLength, 32 * 1024);
						ByteArrayOutputStream vstream = new ByteArrayOutputStream(vchunkSize);
						byte[] vchunk = new byte[vchunkSize];
						int vnumread;
						while (true) {
							vnumread = mInputStream.read(vchunk, 0, Math.min(vchunk.length, frameLength - vtemp));
							if (vnumread == -1) {
								Logger.e(TAG, " video input stream is return -1");
								return;
							}
							vstream.write(vchunk, 0, vnumread);
							vtemp += vnumread;
							// A complete frame is queued unless it is exactly 2048 bytes or the
							// surface is gone, and the first queued frame also wakes the decoder;
							// a zero-length frame completes at once and queues an empty array.
							if (vtemp == frameLength) {
								if (frameLength != 2048) {
									if (!IsSleep) {
										MediaDecoding = true;
										mRecordQueue.add(vstream.toByteArray());
									}
								}
								vtemp = 0;
							} else {
								// Stopped mid-frame: the partial body is dropped and the outer
								// loop exits.
								if (isRuning) {
									continue;
								}
							}

							break;
						}
						if (!isRuning) {
							break;
						}
					}
				}
			} catch (final Exception e) {
				// Errors whose text mentions a closed socket, as a close from ClosePreviewThread
				// can cause, are ignored; any other failure, including a bad length, posts 100.
				if (e.toString().indexOf("Socket closed") == -1) {
					mHandler.sendEmptyMessage(100);
				}
			} finally {
				// However the thread ends (stopped, end of stream or error), its connection closes.
				try {
					if (mSocket != null) {
						mSocket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
