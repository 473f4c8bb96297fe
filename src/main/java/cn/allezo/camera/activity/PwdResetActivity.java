/*
 * Runs the second step of password recovery: it takes a new password, checks that it was typed
 * twice the same way, and sends it for the phone number held by BaseApplication. resetPwd
 * validates the input and shows a progress dialog. resetPwdThread calls
 * WebwerviceClient.updatePassWord on a worker thread and posts the parsed result to handler on the
 * main thread. Success opens LoginActivity and closes this screen. A null result is posted as 404
 * and retried up to three times before the user is told.
 */
package cn.allezo.camera.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

/**
 * 重置密码 
 */
public class PwdResetActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText pwdEdi, repeatPwdEdi;
	private TextView resetPwd;
	private String username, pwd, knowedStr;
	private BaseApplication mApplication;
	/**
	 * temp1 and temp2 hold the latest text of the password and confirmation fields, so each
	 * watcher can check both.
	 */
	private CharSequence temp1,temp2;
	/**
	 * errorCount counts connection failures for the retry limit in handler.
	 */
	private int errorCount;
	final String TAG = "ResetPwdActivity";
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register3);
		initView();
		mApplication = BaseApplication.getInstance();
		pd = new ProgressDialog(this);
		knowedStr = getResources().getString(R.string.knowed);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		pwdEdi = (EditText) findViewById(R.id.inputEdi);
		repeatPwdEdi = (EditText) findViewById(R.id.repeatPwd);
		resetPwd = (TextView)findViewById(R.id.customTx);
		resetPwd.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		pwdEdi.addTextChangedListener(pwdEdiTextWatcher);
		repeatPwdEdi.addTextChangedListener(repeatPwdEdiTextWatcher);
		pwdEdi.setHint(R.string.please_input_your_want_pwd);
		resetPwd.setText(R.string.commit);
		// The click listener made resetPwd clickable, so it is disabled afterward until both
		// fields have text.
		resetPwd.setClickable(false);
		((TextView)findViewById(R.id.titile)).setText(R.string.reset_pwd);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 重置密码
	 */
	private void resetPwd() {
		if (NetworkUtil.getConnFlag() != 2) {
			ShowPromptDialog(this,
					getResources().getString(R.string.network_not_connect),
					knowedStr, null);
		} else {

			// The user name is the phone number stored on the application object by the
			// verification screen.
			username = mApplication.getPhoneNum();
			pwd = pwdEdi.getText().toString().trim();
			pd.setMessage(getResources().getString(R.string.is_commiting));
			String confirm_pwd = repeatPwdEdi.getText().toString().trim();

			// Only equality is checked here; the watchers already keep the button disabled while
			// either field is empty.
			if (!pwd.equals(confirm_pwd)) {
				ShowPromptDialog(this,
						getResources().getString(R.string.twice_pwd_different),
						knowedStr, null);
			} else {
				// The progress dialog stays open across automatic retries and is dismissed only
				// when a final outcome arrives.
				pd.show();
				resetPwd.setBackgroundResource(R.drawable.btn_cannot_click);
				resetPwd.setClickable(false);
				resetPwdThread();
			}
		}
	}

	/**
	 * 重置密码 线程
	 */
	public void resetPwdThread() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				
				String resultCode = client.updatePassWord(username,pwd);
				if(resultCode == null){
					// 404 is the local value for a null reply, which handler treats as a
					// connection failure.
					handler.sendEmptyMessage(404);
				}else{
					handler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		}).start();
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Logger.e(TAG, "<<<==密码重置失败==>>>");
				resetPwd.setBackgroundResource(R.drawable.selector_customer_btn);
				resetPwd.setClickable(true);
				ShowPromptDialog(
						PwdResetActivity.this,
						getResources().getString(
								R.string.password_reset_failure), knowedStr,
						null);
				pd.dismiss();
				break;
			case 1:
				Logger.e(TAG, "<<<==密码重置成功==>>>");
				resetPwd.setBackgroundResource(R.drawable.btn_cannot_click);
				resetPwd.setClickable(false);
				pd.dismiss();
				// finish() after starting LoginActivity removes this screen, so Back does not
				// return to the reset form.
				startActivity(new Intent(getApplicationContext(),LoginActivity.class));
				finish();
				break;
			case 404:
				Logger.e(TAG, "<<<==APP SERVER 连接异常==>>>");
				errorCount++;
				// Failures 1 and 2 start a new request; on failure 3 the dialog is dismissed, the
				// button is enabled again and the count is cleared.
				if (errorCount < 3) {
					resetPwdThread();
					break;
				}
				pd.dismiss();
				resetPwd.setBackgroundResource(R.drawable.selector_customer_btn);
				resetPwd.setClickable(true);
				ShowPromptDialog(
						PwdResetActivity.this,
						getResources().getString(
								R.string.not_connect_to_server), knowedStr,
						null);
				errorCount = 0;
				break;

			default:
				break;
			}
			
		}
		
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customTx:
			resetPwd();
			break;
		case R.id.back:
			finish();
		default:
			break;
		}

	}

	final TextWatcher pwdEdiTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp1 = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The button is enabled only while both password fields have at least one character.
			if (temp1.length() > 0 && temp2 != null && temp2.length() > 0) {
				resetPwd.setBackgroundResource(R.drawable.selector_customer_btn);
				resetPwd.setClickable(true);
			} else {
				resetPwd.setBackgroundResource(R.drawable.btn_cannot_click);
				resetPwd.setClickable(false);
			}
		}
	};
	
	final TextWatcher repeatPwdEdiTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp2 = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (temp2.length() > 0 && temp1 !=null&&temp1.length() > 0) {
				resetPwd.setBackgroundResource(R.drawable.selector_customer_btn);
				resetPwd.setClickable(true);
			} else {
				resetPwd.setBackgroundResource(R.drawable.btn_cannot_click);
				resetPwd.setClickable(false);
			}
		}
	};
}
