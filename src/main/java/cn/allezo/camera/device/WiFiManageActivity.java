/*
 * Lets the user change the camera's Wi-Fi name and password and sends them to the device over the
 * shared AVAPIs link taken from BaseApplication. SavaOnClick checks the fields, stores
 * "ssid;password" in WiFi_PWD and starts CameraWiFiPwdThread. That thread shows the progress
 * dialog when it is built, sends the command, reads the reply and posts message 1 or 0 to
 * mHandler. On the UI thread, mHandler closes the dialog and, on success, saves ssid into
 * BaseApplication.WIFISSID and returns to CameraSetActivity once the prompt is confirmed. The ssid
 * field is shared: the text watcher and the save handler write it, and mHandler reads it.
 */
package cn.allezo.camera.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;
import cn.allezo.cameradv.R;

import java.util.regex.Pattern;

public class WiFiManageActivity extends BaseActivity {
	private static final String TAG = WiFiManageActivity.class.getSimpleName();
	private ImageView mIvBack;
	private TextView mTvTitle, mTvSava;
	private EditText mEtSSID, mEtPwd, mEtPwdOk;
	private SnapProgressDialog mProgressDialog;
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	/**
	 * Written on the UI thread just before the worker thread starts, and read in its run(), so
	 * each save sends the payload built by that click.
	 */
	private static String WiFi_PWD = "";
	private String ssid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_mannage);
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		initView();
	}

	private void initView() {
		mIvBack = (ImageView) findViewById(R.id.back);
		mIvBack.setOnClickListener(new BackOnClick());
		mTvTitle = (TextView) findViewById(R.id.titile);
		mTvTitle.setText(getString(R.string.modify_wifi_pwd));
		mTvSava = (TextView) findViewById(R.id.tv_select);
		mTvSava.setText(getString(R.string.sava));
		mTvSava.setOnClickListener(new SavaOnClick());
		mEtSSID = (EditText) findViewById(R.id.wifi_ssid);
		// The SSID field cannot take focus by touch, so its text normally comes from the prefill
		// below rather than from typing.
		mEtSSID.setFocusableInTouchMode(false);
		mEtSSID.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps ssid equal to the trimmed field text, so the prefill on the next lines
				// also sets ssid.
				ssid = s.toString().trim();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Prefills only a stored SSID of three or more characters, so "ab" leaves the field empty
		// and the save path falls back to WIFISSID.
		if (!BaseApplication.WIFISSID.equals("")
				&& BaseApplication.WIFISSID.length() >= 3)
			mEtSSID.setText(BaseApplication.WIFISSID);

		mEtPwd = (EditText) findViewById(R.id.wifi_pwd);
		mEtPwdOk = (EditText) findViewById(R.id.wifi_pwd_ok);

	}

	/**
	 * Built while the activity is created on the main thread, so the Handler uses that looper and
	 * its toasts and dialogs run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				stopProgressDialog();
				Toast.makeText(WiFiManageActivity.this,
						getString(R.string.set_failure), Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				stopProgressDialog();
				// The stored SSID is updated only after the device confirms, so a failed send
				// keeps the old name.
				BaseApplication.WIFISSID = ssid;
				Toast.makeText(WiFiManageActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mApplication.ShowPromptDialog(WiFiManageActivity.this,
						getString(R.string.wifi_password_take_effect),
						getString(R.string.know),
						new BaseApplication.MessageCallBack() {

							@Override
							public void onMessageCallBackOK() {
								startActivity(new Intent(
										WiFiManageActivity.this,
										CameraSetActivity.class));
								WiFiManageActivity.this.finish();

							}

							@Override
							public void onMessageCallBackNO() {

							}

						});
				break;
			}
		}
	};

	class BackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(WiFiManageActivity.this,
					CameraSetActivity.class));
			WiFiManageActivity.this.finish();
		}

	}

	class SavaOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String wifi_ssid = mEtSSID.getText().toString().trim();
			String wifi_pwd = mEtPwd.getText().toString().trim();
			String wifi_pwd_ok = mEtPwdOk.getText().toString().trim();
			// Either field empty stops the save here with the same prompt.
			if (wifi_pwd.equals("") || wifi_pwd_ok.equals("")) {
				Toast.makeText(WiFiManageActivity.this,
						getString(R.string.enter_the_password),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (wifi_pwd.equals("") && wifi_pwd_ok.equals("")) {
				Toast.makeText(WiFiManageActivity.this,
						getString(R.string.enter_the_password),
						Toast.LENGTH_SHORT).show();
			} else if (!wifi_pwd.equals(wifi_pwd_ok)) {
				Toast.makeText(WiFiManageActivity.this,
						getString(R.string.wifi_password_checking),
						Toast.LENGTH_SHORT).show();
			} else {
				// The length is checked before the pattern so that too short or too long input
				// gets its own message; "abc12345" passes both checks, while "abc-1234" passes
				// this check but fails IsPassword because '-' is not allowed.
				if (wifi_pwd.length() < 8 || wifi_pwd.length() > 20) {
					Toast.makeText(WiFiManageActivity.this,
							getString(R.string.wifi_password_ok_format),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!IsPassword(wifi_pwd)) {
					Toast.makeText(WiFiManageActivity.this,
							getString(R.string.wifi_password_format),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty field falls back to the stored SSID, for example when the prefill was
				// skipped.
				if (wifi_ssid.equals("")) {
					ssid = BaseApplication.WIFISSID;
				} else {
					ssid = wifi_ssid;
				}
				// The limit of 24 matches the {1,24} in IsSSID, so an overlong name gets the
				// length message rather than the format one.
				if (ssid.length() > 24) {
					Toast.makeText(WiFiManageActivity.this,
							getString(R.string.wifi_ssid_length),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!IsSSID(ssid)) {
					Toast.makeText(WiFiManageActivity.this,
							getString(R.string.wifi_ssid_validation),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// With SSID "Cam_01" and password "abcd1234" this gives "Cam_01;abcd1234"; neither
				// pattern allows ';', so the separator is unambiguous.
				WiFi_PWD = ssid + ";" + wifi_pwd;
				new CameraWiFiPwdThread().start();

			}
		}

	}

	class CameraWiFiPwdThread extends Thread {

		/**
		 * The constructor runs on the clicking UI thread, so the dialog shows before start() and
		 * before any reply can arrive.
		 */
		public CameraWiFiPwdThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			// With no link, nothing is sent and no message is posted to mHandler.
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD,
						WiFi_PWD, 0);
				try {
					// Waits 100 ms after sending before it reads the reply.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only the reply "115" counts as success. Any other reply, or none, sends failure
				// message 0.
				if ("115".equals(mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD)))
					mHandler.sendEmptyMessage(1);
				else {
					mHandler.sendEmptyMessage(0);
				}
			}
		}

	}

	public static boolean IsPassword(CharSequence input) {
		// Pattern.matches needs the whole input to match, so 8 to 20 letters, digits or '_' pass,
		// and "abcdefgh!" fails.
		Pattern pattern = Pattern.compile("[A-Za-z0-9_]{8,20}");
		boolean result = Pattern.matches(pattern.pattern(), input);
		return result;
	}

	public static boolean IsSSID(CharSequence input) {
		// The whole input must be 1 to 24 letters, digits, '_' or '-'; an empty string fails.
		Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{1,24}");
		boolean result = Pattern.matches(pattern.pattern(), input);
		return result;
	}

	/**
	 * The dialog is created lazily and kept; stopProgressDialog nulls it, so the next save builds
	 * a fresh one.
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
			mProgressDialog = null;
		}
	}
}
