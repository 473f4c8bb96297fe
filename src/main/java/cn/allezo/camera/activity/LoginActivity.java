/*
 * Login screen that reads a phone number and password, checks the connection and both fields, then
 * shows a blocking progress dialog and hands the credentials and handler to the application's
 * login. The answer comes back as a Message to handler. On success, handler marks the application
 * logged in, stores the phone number and password, and finishes with result code
 * REQUEST_CODE_SETNICK. While the phone number is typed, a watcher loads the portrait image whose
 * file name is that text. The progress dialog pd is created in login and dismissed by handler, so
 * the handler expects login to have run first.
 */
package cn.allezo.camera.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.RoundImageView;
import cn.allezo.cameradv.R;

public class LoginActivity extends BaseActivity {

	private static final String TAG = "LoginActivity";
	private String phoneNum, pwd,knowed;
	private EditText phoneEdi, pwdEdi;
	private RoundImageView portraitImg;
	private BaseApplication mApplication;
	private ProgressDialog pd;
	/**
	 * Latest text of the phone field, set in onTextChanged and read in afterTextChanged to build
	 * the portrait file name.
	 */
	private CharSequence temp;
	public static final int REQUEST_CODE_SETNICK = 1;  //修改昵称请求码

	final View.OnClickListener onBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The path is IMAGE_PATH plus the typed text plus .dat, e.g. typing 123 gives
			// IMAGE_PATH followed by 123.dat, and whatever decodeBmp returns is shown.
			String imagPath = mApplication.IMAGE_PATH+temp+".dat";
			Logger.d(TAG, "imagPath:"+imagPath);
			Bitmap bitmap = ImageUtil.decodeBmp(LoginActivity.this, imagPath);
			portraitImg.setImageBitmap(bitmap);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// FLAG_CONNECT_FAILURE marks a connection failure. Every other what is treated as a login result
			// whose obj must be a Long, with 0 meaning rejected credentials.
			switch (msg.what) {
				case BaseApplication.FLAG_CONNECT_FAILURE:
					Logger.d(TAG,"<<<==FLAG_CONNECT_FAILURE==>>>");
					// Both outcomes close the dialog that login opened before sending the request.
					pd.dismiss();
					ShowPromptDialog(LoginActivity.this, getResources().getString(R.string.not_connect_to_server), knowed, null);
					break;
				default:
					pd.dismiss();
					if(((Long)msg.obj) == 0){
						Logger.d(TAG,"<<<==登陆失败==>>>");
						ShowPromptDialog(LoginActivity.this, getResources().getString(R.string.username_or_pwd_error), knowed, null);

					}else{
						Logger.d(TAG,"<<<==登陆成功==>>>");
						mApplication.isLogin = true;
						mApplication.setPhoneNum(phoneNum);
						mApplication.setPassword(pwd);
						// Only a successful login sets a result, with code REQUEST_CODE_SETNICK
						// (1). Rejected credentials and connection failures keep the screen open.
						LoginActivity.this.setResult(REQUEST_CODE_SETNICK);
						finish();
					}

					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		intiView();
		mApplication = BaseApplication.getInstance();
		phoneNum = mApplication.getPhoneNum();
		knowed = getResources().getString(R.string.knowed);
		// Prefills the saved number with the cursor at its end. Setting the text fires the
		// watcher, which reads mApplication, so mApplication has to be assigned above this line.
		if (!phoneNum.equals("")) {
			phoneEdi.setText(phoneNum);
			phoneEdi.setSelection(phoneNum.length());
		}

	}


	private void intiView(){
		phoneEdi = (EditText)findViewById(R.id.phoneEdi);
		pwdEdi = (EditText)findViewById(R.id.pwdEdi);
		portraitImg = (RoundImageView)findViewById(R.id.headportrait);
		findViewById(R.id.back).setOnClickListener(onBackListener);
		phoneEdi.addTextChangedListener(textWatcher);
		((TextView)findViewById(R.id.titile)).setText(R.string.login);
	}

	/**
	 * 登录
	 * @param view
	 */
	public void login(View view) {
		// Only connection flag 2 lets the login go ahead. Any other value stops before the fields
		// are read.
		if (NetworkUtil.getConnFlag() !=2) {
			ShowPromptDialog(this, getResources().getString(R.string.network_not_connect),knowed,null);
			return;
		}
		// Both fields are trimmed, so input made only of spaces counts as empty.
		phoneNum = this.phoneEdi.getText().toString().trim();
		pwd = pwdEdi.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNum)) {
			ShowPromptDialog(this,getResources().getString(R.string.phone_cannot_be_empty),knowed,null);
			return;
		}

		if (TextUtils.isEmpty(pwd)) {
			ShowPromptDialog(this,getResources().getString(R.string.pwd_cannot_be_empty),knowed,null);
			return;
		}
		// The non-cancelable dialog blocks further taps until handler dismisses it on either
		// outcome.
		pd = new ProgressDialog(LoginActivity.this);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.is_loading));
		pd.show();
		// The handler was created on the main thread, so its handleMessage runs there and may
		// touch views.
		mApplication.login(phoneNum, pwd, handler);
	}

	@Override
	protected void onDestroy() {
		try{
			// The catch covers a pd that was never created because no login was attempted, so
			// super.onDestroy still runs.
			pd.dismiss();
		}catch(Exception e){}
		super.onDestroy();
	}




	/**
	 * 忘记密码
	 * @param v
	 */
	public void forgetPwd(View v){
		startActivity(new Intent(this, PwdRequireResetActivity.class));
	}

	public void register(View view){
		startActivity(new Intent(this,RegisterActivity1.class));

	}



}
