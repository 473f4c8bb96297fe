/*
 * Runs the screen that links the phone to a camera, in three stages that hand off through
 * mHandler. A polling thread registers the device and waits for it to report connected. A second
 * thread then sends the phone's clock until the camera acknowledges it. An AsyncTask on a cached
 * pool then fetches the camera's status string, stores it in DVConfig and opens the live view. Any
 * stage that gives up posts 99 or calls finish(), and onDestroy stops whichever workers are still
 * running.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.cameradv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkCameraActivity extends Activity {

	private static final String TAG = "LinkCameraActivity";

	private ImageView iv_link_camera_wait, iv_cancel;
	private TextView tv_link_state;
	private DVConfig mConfig;
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	private DeviceStateThread mDeviceStateThread;
	private SynchronousSystemTime mSystemTime;
	private LinkCameraTask mCameraTask;
	/**
	 * A cached pool gives the LinkCameraTask its own thread, rather than queueing it behind other
	 * AsyncTasks on the default serial executor.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors
			.newCachedThreadPool();

	private String SystemTime = "";

	/**
	 * Message codes: 0 starts the state poll, 1 syncs time, 2 fetches parameters, 99 closes the
	 * screen. The handler is built on the main thread, so these stages run there. Once the screen
	 * is finishing, a stage that a worker still posts is dropped.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:
				startSynchronousSystemTimeThread();
				break;
			case 2:
				mCameraTask = new LinkCameraTask();
				mCameraTask.executeOnExecutor(FULL_TASK_EXECUTOR);
				break;
			case 0:
				startDeviceStateThread();
				break;
			case 99:
				finish();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_camera);

		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		mConfig = new DVConfig(this);

		iv_link_camera_wait = (ImageView) findViewById(R.id.iv_wait_progress);
		tv_link_state = (TextView) findViewById(R.id.tv_link_state);

		// 开启设备连接状态线程
		startDeviceStateThread();
	}

	@SuppressLint("SimpleDateFormat")
	private String getSystemTime() {
		// Formats local time as 14 digits, year first and seconds last, which is the value sent
		// with DATE_TIME_SET.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(new Date());
	}

	/**
	 * 开启同步系统时间线程
	 */
	private void startSynchronousSystemTimeThread() {
		// The null check makes a repeated message 1 a no-op while the sync thread exists. The
		// constructor touches tv_link_state, so this must run on the main thread.
		if (mSystemTime == null) {
			mSystemTime = new SynchronousSystemTime();
			mSystemTime.startSynchronousSystemTimeThread();
			mSystemTime.start();
		}
	}

	/**
	 * 关闭同步系统时间线程
	 */
	private void stopSynchronousSystemTimeThread() {
		if (mSystemTime != null) {
			// Clearing the flag only ends the loop at its next check; a send, receive or sleep
			// already under way completes first.
			mSystemTime.stopSynchronousSystemTimeThread();
			mSystemTime = null;
		}
	}

	/**
	 * 对线程进行休眠时间
	 */
	private void sleepThread(long time) {
		// An interrupt, such as from cancel(true), is logged and swallowed, so callers continue as
		// if the sleep had ended normally.
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置Camera 参数
	 */
	private void SetCamParameters(String cam_resolution,
			String cam_video_states, String cam_video_time,
			String cam_video_osd, String cam_record_states,
			String cam_g_sensor, String cam_volume, String cam_sdcard_space,
			String cam_dev_time, String cam_version, String cam_ip,
			String cam_frequency, String cam_sdcard_distribution,
			String dvModel, String adas, String time_zone) {

		// 解析Camera数据
		mConfig.setVideoResolution(Integer.parseInt(cam_resolution));// 分辨率设置

		if (cam_video_states.equals("0")) {
		} else {

		}

		// 录制时长设置,不同型号有所不同
		if (Integer.parseInt(dvModel) == 1 || Integer.parseInt(dvModel) == 2
				|| Integer.parseInt(dvModel) == 5) {
			if (cam_video_time.equals("7")) {
				mConfig.setVideoTime(0);
			} else if (cam_video_time.equals("1")) {
				mConfig.setVideoTime(1);
			} else if (cam_video_time.equals("3")) {
				mConfig.setVideoTime(2);
			} else if (cam_video_time.equals("5")) {
				mConfig.setVideoTime(3);
			}

		} else if (Integer.parseInt(dvModel) == 3
				|| Integer.parseInt(dvModel) == 4) {
			if (cam_video_time.equals("1")) {
				mConfig.setVideoTime(0);
			} else if (cam_video_time.equals("3")) {
				mConfig.setVideoTime(1);
			} else if (cam_video_time.equals("5")) {
				mConfig.setVideoTime(2);
			}
		}

		// OSD设置
		if (cam_video_osd.equals("0")) {
			mConfig.setOSDState(0);
		} else {
			mConfig.setOSDState(1);
		}
		/** 循环录制视频 1：打开 0：关闭 */
		if (cam_record_states.equals("0")) {
			mConfig.setRecordState(0);
		} else {
			mConfig.setRecordState(1);
		}
		// G-Sensor
		if (cam_g_sensor.equals("0")) {
			mConfig.setG_sensorState(0);
		} else if (cam_g_sensor.equals("1")) {
			mConfig.setG_sensorState(1);
		} else if (cam_g_sensor.equals("2")) {
			mConfig.setG_sensorState(2);
		} else if (cam_g_sensor.equals("3")) {
			mConfig.setG_sensorState(3);
		}

		Log.e("link", "model://" + dvModel);

		mConfig.setDVMODEL(Integer.parseInt(dvModel));
		/** 音量 */
		mConfig.setVolume(Integer.parseInt(cam_volume));
		/** SD卡状态 */
		mConfig.setSDCardState(Integer.parseInt(cam_sdcard_space));
		/** SD卡空间分布 */
		mConfig.setSDCardDistribution(cam_sdcard_distribution);
		/** 设备时间 */
		mConfig.setSetTime(cam_dev_time);
		/** 版本号 */
		mConfig.setVersion(cam_version);
		/** 设备IP */
		mConfig.setDevIp(cam_ip);
		/** 频率 */
		mConfig.setDevFrequency(Integer.parseInt(cam_frequency));

		mConfig.setADAS(Integer.parseInt(adas));

		mConfig.setTimeZone(Integer.parseInt(time_zone));
	}

	/**
	 * 开启设备连接状态线程
	 */
	private void startDeviceStateThread() {
		if (mDeviceStateThread == null) {
			mDeviceStateThread = new DeviceStateThread();
			mDeviceStateThread.startDeviceStateThread();
			mDeviceStateThread.start();
		}
	}

	/**
	 * 关闭设备连接状态线程
	 */
	private void stopDeviceStateThread() {
		if (mDeviceStateThread != null) {
			mDeviceStateThread.stopDeviceStateThread();
			mDeviceStateThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopDeviceStateThread();
		stopSynchronousSystemTimeThread();
		// cancel(true) interrupts doInBackground, which then stops at its next isCancelled check;
		// onPostExecute is not run after a cancel.
		if (mCameraTask != null) {
			mCameraTask.cancel(true);
		}
	}

	/**
	 * 设备状态线程
	 */
	class DeviceStateThread extends Thread {

		boolean isRuning;

		DeviceStateThread() {
			// This runs on the constructing thread, so the thread object must be created on the
			// main thread because it starts the wait animation and sets the status text.
			AnimationDrawable animationDrawable = (AnimationDrawable) iv_link_camera_wait
					.getBackground();
			animationDrawable.start();
			tv_link_state
					.setText(getString(R.string.are_connected_devices));
			isRuning = false;
		}

		public void startDeviceStateThread() {
			isRuning = true;
		}

		public void stopDeviceStateThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			int linkSte;
			int count = 0;
			// Each pass re-adds the device, reads its state and sleeps 1000 ms. State 1 hands off
			// to the time sync through message 1.
			while (isRuning) {
				try {
					mAvapIs.Add_Device(BaseApplication.DEVICE_ID);
				} catch (Exception e) {
					e.printStackTrace();
					// A toast needs the main thread; this poll ends here.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									LinkCameraActivity.this,
									getString(R.string.wifi_not_consistent),
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					break;
				}
				linkSte = mAvapIs.GetDeviceState(BaseApplication.DEVICE_ID);
				sleepThread(1000);
				Log.e(TAG, "linkSte:" + linkSte);

				if (linkSte == 1) {
					mHandler.sendEmptyMessage(1);
					break;
				} else {

					// The post-increment compares the old value, so message 99 is posted on the
					// 16th failed poll, about 16 seconds in.
					if (count++ == 15) {
						mHandler.sendEmptyMessage(99);
						break;
					}
				}
			}
		}
	}

	private class LinkCameraTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			tv_link_state
					.setText(getString(R.string.get_device_info));
		}

		@Override
		protected String doInBackground(Void... params) {
			String recvRet = "";
			int count = 0;
			boolean connection = true;
			// 判断AVAPIS不为空
			if (mAvapIs != null) {
				// At most four status requests are sent. After each one it waits 100 ms and reads
				// the reply. A reply containing both ":" and "-" is accepted. After the fourth
				// miss, the last reply (possibly null) is returned.
				while (connection) {

					// Cancellation is checked only here, before each send, so a cancelled task
					// still finishes its current 100 ms wait and read.
					if (count < 5 && !isCancelled()) { // 去取 得到device参数
						// 限制获取参数的次数
						mAvapIs.avSendIOCtrl(0, mAvapIs.DEVICE_STATUS_GET, " ",
								0);
					} else {
						return recvRet;
					}
					// 取得接接收数据
					sleepThread(100);
					recvRet = mAvapIs.avRecvIOCtrl(0,
							mAvapIs.DEVICE_STATUS_GET);

					Log.e(TAG, "device info :" + recvRet);
					if (recvRet != null && recvRet.contains(":")
							&& recvRet.contains("-")) {
						connection = false;
						return recvRet;
					} else {
						count++;
						if (count == 4) {
							return recvRet;
						}

					}
				}
				return recvRet;
			}
			// With no AVAPIs instance the empty string is returned, which onPostExecute treats as
			// a failure.
			return recvRet;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				if (result != null && result.contains(":")
						&& result.contains("-") && result != null) {
					Toast.makeText(
							LinkCameraActivity.this,
							getString(R.string.connection_is_successful),
							Toast.LENGTH_SHORT).show();
					Log.e(TAG, "设备已经连接" + result);

					// The reply is expected to hold at least 17 comma-separated fields in this
					// fixed order. Fewer fields throw ArrayIndexOutOfBoundsException.
					String[] parameters = result.split(",");

					String cam_resolution = parameters[0];// 分辨率
					String cam_video_states = parameters[1];// 录制视频状态
					String cam_video_time = parameters[2];// 录制时长
					String cam_video_osd = parameters[3];// OSD
					String cam_record_states = parameters[4];// 循环录制视频
					String cam_g_sensor = parameters[5];// G-Sensor
					String cam_volume = parameters[6];// 音量
					String cam_sdcard_space = parameters[7];// SD卡存在状态
					String cam_dev_time = parameters[8];// 时间
					String cam_version = parameters[9];// 版本号

					String cam_ip = parameters[10];

					String dns = parameters[11];

					String cam_frequency = parameters[12];// 本地频率
					Log.e(TAG, "Fres:" + cam_frequency);

					String cam_sdcard_distribution = parameters[13];// SD空间卡分布

					String dvModel = parameters[14];// 设备型号

					String adas = parameters[15];

					String time_zone = parameters[16];
					// 设置Cam参数
					SetCamParameters(cam_resolution, cam_video_states,
							cam_video_time, cam_video_osd, cam_record_states,
							cam_g_sensor, cam_volume, cam_sdcard_space,
							cam_dev_time, cam_version, cam_ip, cam_frequency,
							cam_sdcard_distribution, dvModel, adas, time_zone);

					// Any SD-card state other than "0" is treated as a card being present for the
					// rest of the app.
					if (!cam_sdcard_space.equals("0")) {
						BaseApplication.CAMERA_CDCARD_STATE = true;
					} else {
						BaseApplication.CAMERA_CDCARD_STATE = false;
					}
					// The live view starts only after every field has been written to DVConfig, so
					// it reads the camera's current settings.
					startActivity(new Intent(LinkCameraActivity.this,
							LiveCameraActivity.class));
					finish();
				} else {
					Toast.makeText(LinkCameraActivity.this,
							getString(R.string.connection_is_failure),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	/**
	 * 同步系统时间, 发送消息，当设置系统时间完成后，就开始启动连接设备程序
	 * 
	 */
	private class SynchronousSystemTime extends Thread {

		private boolean isRuning;

		private SynchronousSystemTime() {
			tv_link_state
					.setText(getString(R.string.synchronization_system_time));
		}

		public void startSynchronousSystemTimeThread() {
			isRuning = true;
		}

		public void stopSynchronousSystemTimeThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			super.run();
			int count = 0;
			String recvRet = null;
			// Up to four attempts are made. Each sends the phone time, waits 200 ms and reads the
			// reply. Only "1" is an acknowledgement and posts message 2. A null or any other reply
			// waits 200 ms more and retries. After four failures it posts 99, which closes the
			// screen.
			while (isRuning && count < 5) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, getSystemTime(),
						0);
				sleepThread(200);
				recvRet = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
				if (recvRet == null) {
					count++;
					if (count == 4) {
						break;
					} else {
						sleepThread(200);
						continue;
					}
				}
				// Because the loop only exits through count reaching 4 or this success branch,
				// message 99 at the end cannot follow a success.
				if (recvRet.equals("1")) {
					mHandler.sendEmptyMessage(2);
					break;
				} else {
					count++;
					if (count == 4) {
						break;
					} else {
						sleepThread(200);
						continue;
					}
				}
			}
			if (count == 4) {
				mHandler.sendEmptyMessage(99);
			}
		}

	}

}
