/*
 * Collects a password and its confirmation for a phone number passed in by the previous screen,
 * then registers the account on a background thread. Two text watchers keep each field's latest
 * text in temp1 and temp2 and enable the register button only while both are non-empty. A click
 * re-validates the fields, shows a progress dialog and calls registThread, whose worker posts the
 * server's result code to handler on the UI thread. Handler failures re-enable the button; on
 * success it opens LoginActivity.
 */
package cn.allezo.camera.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.common.UserApp;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

public class RegisterActivity3  extends BaseActivity implements View.OnClickListener{	
	private final String TAG = RegisterActivity3.class.getSimpleName();
	
	private TextView tv_register;//注册按钮
	private EditText pwdEdi;//密码
	private EditText repeatPwdEdi;//重复密码
	private ImageView backImg;//返回
	private String phoneNum;
	private String pwd;
	/**
	 * Latest text of the password field (temp1) and the confirm field (temp2), set in the
	 * watchers' onTextChanged; each stays null until its field is first edited.
	 */
	private CharSequence temp1;
	private CharSequence temp2;
	private BaseApplication mApplication;
	private ProgressDialog pd;
	/**
	 * Used as Message.what in handler: 0 to 2 must match the numeric codes the server returns,
	 * since registThread parses the result straight into a message code, while 3 is produced
	 * locally when no result arrives.
	 */
	private final int FLAG_FAILURE = 0;
	private final int FLAH_SUCCESS = 1;
	private final int FLAG_EXIST = 2;
	private final int FLAG_CONNECT_FAILURE = 3;
	/**
	 * Connection failures in the current attempt; reset to 0 on every final outcome so each click
	 * gets a full set of retries.
	 */
	private int errorCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register3);
		initView();
		mApplication = BaseApplication.getInstance();
		pd = new ProgressDialog(this);
	}
	
	private void initView(){
		backImg = (ImageView)findViewById(R.id.back);
		pwdEdi = (EditText)findViewById(R.id.inputEdi);
		pwdEdi.setHint(R.string.please_input_your_want_pwd);
		repeatPwdEdi = (EditText)findViewById(R.id.repeatPwd);
		tv_register = (TextView)findViewById(R.id.customTx);
		backImg.setOnClickListener(this);
		// setOnClickListener marks the view clickable, so the setClickable(false) below must come
		// after it for the button to start disabled.
		tv_register.setOnClickListener(this);
		//设置默认不可点击
		tv_register.setClickable(false);
		//添加密码输入框的监听
		pwdEdi.addTextChangedListener(textWatcher);
		//添加重复密码输入框的监听
		repeatPwdEdi.addTextChangedListener(textWatcher1); 
		//设置标题为注册
		((TextView)findViewById(R.id.titile)).setText(R.string.register);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.customTx:
			// temp2 is null until the confirm field has been edited once, so this also catches a
			// confirm field never touched.
			if(temp2==null||temp2.toString().trim().length()<1){
				ShowPromptDialog(this, getResources().getString(R.string.pwd_cannot_be_empty), getResources().getString(
						R.string.prompt), null);
			}else{
				// Registration proceeds only when the shared connection flag equals 2; any other
				// value, including the 0 set at splash, shows the not-connected prompt.
				switch(NetworkUtil.getConnFlag()){
				default:
					ShowPromptDialog(this, getResources().getString(R.string.network_not_connect), getResources().getString(
							R.string.prompt), null);
					break;
				case 2:
					// Kept in fields because the worker thread and every retry read phoneNum and
					// pwd after this click.
					phoneNum = getIntent().getStringExtra("phoneNum");
					pwd = pwdEdi.getText().toString();
					String confirm_pwd = repeatPwdEdi.getText().toString();
					// Checks run in order: empty password, ValidatorTool.isPwd format, empty
					// confirmation, then mismatch, each breaking out before network work; equals
					// compares untrimmed text, so "abc123" and "abc123 " differ.
					if(pwd.trim().length() < 1){
						ShowPromptDialog(this, getResources().getString(R.string.pwd_cannot_be_empty), getResources().getString(
								R.string.prompt), null);
						break;
					}
					if(!ValidatorTool.isPwd(pwd)){
						ShowPromptDialog(this, getResources().getString(R.string.password_regular_expression_error), getResources().getString(
								R.string.prompt), null);
						break;
					}
					/**校验确认密码*/
					if(confirm_pwd.trim().length() < 1){
						ShowPromptDialog(this, getResources().getString(R.string.pwd_cannot_be_empty), getResources().getString(
								R.string.prompt), null);
						break;
					}else if(!pwd.equals(confirm_pwd)){
						ShowPromptDialog(this, getResources().getString(R.string.inconsistent_password), getResources().getString(
								R.string.prompt), null);
						break;
					}	
					pd.setMessage(getResources().getString(R.string.is_the_registering));
					// The user cannot dismiss it; it stays up through retries until handler
					// reaches a final outcome and calls pd.dismiss().
					pd.setCancelable(false);
					pd.show();
					tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
					tv_register.setClickable(false);
					registThread();
					break;
					
				}
			}			
			
			break;
		case R.id.back:
			finish();
			break;
		}
		
	}
	/**
	 * Password-field watcher; the confirm-field twin below applies the same both-non-empty rule
	 * from the other side.
	 */
	final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp1 = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			//在输入过程中会回调这个方法
			if(temp1.length() > 0 && temp2!=null && temp2.length()>0){
				tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
				tv_register.setClickable(true);
			}else{
				tv_register.setBackgroundResource(R.drawable.btn_cannot_click);
				tv_register.setClickable(false);
			}
		}
	};
	final TextWatcher textWatcher1 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp2 = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			//在输入过程中会回调这个方法
			if(temp1 != null && temp1.length() > 0 && temp2.length()>0){
				tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
				tv_register.setClickable(true);
			}else{
				tv_register.setBackgroundResource(R.drawable.btn_cannot_click);
				tv_register.setClickable(false);
			}
		}
	};
	/**
	 * On gaining focus shows the password rule; on losing it, shows the format error if temp1
	 * fails ValidatorTool.isPwd, or the empty prompt if temp1 is null or blank.
	 */
	final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@SuppressLint("ResourceAsColor")
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {    
				ShowPromptDialog(RegisterActivity3.this, getResources().
						getString(R.string.password_regular_expression), getResources().getString(R.string.prompt), null); 
		    }else{    
	    	    if(temp1 != null && temp1.toString().trim().length() >= 1){
	    	    	if(!ValidatorTool.isPwd(temp1)){
	    	    		ShowPromptDialog(RegisterActivity3.this, getResources().getString(R.string.password_regular_expression_error), 
	    					getResources().getString(R.string.prompt), null);
	    	    	}
				}
				else{
					ShowPromptDialog(RegisterActivity3.this, getResources().getString(R.string.pwd_cannot_be_empty), 
							getResources().getString(R.string.prompt), null);
				}
		    } 
		}
	};
	/**
	 * Created as a field on the UI thread, so handleMessage runs there and may touch views
	 * although registThread posts from a worker.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case FLAG_FAILURE:
				tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
				tv_register.setClickable(true);
				ShowPromptDialog(RegisterActivity3.this, getResources().getString(R.string.register_failure), 
					getResources().getString(R.string.prompt), null);
				pd.dismiss();
				errorCount = 0;
				break;
			case FLAH_SUCCESS:
				tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
				// The button stays disabled on success because the activity finishes right after
				// saving the phone number and opening LoginActivity.
				tv_register.setClickable(false);
				mappApplication.setPhoneNum(phoneNum);
				pd.dismiss();
				errorCount = 0;
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				finish();
				break;
			case FLAG_EXIST:
				tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
				tv_register.setClickable(true);
				ShowPromptDialog(RegisterActivity3.this, getResources().getString(R.string.the_count_has_exist), 
						getResources().getString(R.string.prompt), null);
				errorCount = 0;
				pd.dismiss();
				break;
			case FLAG_CONNECT_FAILURE:
				// Trace: first null result makes errorCount 1 and retries, second makes 2 and
				// retries, third makes 3 and gives up, so a click sends at most three requests.
				errorCount++;
				if(errorCount < 3){
					registThread();
				}else{
					tv_register.setBackgroundResource(R.drawable.selector_customer_btn);
					tv_register.setClickable(true);
					ShowPromptDialog(RegisterActivity3.this, getResources().getString(R.string.not_connect_to_server), 
						getResources().getString(R.string.prompt), null);
					pd.dismiss();
					errorCount = 0;
				}
				
				break;
			}
		}
	};
	/**
	 * Each call starts a new thread sending one insertUserApp request whose user id, name, phone
	 * and hx_main_id all hold the phone number. A null result becomes FLAG_CONNECT_FAILURE; any
	 * other is parsed as an integer and posted as the message code.
	 */
	public void registThread(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				UserApp userApp = new UserApp();
				userApp.setUser_id(phoneNum);
				userApp.setUser_name(phoneNum);
				userApp.setPhone(phoneNum);
				userApp.setHx_main_id(phoneNum);
				userApp.setUser_password(pwd); 
				String resultCode = client.insertUserApp(userApp);
				Logger.d(TAG, "resuliCode:" + resultCode);
				if(resultCode == null){
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					handler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		}).start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}

}
