/*
 * Lets the user enter an integer percentage and, when it is between 30 and 50 inclusive, sends it
 * to the device as the lock-file size setting through the application's AVAPIs. The save click
 * checks the input on the main thread. SpaceDisThread then shows the progress dialog and makes up
 * to three attempts on a worker thread. The outcome returns through mHandler, which saves the
 * accepted string into DVConfig on success or shows a failure toast, and closes the dialog in both
 * cases.
 */
package cn.allezo.camera.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;
import cn.allezo.cameradv.R;

/**
 * 
 * Title: SpaceDistributionActivity
 * 
 *
 */

public class SpaceDistributionActivity extends BaseActivity {

	private static final String TAG = SpaceDistributionActivity.class.getSimpleName();
	// ProgressDialog
	private SnapProgressDialog mProgressDialog;

	// 返回图标
	private ImageView mIvBack;
	// 标题
	private TextView mTvTitle;
	// 保存
	private TextView mTvSelect;
	// 空间占比
	private EditText mSpace;
	// 预空间占比
	private String mValue;
	// 全局变量，配置信息，API
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	private DVConfig mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_distribution);

		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		mConfig = new DVConfig(SpaceDistributionActivity.this);
		initView();
	}

	/**
	 * 初始化界面UI
	 */
	private void initView() {
		mIvBack = (ImageView) findViewById(R.id.back);
		mIvBack.setOnClickListener(new BackOnClick());

		mTvTitle = (TextView) findViewById(R.id.titile);
		mTvTitle.setText(getString(R.string.space_title));

		// 保存
		mTvSelect = (TextView) findViewById(R.id.tv_select);
		mTvSelect.setText(getString(R.string.save));
		mTvSelect.setOnClickListener(new SavaOnClick());

		// 空间百分比
		mSpace = (EditText) findViewById(R.id.et_space);

	}

	// 用正则表达式判断是否为整数
	public static boolean isInteger(String value) {
		// Matches an optional sign followed by digits, and also a lone sign or an empty string; a
		// lone sign still fails later, because parseInt throws and the value becomes -1.
		return value
				.matches("^[-+]?(([0-9]+)(([0-9]+))?|(([0-9]+))?)$");
	}
	
	// 默认返回
	class BackOnClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(SpaceDistributionActivity.this,
					CameraSetActivity.class));
			finish();
		}
	}

	// 保存点击事件
	class SavaOnClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			mValue = mSpace.getText().toString().trim();

			if (mValue.equals("")) {
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.space_format), Toast.LENGTH_SHORT)
						.show();
			} else if (!isInteger(mValue)) {
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.space_format), Toast.LENGTH_SHORT)
						.show();
			} else {
				int percent;
				try {
					// A digit string too large for int makes parseInt throw; mapping that case to
					// -1 sends it to the out-of-range toast.
					percent = Integer.parseInt(mValue);
				} catch (NumberFormatException e) {
					// 数值超出int范围
					percent = -1;
				}

				// Only values from 30 to 50 inclusive are sent; for example, 25 or 60 shows the
				// format toast. The trimmed text is sent as typed, not the parsed number.
				if (percent >= 30 && percent <= 50) {
					new SpaceDisThread(mValue).start();
				} else {
					Toast.makeText(SpaceDistributionActivity.this,
							getString(R.string.space_format), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}

	}

	/**
	 * 空间分配
	 * 
	 * 
	 */
	class SpaceDisThread extends Thread {

		private String str;

		public SpaceDisThread(String str) {
			startProgressDialog();

			this.str = str;
		}

		@Override
		public void run() {

			// Makes at most three attempts: each one sends, waits 200 ms and reads the reply. A
			// reply of 1 reports success and stops, the third failure reports 99, and earlier
			// failures wait 500 ms before retrying.
			for (int num = 0; num < 3; num++) {

				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FILE_SIZE, str, 0);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String recvRet = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_LOCK_FILE_SIZE);
				if (recvRet != null && recvRet.equals("1")) {
					Message msg = Message.obtain();
					msg.what = 0;
					// The sent string travels in obj, so the handler saves exactly the text the
					// device accepted.
					msg.obj = str;
					mHandler.sendMessage(msg);
					break;
				}
				else if(num == 2){
					mHandler.sendEmptyMessage(99);
					break;
				}
				else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 显示加载框
	 */
	private void startProgressDialog() {

		if (mProgressDialog == null) {
			mProgressDialog = SnapProgressDialog
					.createDialog(SpaceDistributionActivity.this);
			mProgressDialog.setMessage("正在加载中...");
		}
		mProgressDialog.show();
	}

	/**
	 * 停止显示加载框
	 */
	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// handler 消息处理
	private Handler mHandler = new Handler() {

		// Runs on the main thread; both outcomes close the dialog after the thread's final
		// attempt.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			// 空间占比设置成功
			case 0:
				String str = (String) msg.obj;
				mConfig.setSDCardDistribution(str);
			
				stopProgressDialog();
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.set_success), Toast.LENGTH_LONG)
						.show();

				break;

			case 99:
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.set_failure), Toast.LENGTH_LONG)
						.show();
				stopProgressDialog();
				break;
			}
		}
	};
}
