/*
 * Plays back a recorded file from a camera device. A background thread asks for the file's state
 * and resolution over the AVAPIs IO-control channel, and a polling thread waits until both that
 * info and a drawing surface exist before it initialises SamMedia and opens a TCP stream.
 * SocketThread splits the stream into frames: video goes into mRecordQueue with a 16-byte prefix,
 * and audio goes to SamMedia, whose registered AudioData callback fills mAudioQueue. Separate
 * video and audio threads drain these queues only while mStartDecodeThread is set. The main-thread
 * Handler links the threads through message codes 0–5 and 99, and pause and seek share mPause, the
 * object monitor and the two wait flags.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.entity.VideoInfo;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.cameradv.R;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 回放播放
 */
public class LiveBackPlayActivity extends BaseActivity implements
		SamMedia.AudioCallBack {
	private static final String TAG = LiveBackPlayActivity.class
			.getSimpleName();
	private BaseApplication mApplication;
	private SurfaceView mSurfaceView;
	private Surface mSurface;
	private ImageView mWaitImg;
	private SamMedia mSamMedia;
	private AVAPIs mAvapIs;
	private TextView mCurrentTimeTv;
	private TextView mTotalTimeTv;
	private TextView mTvPlayErro;
	private ImageView mPlayBtn;
	private SeekBar mSeekBar;
	private RelativeLayout mBackBtn;
	private LinearLayout mBottomMennu;
	private RelativeLayout mBack;
	private SocketThread mSocketThread;
	/**
	 * TCP port of the frame stream, opened on the address returned by IOCTL_GET_DeviceIp.
	 */
	private static final int dstPort = 9002;
	/**
	 * onDestroy sets this so that a SocketThread which has not yet connected never opens a socket.
	 */
	private boolean mOpendSocket;
	/**
	 * Set by a playback thread just before it blocks on object while paused, and cleared by
	 * message 3. onStopTrackingTouch ignores a drag during pause until at least one thread has set
	 * its flag.
	 */
	private boolean mAudioWait;
	private boolean mVideoWait;
	int countFrame = 0;
	private Socket mSocket = null;
	/**
	 * Video frames, each with its 16-byte prefix, produced by SocketThread and consumed by
	 * VideoMediaThread. The concurrent queue is needed because two threads touch it.
	 */
	private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
	private ConcurrentLinkedQueue<byte[]> mAudioQueue = null;
	/**
	 * Gate for both playback threads. SocketThread opens it once enough data is buffered, message
	 * 3 reopens it after a seek, and clearBuf or the end-of-file check closes it.
	 */
	private boolean mStartDecodeThread;
	private VideoMediaThread mVideoMediaThread;
	private AudioMediaThread mAudioMediaThread;
	private int mVideoCurrentTime;
	/**
	 * Fixed at 180000 ms in onCreate. It sets the seek bar maximum (180 seconds), the total-time
	 * label and the second at which video decoding stops.
	 */
	private int mVideoDurationTime;
	/**
	 * Seconds left after a seek; for example, a seek to 90 gives 180 - 90 = 90. A value below 6
	 * forces the video thread's start_decod flag on.
	 */
	private int mRemainTime = 6;
	private int SeekDirection = 1;
	private AnimationDrawable animationDrawable;
	Object mObject = new Object();
	private String mPath;
	private AudioTrack mAudioTrack;
	private int buf_size;
	/**
	 * Keeps the startup polling thread alive. It is cleared on success, on the error states
	 * handled in message 0, and in onPause.
	 */
	private boolean isInitEnd = true;
	private boolean isFileInfo;
	private VideoInfo mInfo;
	private Handler mThreadHandler;
	/**
	 * Set by the video thread once the decode gate is open; seeks are only sent after that.
	 */
	private boolean mIsPlay;
	/**
	 * Target file for getFileFromBytes, which appends raw bytes to it in the external storage
	 * root.
	 */
	File outputFile = new File(Environment.getExternalStorageDirectory()
			.getAbsoluteFile() + "/outputBuffLog.h264");
	BufferedOutputStream stream = null;
	File inputFile = new File(Environment.getExternalStorageDirectory()
			.getAbsoluteFile() + "/inputBuffLog.h264");
	BufferedOutputStream stream1 = null;
	/**
	 * Runs on the main thread, so every UI change from worker threads is routed through these
	 * codes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:// 获取文件信息
				BaseApplication.CLOSE_FILE = true;
				VideoInfo info = (VideoInfo) msg.obj;
				// Each of the states "-2", "-3" and "-4" shows its own toast and stops the startup
				// polling, so media is never initialised; only state "0" stores the info that the
				// polling thread waits for.
				if (info.VideoState.equals("-2")) {
					Toast.makeText(LiveBackPlayActivity.this,
							getString(R.string.device_failed_opend_file),
							Toast.LENGTH_SHORT).show();
					stopWaitAnimation();
					isInitEnd = false;
					break;
				} else if (info.VideoState.equals("-3")) {
					Toast.makeText(LiveBackPlayActivity.this,
							getString(R.string.device_failed_file_info),
							Toast.LENGTH_SHORT).show();
					stopWaitAnimation();
					isInitEnd = false;
					break;
				} else if (info.VideoState.equals("-4")) {
					Toast.makeText(LiveBackPlayActivity.this,
							getString(R.string.device_operation_failure),
							Toast.LENGTH_SHORT).show();
					stopWaitAnimation();
					isInitEnd = false;
					break;
				}
				if (info.VideoState.equals("0")) {
					mInfo = info;
					isFileInfo = true;
				}
				break;
			case 1:// 解码成功，关闭等待动画
				stopWaitAnimation();
				break;
			// arg1 is the playback position in whole seconds; for example, 65 shows
			// getVideoTime(65000) = "01:05" and moves the bar to 65.
			case 2:
				String current = getVideoTime(msg.arg1 * 1000);
				mCurrentTimeTv.setText(current);
				mSeekBar.setProgress(msg.arg1);
				break;
			// Posted one second after a confirmed seek, and also when the stream ends while a
			// header is being read. The queues are cleared first so no stale frames play. The
			// threads are woken under the lock, and they see mPause false only after the lock is
			// released.
			case 3:// 跳转成功，重新开始播放
				clearBuf();
				mStartDecodeThread = true;
				mPause = true;
				mPlayBtn.setBackgroundResource(R.drawable.preview_stop_nomal);
				synchronized (object) {
					object.notifyAll();
					mPause = false;
					mAudioWait = false;
					mVideoWait = false;
				}

				break;
			case 4:
				Toast.makeText(LiveBackPlayActivity.this,
						getString(R.string.failed_to_get_file),
						Toast.LENGTH_SHORT).show();
				stopWaitAnimation();
				break;
			case 5:
				startSocket();
				break;
			// Sent by SocketThread on stream errors; it tears down the stream and media. It falls
			// through into default, which only breaks.
			case 99:
				stopSocket();
				delMedia();
				mApplication.destoryActivity();
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_back_play);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mApplication = BaseApplication.getInstance();
		mApplication.addDestoryActivity(LiveBackPlayActivity.this);
		mAvapIs = mApplication.getAvapIs();
		mRecordQueue = new ConcurrentLinkedQueue<byte[]>();
		mAudioQueue = new ConcurrentLinkedQueue<byte[]>();
		// Minimum buffer for 8000 Hz mono 16-bit PCM; the track is given four times this size.
		buf_size = android.media.AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (mAudioTrack == null) {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, buf_size * 4,
					AudioTrack.MODE_STREAM);
		}
		Intent intent = getIntent();
		if (intent != null) {
			mPath = intent.getStringExtra("path");
		}

		// 180000 毫秒，即3分钟

		mVideoDurationTime = 180000;
		initView();
		
		// Polls every 50 ms until both the file info and a surface exist, then runs once. A result
		// of -1 from initMedia shows the error text; otherwise message 5 makes the main thread
		// call startSocket.
		new Thread() {
			@Override
			public void run() {
				while (isInitEnd) {
					SleepThread(50);
					if (isFileInfo && mSurface != null) {
						if (initMedia(GetStream(mInfo.VideoWidth, mInfo.VideoHeight)) != -1) {
							// 打开socket连接
							mHandler.sendEmptyMessage(5);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mTvPlayErro.setVisibility(View.VISIBLE);
								}
							});
						}
						isInitEnd = false;

					}
				}
			};
		}.start();
		// Runs alongside the polling thread; its constructor starts the wait animation on this
		// thread.
		new VideoInfoThread().start();

		// Registers this activity through a static setter on SamMedia so audio frames reach
		// AudioData.
		SamMedia.setAudioCallBack(this);
	}

	/**
	 * bottom_menu and rl_camera_live_back_bg are looked up more than once; mBack and mBackBtn are
	 * the same view.
	 */
	@SuppressLint("CutPasteId")
	private void initView() {
		mBottomMennu = (LinearLayout) this.findViewById(R.id.bottom_menu);
		// Alpha 140 of 255 makes the menu bars translucent.
		mBottomMennu.getBackground().setAlpha(140);
		mBack = (RelativeLayout) this
				.findViewById(R.id.rl_camera_live_back_bg);
		mBack.getBackground().setAlpha(140);
		mSurfaceView = (SurfaceView) findViewById(R.id.sv_preview);
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.setOnClickListener(new LiveOnClick());
		mSeekBar = (SeekBar) this.findViewById(R.id.mediacontroller_progress);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSeekBar.setMax(mVideoDurationTime / 1000);
		mPlayBtn = (ImageView) findViewById(R.id.iv_play);
		mPlayBtn.setOnClickListener(new PlayOnClick());
		mBackBtn = (RelativeLayout) findViewById(R.id.rl_camera_live_back_bg);
		mBackBtn.setOnClickListener(new BackOnClick());
		mWaitImg = (ImageView) findViewById(R.id.iv_camera_wait);
		mCurrentTimeTv = (TextView) findViewById(R.id.tv_current_time);
		mCurrentTimeTv.setText("00:00");
		mTotalTimeTv = (TextView) findViewById(R.id.tv_total_time);
		mTotalTimeTv.setText(getVideoTime(mVideoDurationTime));
		mTvPlayErro = (TextView) findViewById(R.id.id_tv_paly_error);
	}

	/**
	 * 初始化回放
	 * 
	 * @param intStream
	 * @return
	 */
	private int initMedia(int intStream) {
		// Creates the decoder only once. Stream index 0, 1 or 2 picks 1920x1080, 1280x720 or
		// 848x480. Any other index leaves video and audio uninitialised and returns 0.
		int i = 0;
		if (mSamMedia == null) {
			mSamMedia = new SamMedia();
			if (intStream == 0) {
				i = mSamMedia.initVideo(mSurface, 1920, 1080, null, 0);
				mSamMedia.initAudio();
			} else if (intStream == 1) {
				i = mSamMedia.initVideo(mSurface, 1280, 720, null, 1);
				mSamMedia.initAudio();
			} else if (intStream == 2) {

				i = mSamMedia.initVideo(mSurface, 848, 480, null, 2);
				mSamMedia.initAudio();
			}

		}
		return i;
	}

	/**
	 * 释放资源
	 */
	private void delMedia() {
		// Called from surfaceDestroyed, onDestroy and message 99, so it can run more than once.
		if (mSamMedia != null) {
			mSamMedia.releaseVideo();
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
		}
	}

	/**
	 * 转换大小流
	 * 
	 * @param w
	 * @param h
	 * @return
	 */
	private int GetStream(String w, String h) {
		// Exact string match on both values; for example, "1280" and "720" give 1, and any other
		// pair gives -1.
		if (w.equals("1920")
				&& h.equals("1080")) {
			return 0;
		} else if (w.equals("1280")
				&& h.equals("720")) {
			return 1;
		} else if (w.equals("848")
				&& h.equals("480")) {
			return 2;
		} else {
			return -1;
		}
	}

	private void startVideoMedia() {
		// The run flag is set before start so the loop is entered; an existing thread is reused
		// rather than duplicated.
		if (mVideoMediaThread == null) {
			mVideoMediaThread = new VideoMediaThread();
			mVideoMediaThread.startVideoMediaThread();
			mVideoMediaThread.start();
		}
	}

	private void stopVideoMedia() {
		// Clearing the flag lets the loop end after its current pass, and dropping the reference
		// lets a later start create a new thread.
		if (mVideoMediaThread != null) {
			mVideoMediaThread.stopVideoMediaThread();
			mVideoMediaThread = null;
		}
	}

	/**
	 * Interrupting wakes a thread blocked in object.wait or a sleep; those catches only print, so
	 * the loop ends only when the flag is also cleared.
	 */
	private void MandatoryStopVideoMedia() {
		if (mVideoMediaThread != null) {
			mVideoMediaThread.interrupt();
		}
	}

	private void startAudioMedia() {
		if (mAudioMediaThread == null) {
			mAudioMediaThread = new AudioMediaThread();
			mAudioMediaThread.startAudioMediaThread();
			mAudioMediaThread.start();
		}
	}

	private void stopAudioMedia() {
		if (mAudioMediaThread != null) {
			mAudioMediaThread.stopAudioMediaThread();
			mAudioMediaThread = null;
		}
	}

	private void MandatoryStopAudioMedia() {
		if (mAudioMediaThread != null) {
			mAudioMediaThread.interrupt();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before anything else so a socket thread that has not connected yet will not connect.
		mOpendSocket = true;
		MandatoryStopSocket();
		MandatoryStopVideoMedia();
		MandatoryStopAudioMedia();
		stopSocket();
		stopVideoMedia();
		stopAudioMedia();
		clearBuf();
		delMedia();
		// Closing the socket unblocks the socket thread's read, and the resulting exception ends
		// that thread.
		try {
			if (mSocket != null) {
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * ========================================================= * Socket 接收
	 * * =========================================================
	 */
	private void startSocket() {
		if (mSocketThread == null) {
			mSocketThread = new SocketThread();
			mSocketThread.startSocketThread();
			mSocketThread.start();
		}
	}

	private void stopSocket() {
		if (mSocketThread != null) {
			mSocketThread.stopSocketThread();
			mSocketThread = null;
		}
	}

	private void MandatoryStopSocket() {
		if (mSocketThread != null) {
			mSocketThread.interrupt();
		}
	}

	/**
	 * 开启等待菊花 对话框 预览开始播放时消失
	 */
	private void startWaitAnimation() {
		// The null check stops repeated calls from the thread constructors from restarting the
		// animation; each caller runs on the main thread.
		if (animationDrawable == null) {
			mWaitImg.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) mWaitImg.getBackground();
			animationDrawable.start();
		}
	}

	/**
	 * 关闭对话框
	 */
	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			mWaitImg.setVisibility(View.GONE);
			animationDrawable = null;
		}
	}

	/**
	 * 视频播放界面Surface回调
	 */
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Playback threads start here but sleep in 33 ms steps until the decode gate opens.
			startVideoMedia();
			startAudioMedia();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The startup polling thread waits for this surface before it initialises media.
			mSurface = holder.getSurface();
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first so the polling thread cannot initialise media on a surface that is
			// going away.
			mSurface = null;
			MandatoryStopSocket();
			MandatoryStopVideoMedia();
			MandatoryStopAudioMedia();
			stopSocket();
			stopVideoMedia();
			stopAudioMedia();
			clearBuf();
			delMedia();
		}

	};
	/**
	 * Swallows interruption, so callers keep looping unless their own flag stops them.
	 */
	private void SleepThread(long time) {
		try {

			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void clearBuf() {
		if (mAudioQueue != null) {
			mAudioQueue.clear();
		}
		if (mRecordQueue != null) {
			mRecordQueue.clear();
		}
		// Clearing the queues also closes the decode gate until new data is buffered or message 3
		// reopens it.
		mStartDecodeThread = false;
	}

	/**
	 * SeekBar 监听
	 */
	int SeekTemp = 0;
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 暂停时只有在播放线程已进入等待后才允许拖动
			if (mPause && !mAudioWait && !mVideoWait) {
				return;
			}
			SeekTemp = mSeekBar.getProgress();
			int progress = seekBar.getProgress();
			// The seek is requested only after playback has started. The queues are cleared at
			// once, and the label shows the target, e.g. progress 90 shows "01:30".
			if (mIsPlay) {
				clearBuf();
				mCurrentTimeTv.setText(getVideoTime(progress * 1000));
				new SeekVideoThread(progress).start();
				return;
			}
			
			

		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}
	};
	/**
	 * byte 转int
	 * 
	 * @param b
	 * @param offset
	 * @return
	 */
	private int ByteToInt(byte[] b, int offset) {
		int value = 0;
		value = (((b[offset] & 0x000000FF) | ((b[offset + 1] << 8) & 0x0000FF00))
				| ((b[offset + 2] << 16) & 0x00FF0000) | ((b[offset + 3] << 24) & 0xFF000000));
		return value;
	}

	/**
	 * 字节数组转 long
	 * 
	 * 截取字节数组中的0-8字节，其中将第0位字节作为低字节，第7位作为高字节
	 * 
	 * @param byteNum
	 * @return
	 */
	public long bytes2Long(byte[] byteNum) {
		long num = 0;
		for (int ix = 8; ix > 0; --ix) {
			num <<= 8;
			num |= (byteNum[ix - 1] & 0xff);
		}
		return num;
	}

	/**
	 * 从长整型转换为字节数组
	 * 
	 * @param data
	 * @return
	 */
	private byte[] getBytesLong(long data) {

		byte[] bytes = new byte[8];

		bytes[0] = (byte) (data & 0xff);

		bytes[1] = (byte) ((data >> 8) & 0xff);

		bytes[2] = (byte) ((data >> 16) & 0xff);

		bytes[3] = (byte) ((data >> 24) & 0xff);

		bytes[4] = (byte) ((data >> 32) & 0xff);

		bytes[5] = (byte) ((data >> 40) & 0xff);

		bytes[6] = (byte) ((data >> 48) & 0xff);

		bytes[7] = (byte) ((data >> 56) & 0xff);

		return bytes;

	};

	/**
	 * 从int转换为字节数组
	 * 
	 * @param data
	 * @return
	 */
	private byte[] getBytesInt(int data) {

		byte[] bytes = new byte[4];

		bytes[0] = (byte) (data & 0xff);

		bytes[1] = (byte) ((data >> 8) & 0xff);

		bytes[2] = (byte) ((data >> 16) & 0xff);

		bytes[3] = (byte) ((data >> 24) & 0xff);

		return bytes;

	};

	/**
	 * 按帧头中的长度分配帧数据缓冲区
	 * 
	 * @param len
	 * @return
	 * @throws IOException
	 */
	private byte[] allocFrameBuffer(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid frame length: " + len);
		}
		try {
			return new byte[len];
		} catch (OutOfMemoryError e) {
			throw new IOException("Frame length too large: " + len);
		}
	}

	/**
	 * 两个byte数组合并
	 * @param byte_1
	 * @param byte_2
	 * @return
	 */
	public byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	/**
	 * 根据文件名中的起止时间计算视频时长（毫秒）
	 * 
	 * @param path
	 * @return
	 */
	private int getVideoTotalTime(String path) {
		String video = path.substring(path.lastIndexOf("/") + 1, path.length());
		int startindex = video.indexOf('_', 1);
		int endindex = video.indexOf(".");
		video = video.substring(startindex + 1, endindex);
		String[] venues = video.split("_");
		int sminute = Integer.parseInt(venues[0].substring(10,
				venues[0].length() - 2));
		int ssecond = Integer.parseInt(venues[0].substring(12,
				venues[0].length()));

		int eminute = Integer.parseInt(venues[1].substring(10,
				venues[1].length() - 2));
		int esecond = Integer.parseInt(venues[1].substring(12,
				venues[1].length()));
		if (esecond < ssecond) {
			esecond = esecond + 60;
			eminute = eminute - 1;
		}
		if (eminute < sminute) {
			eminute = eminute + 60;
		}
		int timediff = (eminute - sminute) * 60 + (esecond - ssecond);
		return (timediff * 1000);
	}

	/**
	 * 毫秒数格式化为 mm:ss
	 * 
	 * @param progress
	 * @return
	 */
	private String getVideoTime(long progress) {
		// Formats the count as a time of day through SimpleDateFormat and keeps only minutes and
		// seconds, so 180000 shows "03:00" where the time-zone offset is whole hours.
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		return sdf.format(progress);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		// Leaving the screen always ends playback: the init polling stops, mPause makes the
		// playback threads block, and the file-close command and its reply run off the main thread
		// before CLOSE_FILE is reset.
		super.onPause();
		isInitEnd = false;
		mPause = true;
		new Thread() {
			@Override
			public void run() {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_FILE_CLOSE, "", 0); 
				mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_FILE_CLOSE);
				BaseApplication.CLOSE_FILE = false;
			};
		}.start();
		finish();
	}

	public void getFileFromBytes(byte[] b, File outputFile) {
		try {
			FileOutputStream fstream = new FileOutputStream(outputFile, true);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
			stream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getFileFromBytes1(byte[] b, File outputFile, int len) {
		try {
			FileOutputStream fstream = new FileOutputStream(inputFile, true);
			stream1 = new BufferedOutputStream(fstream, len);
			stream1.write(b);
			stream1.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Monitor that both playback threads wait on while paused; PlayOnClick and message 3 wake them
	 * with notifyAll.
	 */
	Object object = new Object();

	/**
	 * 监听播放 暂停 按钮
	 */
	class PlayOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			
			// Pausing only sets the flag, and each thread blocks at its next loop check. Resuming
			// must notify under the lock, or threads already waiting would never wake.
			mPause = !mPause;
			if (mPause) {
				mPlayBtn.setBackgroundResource(R.drawable.preview_play_nomal);

			} else {
				mPlayBtn.setBackgroundResource(R.drawable.preview_stop_nomal);
				synchronized (object) {
					object.notifyAll();
				}
			}
			// 暂停给服务器发命令
			new Thread() {
				public void run() {
					mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_PAUSE, "", 0);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_PAUSE);
				};
			}.start();
		}
	}
	/**
	 * 监听返回按钮
	 */
	class BackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			finish();
		}
	}

	/**
	 * 拖动进度后请求设备跳转的线程
	 */
	class SeekVideoThread extends Thread {
		private int progress = 0;

		

		/**
		 * The constructor runs on the main thread, so it can start the animation there.
		 */
		public SeekVideoThread(int pro) {
			startWaitAnimation();
			progress = pro;
		}

		@Override
		public void run() {
			// Up to five request rounds 300 ms apart, each sending "path:seconds". Reply "8" sets
			// mRemainTime and posts message 3 after one second, and "9" posts message 4. Message 4
			// is also posted when the fourth round fails.
			int count = 0;
			while (count < 5) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_SEEK, mPath + ":"
						+ progress, 0);
				SleepThread(300);
				String strdev = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_PLAYBACK_SEEK);
				if (strdev != null && strdev.equals("8")) {
					mRemainTime = (mVideoDurationTime / 1000) - progress;
					mHandler.sendEmptyMessageDelayed(3, 1000);
					break;
				} else if ("9".equals(strdev)) {
					mHandler.sendEmptyMessage(4);
					break;
				}
				count = count + 1;
				if (count == 4) {
					mHandler.sendEmptyMessage(4);
				}
			}
		}
	}

	/**
	 * 点击画面切换全屏与菜单显示
	 */
	class LiveOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			
			// Each tap toggles between full screen with no menu and the normal view with the menu
			// shown.
			if (mBottomMennu.getVisibility() == View.VISIBLE) {
				mBottomMennu.setVisibility(View.GONE);
				ScreenUtil.isStateShow(LiveBackPlayActivity.this, true);// 设置全屏
			} else {
				mBottomMennu.setVisibility(View.VISIBLE);
				ScreenUtil.isStateShow(LiveBackPlayActivity.this, false);// 设置非全屏
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The socket is closed before finish so the socket thread's blocking read ends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			try {
				if (mSocket != null) {

					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Volatile because the playback threads also read it outside the lock, and onStopTrackingTouch
	 * reads it without the lock.
	 */
	private volatile boolean mPause;

	@Override
	public void AudioData(byte[] buf) {
		// Null buffers are dropped; the concurrent queue takes buffers from whatever thread
		// SamMedia calls back on.
		if (buf != null) {
			mAudioQueue.add(buf);
		}
	}

	/**
	 * 播放音频数据
	 */
	class AudioMediaThread extends Thread {
		private boolean isRuning;

		public void startAudioMediaThread() {
			isRuning = true;
		}

		public void stopAudioMediaThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			boolean start_decod = true;
			if (mAudioTrack != null) {
				// The track is started once per thread; after that, the loop only writes PCM to
				// it.
				mAudioTrack.play();
			}
			while (isRuning) {
				// The flag is checked under the lock that the resume notifies on, so a resume
				// between the check and the wait is not lost.
				synchronized (object) {
					if (mPause) {
						mAudioWait = true;
						try {
							object.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// While the gate is open, one queued buffer is written every pass after an 8 ms
				// sleep; while it is closed, the loop sleeps 33 ms.
				if (mStartDecodeThread) {
					if (start_decod) {
						byte[] buf = mAudioQueue.poll();
						if (buf != null && mAudioTrack != null) {
							SleepThread(8);
							mAudioTrack.write(buf, 0, buf.length);
						}
					}
				} else {
					SleepThread(33);
				}
			}
		}
	}

	/**
	 * 解码 H264 码流
	 */
	class VideoMediaThread extends Thread {
		private boolean isRuning;

		public void startVideoMediaThread() {
			isRuning = true;
		}

		public void stopVideoMediaThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			boolean start_decod = true;
			// Holds the previous whole-second position so a progress message is sent only when the
			// second changes.
			byte[] p_pts_buf = new byte[8];
			long p_pts = 0;
			long tempPts = 0;
			while (isRuning) {
				// The flag is checked under the lock that the resume notifies on, so a resume
				// between the check and the wait is not lost.
				synchronized (object) {
					if (mPause) {
						mVideoWait = true;
						try {
							object.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (mStartDecodeThread && mSamMedia != null) {
					// The 16-byte prefix comes from SocketThread; pts is treated as milliseconds,
					// so p_pts / 1000 is in seconds.
					if (mRemainTime < 6) {
						start_decod = true;
					}
					if (start_decod) {
						byte[] p_count_buf = mRecordQueue.poll();

						if (p_count_buf != null && mSamMedia != null) {
							// 帧前16字节依次为 pts(8)、类型(4)、帧号(4)，其后为视频数据
							System.arraycopy(p_count_buf, 0, p_pts_buf, 0,
									p_pts_buf.length);
							p_pts = bytes2Long(p_pts_buf);
							byte[] p_v_buff = new byte[p_count_buf.length - 16];
							System.arraycopy(p_count_buf, 16, p_v_buff, 0,
									p_v_buff.length);
							mSamMedia.OnEncodeVideo(p_v_buff, p_v_buff.length);
							mHandler.sendEmptyMessage(1);
							if (tempPts == 0) {
								tempPts = p_pts;
							}
							// A backward jump, such as after a seek, only resets the reference. A
							// forward step from 64900 to 65020 ms posts arg1 = 65.
							if ((tempPts / 1000) > (p_pts / 1000)) {
								tempPts = p_pts;
							}
							if ((tempPts / 1000) < (p_pts / 1000)) {
								Message msg = Message.obtain();
								msg.what = 2;
								msg.arg1 = (int) (p_pts / 1000);
								mHandler.sendMessage(msg);
								tempPts = p_pts;
							}
							// When the frame's second equals the duration's second (180), the gate
							// closes and decoding stops; continue skips the pacing sleep.
							if ((p_pts / 1000) == mVideoDurationTime / 1000) {
								mStartDecodeThread = false;

								continue;
							}

							// The 32 ms sleep paces decoding to about 31 frames per second.
							SleepThread(32);
						} 

					} else {
						if ((p_pts / 1000) == mVideoDurationTime / 1000) {
							mStartDecodeThread = false;

							continue;
						}

					}
					
					
					// Set on every pass while the gate is open, which enables seeking.
					mIsPlay = true;
				} else {

					SleepThread(33);
				}

			}
		}
	}

	/**
	 * 获取 TCP 码流
	 */
	class SocketThread extends Thread {
		private boolean isRuning;

		SocketThread() {
			startWaitAnimation();
		}

		public void startSocketThread() {
			isRuning = true;
		}

		public void stopSocketThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			try {
				// Connects only once; a later thread reuses nothing and skips straight to the
				// catch-free exit.
				if (!mOpendSocket && mSocket == null) {
					mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), dstPort);
					OutputStream outputStream = mSocket.getOutputStream();
					// Writes a fixed eight-byte opening sequence before reading any frames.
					outputStream.write(0x53);
					outputStream.write(0x5A);
					outputStream.write(0x42);
					outputStream.write(0x5A);
					outputStream.write(0x00);
					outputStream.write(0x00);
					outputStream.write(0x00);
					outputStream.write(0x00);
					outputStream.flush();

					DataInputStream inputStream = new DataInputStream(
							mSocket.getInputStream());
					// Each frame is a 32-byte header followed by frameLen payload bytes. The
					// header gives the little-endian length at offset 4, the frame number at 12,
					// the pts at 16–23 and the type byte at 25.
					byte[] head = new byte[32];
					int numread = 0;
					int htemp = 0;
					int vtemp = 0;
					byte[] pts_buf = new byte[8];
					long framePts = 0;
					while (true) {
						// A read may return fewer bytes than asked for, so htemp tracks how much
						// of the header has arrived across reads.
						numread = inputStream.read(head, htemp, 32 - htemp);
						if (numread == -1) {
							// End of stream while a header is being read posts message 3 before
							// the thread returns.
							mHandler.sendEmptyMessage(3);
							Logger.e(TAG, " head input stream is return -1");
							return;
						}
						htemp += numread;
						if (htemp == 32) {
							htemp = 0;
						} else if (isRuning) {
							continue;
						}
						int frameLen = ByteToInt(head, 4);
						int frameNo = ByteToInt(head, 12);
						int frameType = head[25] & 0xFF;
						System.arraycopy(head, 16, pts_buf, 0, pts_buf.length);
						framePts = bytes2Long(pts_buf);
						byte[] vbuff = allocFrameBuffer(frameLen);
						// Payload bytes accumulate in vtemp until frameLen is reached, and vtemp
						// is reset after each complete frame.
						while (true) {
							numread = inputStream.read(vbuff, vtemp,
									frameLen - vtemp);
							if (numread == -1) {
								return;
							}
							vtemp += numread;
							if (vtemp == frameLen) {
								// Repacks the frame as pts (8), type (4) and number (4),
								// little-endian, followed by the payload. For example, type 5 and
								// number 2 give 05 00 00 00 02 00 00 00 after the pts, which is
								// the layout VideoMediaThread unpacks.
								byte[] framepts_buf = getBytesLong(framePts);
								byte[] frametype_buf = getBytesInt(frameType);
								byte[] frameno_buf = getBytesInt(frameNo);
								byte[] frameinfo_buf = byteMerger(
										byteMerger(framepts_buf, frametype_buf),
										frameno_buf);
								byte[] count_buf = byteMerger(frameinfo_buf, vbuff);
								// 跳过没数据的帧和帧头
								if (frameLen != 1 && frameType != 0) {
									// Type 7 frames go to SamMedia as raw payload; all other kept
									// frames are queued for video with the prefix.
									if (frameType != 7) {
										mRecordQueue.add(count_buf);
									} else {
										mSamMedia.OnEncodeAudio(vbuff);
									}
									// Until the gate opens, the duration is recomputed from the
									// file name on every frame. Short files open the gate at once;
									// otherwise decoding starts only after 60 video frames are
									// queued.
									if (!mStartDecodeThread) {
										// 视频总时长不足6秒时直接开始解码
										if ((getVideoTotalTime(mPath) / 1000) < 6) {
											if (mVideoDurationTime < 6) {
												mRemainTime = 0;
											}
											mStartDecodeThread = true;
										} else {
											int size = mRecordQueue.size();
											if (size >= 60) {
												mStartDecodeThread = true;
											}
										}
									}
								}
								vtemp = 0;
							} else if (isRuning) {
								continue;
							}
							// After a full frame, the thread exits if stopped; otherwise break
							// returns to reading the next header.
							if (!isRuning) {
								return;
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any exception whose text lacks "Socket closed", including one from
				// allocFrameBuffer or getVideoTotalTime, posts message 99 to tear playback down.
				Log.e(TAG, "LiMing###:" + e.toString());
				if (e.toString().indexOf("Socket closed") == -1) {
					mHandler.sendEmptyMessage(99);
				}
			}
		}

	}

	/**
	 * 获取回放文件的视频信息（状态、分辨率）
	 */
	class VideoInfoThread extends Thread {

		VideoInfoThread() {
			startWaitAnimation();
		}

		@Override
		public void run() {
			int count = 0;
			boolean runing = true;
			// Sends one request, then polls the reply up to twice, 1.5 s apart. A reply such as
			// "0,1280,720" becomes state "0" at 1280x720. A null reply counts as a try at once,
			// while a reply without three fields counts after an extra 500 ms.
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_GET_VIDEO_STREAM, mPath, 0);
			while (runing && count < 2) {
				SleepThread(1500);
				String strdev = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_GET_VIDEO_STREAM);
				if (strdev == null) {
					count++;
					continue;
				} else if (strdev.indexOf(",") != -1) {
					String[] str = strdev.split(",");
					if (str.length == 3) {
						VideoInfo info = new VideoInfo();
						info.VideoState = str[0];
						info.VideoWidth = str[1];
						info.VideoHeight = str[2];
						Message message = Message.obtain();
						message.what = 0;
						message.obj = info;
						mHandler.sendMessage(message);
						return;
					}
				}
				SleepThread(500);
				count++;
			}
			// Both tries gave no usable file info.
			if (count >= 2) {
				mHandler.sendEmptyMessage(4);
			}
		}
	}

}
