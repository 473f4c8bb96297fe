/*
 * Shows a list of options for one camera setting and sends the tapped option to the device; the
 * setting code ("item"), the option labels and the title come from the launching Intent. Each tap
 * starts a worker thread, which shows the shared progress dialog and compares the chosen value
 * with the one saved in DVConfig. If they match, no request is made; otherwise the thread sends an
 * IOCTL through the application's AVAPIs, waits, and reads the reply. Results come back as Handler
 * messages: codes 0 to 4 save the new value into DVConfig and refresh the list, 99 reports
 * failure, and 100 only closes the dialog.
 */
package cn.allezo.camera.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.adapter.CommonAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;
import cn.allezo.cameradv.R;

/**
 * 
 * Title: SetCommonActivity
 * 
 *
 */
public class SetCommonActivity extends BaseActivity {

	private static final String TAG = SetCommonActivity.class.getSimpleName();
	// 标题，列表，全局变量类
	private TextView mTitleView;
	private ListView mListView;
	private BaseApplication mApplication;

	// 返回按钮
	private ImageView mBack;
	// 标题
	private String mTitle;
	// 列表Item
	private int mItem;
	/**
	 * Option labels for the list; stays null when the Intent carries no such array, in which case
	 * no adapter is attached.
	 */
	private String[] mData;
	// Adapter
	private CommonAdapter mAdapter;
	// IOCTLS API
	private AVAPIs mAvapIs;
	// 配置变量类
	private DVConfig mConfig;
	// 加载对话框
	private SnapProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_common);

		// 获取当前应用程序的实例
		mApplication = BaseApplication.getInstance();
		// 获取IOCTRL API实例
		mAvapIs = mApplication.getAvapIs();
		// 配置信息类
		mConfig = new DVConfig(SetCommonActivity.this);

		// initData must run first so mItem, mData and mTitle are filled before the adapter and
		// title use them, and initView must run before the title is set because it looks up
		// mTitleView.
		initData();
		initView();

		if (mData != null) {
			// The adapter also receives mItem, and notifyDataSetChanged is called on it after each
			// change that is saved into DVConfig.
			mAdapter = new CommonAdapter(SetCommonActivity.this, mData, mItem);
			mListView.setAdapter(mAdapter);
		}

		// 标题提示
		mTitleView.setText(mTitle);
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_set_conmon);
		mListView.setOnItemClickListener(new ListItemOnClick());

		mTitleView = (TextView) findViewById(R.id.titile);
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
	}

	/**
	 * 获取传递过来的数据
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mTitle = intent.getStringExtra("title");
			// Defaults to 0 when missing; 0 matches no case in ListItemOnClick, so taps then do
			// nothing.
			mItem = intent.getIntExtra("item", 0);
			mData = getIntent().getExtras().getStringArray("data");
		}
	}

	/**
	 * 启动对话框
	 */
	private void startProgressDialog() {

		// The dialog is built lazily and reused while open; stopProgressDialog nulls it, so the
		// next request builds a fresh one.
		if (mProgressDialog == null) {
			mProgressDialog = SnapProgressDialog
					.createDialog(SetCommonActivity.this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	/**
	 * 停止对话框
	 */
	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 处理消息的handler
	 */
	private Handler mHandler = new Handler() {

		// Runs on the main thread, where the Handler was created with the activity, so the worker
		// threads route all toast, adapter and dialog work through here.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			// 设置分辨率成功
			case 0:
				// arg1 carries the list position the worker sent, which is saved as the
				// resolution.
				int Resolution = msg.arg1;

				mConfig.setVideoResolution(Resolution);

				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			// 设置录像时间成功
			case 1:
				int VideoTime = msg.arg1;

				mConfig.setVideoTime(VideoTime);

				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			// 设置G_SENSOR等级成功
			case 2:
				int gsensor = msg.arg1;

				mConfig.setG_sensorState(gsensor);

				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			// 设置频率成功
			case 3:
				int frequency = msg.arg1;
				mConfig.setDevFrequency(frequency);

				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			// 设置时区成功
			case 4:
				int time_zone = msg.arg1;
				mConfig.setTimeZone(time_zone);

				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			// 设置失败
			case 99:
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_failure), Toast.LENGTH_SHORT)
						.show();
				stopProgressDialog();
				break;

			// Sent when the chosen value already equals the saved one: nothing was sent to the
			// device, so only the dialog is closed.
			case 100:
				stopProgressDialog();
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens CameraSetActivity and finishes this screen, returning false without
		// calling super so the default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(SetCommonActivity.this,
					CameraSetActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置界面顶部返回按钮监听事件
	 */

	class BackOnClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(SetCommonActivity.this,
					CameraSetActivity.class));
			finish();
		}

	};

	/**
	 * Item监听事件
	 */

	class ListItemOnClick implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// mItem selects which setting this list edits, and the tapped position is handed to
			// the matching thread; items other than 1, 2, 7, 9 and 10 ignore taps.
			switch (mItem) {
			// 分辨率选项
			case 1:
				// Resolution entries with an empty label are not sent; tapping one shows no dialog
				// and does nothing.
				if (!mData[position].equals("")) {
					new SetResolutionThread(position).start();
				}
				break;

			// 录像时间功能
			case 2:
				new SetVideoTimeThread(position).start();
				break;

			// 频率选项
			case 7:
				new SetFrequencyThread(position).start();
				break;

			// 设置GSensor
			case 9:
				new SetGsensorThread(position).start();
				break;

			// 时区功能
			case 10:
				new SetTimeZoneThread(position).start();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 设置分辨率
	 * 
	 * 
	 */
	class SetResolutionThread extends Thread {
		private int enable;

		/**
		 * Constructed on the main thread in onItemClick, so the dialog appears there before run
		 * starts on the worker thread.
		 */
		public SetResolutionThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		public void run() {

			// The list position itself is the resolution value that is compared, sent and saved.
			if (enable == mConfig.getVideoResolution()) {
				mHandler.sendEmptyMessage(100);
			} else {
				// Send, pause 200 ms for the device, then read the reply for the same command;
				// only a reply of 1 counts as success, and a null or any other reply sends 99.
				mAvapIs.avSendIOCtrl(0, mAvapIs.SET_VIDEO_RESOLUTION, ""
						+ enable, 0);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String recvRet = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.SET_VIDEO_RESOLUTION);
				if (recvRet != null && recvRet.equals("1")) {
					// 设置成功
					Message msg = Message.obtain();
					msg.what = 0;
					msg.arg1 = enable;
					mHandler.sendMessage(msg);
				} else {
					// 设置失败
					mHandler.sendEmptyMessage(99);
				}
			}
		};
	}

	/**
	 * 设置录像时间
	 * 
	 */
	class SetVideoTimeThread extends Thread {
		private int enable;

		public SetVideoTimeThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			if (enable == mConfig.getVideoTime()) {
				mHandler.sendEmptyMessage(100);

			} else {
				// Unlike resolution, the value sent depends on the DV model and differs from the
				// list position, yet the position is what gets saved on success.
				String mTimeVideo = "";
				// Models 1, 2 and 5 offer four choices: position 0 sends 7, and positions 1 to 3
				// send 1, 3 and 5.
				if (mConfig.getDVMODEL() == 1 || mConfig.getDVMODEL() == 2
						|| mConfig.getDVMODEL() == 5) {
					switch (enable) {
					case 0:
						mTimeVideo = "7";
						break;

					case 1:
						mTimeVideo = "1";
						break;

					case 2:
						mTimeVideo = "3";
						break;

					case 3:
						mTimeVideo = "5";
						break;
					}

				}
				else if (mConfig.getDVMODEL() == 3 || mConfig.getDVMODEL() == 4) {
					switch (enable) {
					case 0:
						mTimeVideo = "1";
						break;

					case 1:
						mTimeVideo = "3";
						break;

					case 2:
						mTimeVideo = "5";
						break;
					}
				}

				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_VIDEO_TIME,
						mTimeVideo, 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String recvRet = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_SET_DEV_VIDEO_TIME);
				if (recvRet != null && recvRet.equals("1")) {
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = enable;
					mHandler.sendMessage(msg);
				} else {
					// 设置失败
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	/**
	 * 设置G_sensor灵敏度
	 * 
	 * 
	 */
	class SetGsensorThread extends Thread {
		private int enable;

		public SetGsensorThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {

			// The G-sensor level is the raw list position, sent and saved unchanged.
			if (enable == mConfig.getG_sensorState()) {
				mHandler.sendEmptyMessage(100);
			} else {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_G_SENSOR, ""
						+ enable, 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String recvRet = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_SET_DEV_G_SENSOR);
				if (recvRet != null && recvRet.equals("1")) {
					Message msg = Message.obtain();
					msg.what = 2;
					msg.arg1 = enable;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(99);
				}
			}
		}

	}

	/**
	 * 设置频率
	 *
	 */
	class SetFrequencyThread extends Thread {
		private int enable;

		public SetFrequencyThread(int enbale) {
			startProgressDialog();
			this.enable = enbale;
		}

		@Override
		public void run() {
			// Here enable is rewritten from list position to device frequency value before the
			// comparison, so, unlike the other threads, DVConfig stores the device value.
			String value = "";
			// 将列表位置换算成设备的频率值
			if (mConfig.getDVMODEL() == 1 || mConfig.getDVMODEL() == 2) {
				switch (enable) {
				case 0:
					value = "0";
					break;

				case 1:
					value = "5";
					break;

				case 2:
					value = "6";
					break;
				}
				if (enable == 0) {
					enable = 0;
				} else if (enable == 1) {
					enable = 5;
				} else if (enable == 2) {
					enable = 6;
				}

			} else if (mConfig.getDVMODEL() == 5) {
				switch (enable) {
				case 0:
					value = "0";
					break;

				case 1:
					value = "5";
					break;

				case 2:
					value = "6";
					break;
				}
				if (enable == 0) {
					enable = 0;
				} else if (enable == 1) {
					enable = 5;
				} else if (enable == 2) {
					enable = 6;
				}
			}
			else if (mConfig.getDVMODEL() == 3 || mConfig.getDVMODEL() == 4) {
				switch (enable) {
				case 0:
					value = "5";
					break;

				case 1:
					value = "6";
					break;
				}

				if (enable == 0) {
					enable = 5;
				} else if (enable == 1) {
					enable = 6;
				}
			}

			// The comparison uses the mapped value, so on model 3 with a saved frequency of 5,
			// tapping position 0 sends nothing and only closes the dialog.
			if (enable == mConfig.getDevFrequency()) {
				mHandler.sendEmptyMessage(100);
			} else {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_POWER_FREQUENCY, value, 0);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String recvRet = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_POWER_FREQUENCY);
				if (recvRet != null && recvRet.equals("1")) {
					// 设置频率模式成功
					Message msg = Message.obtain();
					msg.what = 3;
					msg.arg1 = enable;
					mHandler.sendMessage(msg);
				} else {
					// 设置失败
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	/**
	 * 设置时区
	 * 
	 * 
	 */
	class SetTimeZoneThread extends Thread {
		private int enable;

		public SetTimeZoneThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {

			// The time zone uses the list position directly as both the sent and the saved value.
			if (enable == mConfig.getTimeZone()) {
				mHandler.sendEmptyMessage(100);
			} else {
				mAvapIs.avSendIOCtrl(0, mAvapIs.SET_TIME_ZONE, ""
						+ enable, 0);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String recvRet = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.SET_TIME_ZONE);
				if (recvRet != null && recvRet.equals("1")) {
					// 设置成功
					Message msg = Message.obtain();
					msg.what = 4;
					msg.arg1 = enable;
					mHandler.sendMessage(msg);
				} else {
					// 设置失败
					mHandler.sendEmptyMessage(99);
				}
			}
		};
	}

}
