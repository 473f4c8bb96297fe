/*
 * Shows the dash camera's settings list and turns each tap or switch change into a command for the
 * device. onCreate fills CameraSetAdapter with two section headers and their rows, adding two
 * extra rows for model 1 or 3. SetListOnItemClick then opens SetCommonActivity with an option
 * list, opens Wi-Fi management, or starts a worker thread, sometimes after a confirmation dialog;
 * OnCommand starts worker threads for switch rows. Each worker thread shows the shared progress
 * dialog, exchanges a request and reply with AVAPIs on channel 0 off the UI thread, and posts a
 * result code to mHandler. mHandler updates DVConfig, refreshes the list, hides the dialog and
 * shows a toast.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.adapter.CameraSetAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;
import cn.allezo.camera.utils.Logger;
import cn.allezo.cameradv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CameraSetActivity extends BaseActivity implements CameraSetAdapter.CommandListener {
	private static final String TAG = CameraSetActivity.class.getSimpleName();
	private ListView mListView;
	private ImageView mBack;
	private TextView mTitle;
	private CameraSetAdapter mAdapter;
	private String[] mSectionTitles = { "录像和录音", "设备的设置" };
	private SnapProgressDialog mProgressDialog;
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	private HashMap<Integer, Boolean> mHashMap = null;
	/**
	 * Read for the device model and the version string, and written by mHandler only after the
	 * device confirms a change.
	 */
	private DVConfig mConfig;
	
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_set);
		initView();
		mApplication = BaseApplication.getInstance();
		mAvapIs =mApplication.getAvapIs();
		mAdapter = new CameraSetAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new SetListOnItemClick());
		mAdapter.setCommandListener(this);
		int size = mSectionTitles.length;
		mHashMap = new  HashMap<Integer , Boolean>();
		mConfig = new DVConfig(CameraSetActivity.this);
		// If each separator and each item fills one row, the positions are: 0 header, 1 to 4 first
		// section rows, 5 header, 6 to 12 second section rows, and 13 to 14 only for model 1 or 3.
		// SetListOnItemClick and OnCommand switch on these positions, so adding or reordering rows
		// here shifts every case there.
		for (int i = 0; i < size; i++) {
			mAdapter.addSeparatorItem(mSectionTitles[i]);
			if(i == 0){
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
			} else if (i==1){
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				// Only models 1 and 3 get rows 13 and 14, which are where ADAS (through OnCommand)
				// and the time zone list are handled.
				if(mConfig.getDVMODEL() == 1 ||mConfig.getDVMODEL() == 3 ){
					mAdapter.addItem("");
					mAdapter.addItem("");
				}
			}
		}
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_camera_set);
		mTitle = (TextView) findViewById(R.id.titile);
		mTitle.setText(getString(R.string.set_title));
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
	}
	 class BackOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Goes back to LiveCameraActivity explicitly and closes this screen, the same as the
			// back key in onKeyDown.
			startActivity(new Intent(CameraSetActivity.this, LiveCameraActivity.class));
			finish();
		}
	}
	
	/**
	 * Packs the dialog title, a numeric item code and the option labels into the intent as
	 * "title", "item" and the bundle array "data" for SetCommonActivity, then finishes so the
	 * picker replaces this screen. The item code is not always the row position: the G-sensor row
	 * at 8 sends 9 and the time zone row at 14 sends 10.
	 */
	private void  FormatExtendStorage(String grouptitle,int setarg,String[] setitem){
		Intent intent =new Intent();
		intent.putExtra("title", grouptitle);
		intent.putExtra("item", setarg);
		Bundle bundle = new Bundle();
		bundle.putStringArray("data", setitem);
		intent.putExtras(bundle);
		intent.setClass(CameraSetActivity.this, SetCommonActivity.class);
		startActivity(intent);
		finish();
	}
	
	class SetListOnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			String[] mItem = null;
			String title ="";
			// position is the row index from the layout built in onCreate; positions 3, 4 and 13
			// are not handled here because those rows report a checked state through OnCommand
			// instead.
			switch (position) {
			case 1:
				title=getString(R.string.video_resolution);
				// Models 1, 2 and 5 get the longer resolution list and models 3 and 4 the shorter
				// one; any other model leaves mItem null, and that null array is still passed on.
				if (mConfig.getDVMODEL()== 1||
					mConfig.getDVMODEL()== 2||mConfig.getDVMODEL()== 5) {
					mItem = new String[] { "2560*1440/30F","2304*1296/30F", "1920*1080/60F", "1920*1080/30F","1280*720/60F",
								"2560*1440/30F(HDR)","1920*1080/30F(HDR)"};
				} else if (mConfig.getDVMODEL()== 3||mConfig.getDVMODEL()== 4) {
					mItem   = new String[]{"2304*1296/30F","1920*1080/30F","1280*720/60F","1920*1080/30F(HDR)"};
				}
				 FormatExtendStorage(title,1,mItem);
				break;
			case 2:
				title=getString(R.string.video_segmentation);
				if (mConfig.getDVMODEL()== 1 ||
					mConfig.getDVMODEL()== 2 ||mConfig.getDVMODEL()== 5) {
					mItem = new String[] { getString(R.string.close), getString(R.string.one_min),
							getString(R.string.three_min), getString(R.string.five_min) };
				} else if (mConfig.getDVMODEL()== 3||mConfig.getDVMODEL()== 4) {
					mItem = new String[] { getString(R.string.one_min),
							getString(R.string.three_min), getString(R.string.five_min) };
				}
				 FormatExtendStorage(title,2,mItem);
				break;
			case 6:
				// Wi-Fi management opens on top without finishing this activity, unlike the rows
				// that go through FormatExtendStorage.
				startActivity(new Intent(CameraSetActivity.this,WiFiManageActivity.class));
				break;
			case 7:
				title=getString(R.string.power_frequency);
				if (mConfig.getDVMODEL()== 1||
					mConfig.getDVMODEL()== 2||mConfig.getDVMODEL()== 5) {
					mItem = new String[] { getString(R.string.frequency_auto), getString(R.string.frequency_50),
							 getString(R.string.frequency_60) };
				}else if (mConfig.getDVMODEL()== 3||mConfig.getDVMODEL()== 4) {
					mItem = new String[] {getString(R.string.frequency_50),getString(R.string.frequency_60) };
				}
				 FormatExtendStorage(title,7,mItem);
				break;
			case 8:
				title=getString(R.string.gsensor);
				mItem = new String[] { getString(R.string.close), getString(R.string.high), getString(R.string.middle),
						getString(R.string.low) };
				 FormatExtendStorage(title,9,mItem);
				break;
			case 9:
				// Formatting only starts after the user confirms in the dialog; choosing cancel
				// does nothing.
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt),
						getString(R.string.formatting_sdcard), getString(R.string.ok),getString(R.string.cancel),
						new BaseApplication.MessageCallBack() {
							@Override
							public void onMessageCallBackOK() {
								FormatTFCardThread ftc = new FormatTFCardThread();
								ftc.start();
							}
							@Override
							public void onMessageCallBackNO() {}
						});
				break;
			case 10:
				// Time sync starts at once, with no confirmation dialog.
				SynchronousTimeThread stt = new SynchronousTimeThread();
				stt.start();
				break;
			case 11:
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt),
						getString(R.string.default_value), getString(R.string.ok),getString(R.string.cancel),
						new BaseApplication.MessageCallBack() {
							@Override
							public void onMessageCallBackOK() {
								RestoreDefaultThread rdt = new RestoreDefaultThread();
								rdt.start();
							}
							@Override
							public void onMessageCallBackNO() {}
						});
				break;
			case 12:
				// Shows the version string from DVConfig; both buttons just close the dialog.
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.version_Number), mConfig.getVersion(),
						getString(R.string.ok),getString(R.string.cancel), new BaseApplication.MessageCallBack() {
							@Override
							public void onMessageCallBackOK() {}
							@Override
							public void onMessageCallBackNO() {}
						});
				break;
			case 14:
				title=getString(R.string.time_zone);
				mItem = new String[] {"UTC-12:00","UTC-11:00","UTC-10:00","UTC-9:00","UTC-8:00","UTC-7:00",
						"UTC-6:00","UTC-5:00","UTC-4:00","UTC-3:00","UTC-2:00","UTC-1:00","UTC",
						"UTC+1:00","UTC+2:00","UTC+3:00","UTC+4:00","UTC+5:00","UTC+6:00","UTC+7:00",
						"UTC+8:00","UTC+9:00","UTC+10:00","UTC+11:00","UTC+12:00"};
				FormatExtendStorage(title,10,mItem);
			default:
				break;
			}
		}
	}
	
	@Override
	public void OnCommand(int position, boolean check) {
		switch (position) {
		case 3:
			OsdThread ot = new OsdThread(check);
			ot.start();
			break;
		case 4:
			RecordThread rt = new RecordThread(check);
			rt.start();
			break;
		case 13:
			ADASThread at = new ADASThread(check);
			at.start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The constructor runs on the caller's UI thread and shows the progress dialog, while run()
	 * works in the background: it sends the value, waits, then reads the reply for the same
	 * command. Only a reply of exactly "1" counts as success and posts what 0 with arg1 set to 1
	 * or 0; anything else, null included, posts 99.
	 */
	class OsdThread extends Thread {
		boolean check = false;
		public OsdThread(boolean check2) {
			startProgressDialog();
			check = check2;
		}
		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_OSD,check ? "1" : "0",0);
			String result = null;
			try {
				// The fixed 200 ms pause gives the device time to answer before the reply is read;
				// an interrupt is only logged, and the reply is read early.
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_DEV_OSD);
			if(result != null && result.equals("1")){
				Message msg = Message.obtain();
				msg.what = 0;
				msg.arg1 = check ? 1:0;
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
	}
	
	/**
	 * Same exchange as OsdThread but for NET_CVBS_CTRL; success posts what 5, which mHandler
	 * stores with setCVBSState.
	 */
	class CvbsThread extends Thread {
		boolean check = false;
		public CvbsThread(boolean check2) {
			startProgressDialog();
			check = check2;
		}
		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CVBS_CTRL,check ? "1" : "0",0);
			String result = null;
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CVBS_CTRL);
			if(result != null && result.equals("1")){
				Message msg = Message.obtain();
				msg.what = 5;
				msg.arg1 = check ? 1:0;
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
	}
	
	/**
	 * Same exchange for NET_RECODE_VOLUE, started from position 4; success posts what 1, which
	 * mHandler stores with setRecordState.
	 */
	class RecordThread extends Thread {
		boolean check = false;
		public RecordThread(boolean check2) {
			startProgressDialog();
			check = check2;
		}
		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE,check ? "1" : "0",0);
			String result = null;
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);
			if(result != null && result.equals("1")){
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = check ? 1:0;
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
	}
	
	/**
	 * Same exchange for SET_ADAS, started from position 13; success posts what 6, which also shows
	 * a success toast.
	 */
	class ADASThread extends Thread {
		boolean check = false;
		public ADASThread(boolean check2) {
			startProgressDialog();
			check = check2;
		}
		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.SET_ADAS,check ? "1" : "0",0);
			String result = null;
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = mAvapIs.avRecvIOCtrl(0, mAvapIs.SET_ADAS);
			if(result != null && result.equals("1")){
				Message msg = Message.obtain();
				msg.what = 6;
				msg.arg1 = check ? 1:0;
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
	}
	
	
	class SynchronousTimeThread extends Thread {
		public SynchronousTimeThread() {
			startProgressDialog();
		}
		@Override
		public void run() {
			String result = null;
			String data = "";
			// The phone's local time is sent as 14 digits with 24-hour hours, ordered from the
			// year down to the seconds; a reply of "1" posts what 3.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			data = sdf.format(new Date());
			Log.e(TAG, "data:" + data);
			mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, data, 0);
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
			if (result != null && result.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 3;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	class FormatTFCardThread extends Thread {
		public FormatTFCardThread() {
			startProgressDialog();
		}
		@Override
		public void run() {
			// count grows only for replies that are neither "70" nor "83", null included.
			int count = 0;
			String result = "";
			// Poll the device: "70" reports a finished format, "83" a failed one
			while (count <= 20) {
				// The format command is sent again on every round, not just once.
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_FORMAT_SDCARD, "", 0);
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_FORMAT_SDCARD);
				if (result != null && result.equals("70")) {
					Logger.d(TAG, "<<<<==result return 70==>>>>");
					Message msg = Message.obtain();
					msg.what = 2;
					// The reply travels in msg.obj so mHandler can choose the toast text.
					msg.obj = result;
					mHandler.sendMessage(msg);
					break;
				} else if (result != null && result.equals("83")) {
					Logger.d(TAG, "<<<<==result return 83==>>>>");
					mHandler.sendEmptyMessage(99);
					break;
				} else {
					count++;
				}
				// Because count grows only in the else branch and this check breaks at 20, there
				// are at most 20 rounds of about 1.5 s each, so a device that never answers fails
				// after roughly 30 s. The while condition itself never ends the loop.
				if (count == 20) {
					mHandler.sendEmptyMessage(99);
					Logger.d(TAG, "<<<<==count==20==>>>>");
					break;
				}
			}
			Logger.d(TAG, "<<<<==break while=>>>>");
		}
	}

	class RestoreDefaultThread extends Thread {
		public RestoreDefaultThread() {
			startProgressDialog();
		}
		@Override
		public void run() {
			String result = null;
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RESET_DEFAULT, "", 0);
			try {
				sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RESET_DEFAULT);
			// Unlike the other threads, any non-null reply counts as success here, because the
			// reply value is not compared.
			if (result == null) {
				mHandler.sendEmptyMessage(99);
			} else {
				mHandler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so it is
	 * bound to the main looper and its cases run on the UI thread. That is why the worker threads
	 * report here instead of touching views or the dialog themselves. Overriding dispatchMessage
	 * means the switch on what is the only handling.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int osdDate = msg.arg1;
				mConfig.setOSDState(osdDate);
				// The list redraws after DVConfig changes so the row shows the confirmed state.
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 1:
				int sound = msg.arg1;
				mConfig.setRecordState(sound);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 2:
				if (msg.obj.equals("70")) {
					Toast.makeText(CameraSetActivity.this, getString(R.string.format_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CameraSetActivity.this, getString(R.string.format_failure), Toast.LENGTH_SHORT).show();
				}
				stopProgressDialog();
				break;
			case 3:
				Toast.makeText(CameraSetActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				break;
			case 4:
				Toast.makeText(CameraSetActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				Toast.makeText(CameraSetActivity.this, getString(R.string.device_reboot), Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				// After a reset, the stored settings are set back to their defaults locally and
				// the screen closes; the second toast says the device reboots.
				mConfig.restoreDefaultValue();
				finish();
				break;
			case 5:
				int cvbs = msg.arg1;
				mConfig.setCVBSState(cvbs);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 6:
				int adas = msg.arg1;
				mConfig.setADAS(adas);
				Log.e(TAG, "mAdapter    adas设置为："+ adas);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				Toast.makeText(CameraSetActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				break;
			// 99 is the shared failure code for every thread: it hides the dialog and leaves
			// DVConfig unchanged.
			case 99:
				stopProgressDialog();
				Toast.makeText(CameraSetActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * One dialog is shared by all worker threads and is created lazily. If two commands overlap,
	 * the first result to arrive hides the dialog for both.
	 */
	private void startProgressDialog() {

		if (mProgressDialog == null) {
			mProgressDialog = SnapProgressDialog.createDialog(this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}
	
	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes the next startProgressDialog build a fresh dialog.
			mProgressDialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// The back key is handled like the title-bar back button, and false is returned once it
		// has been handled; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(CameraSetActivity.this, LiveCameraActivity.class));
			finish();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
