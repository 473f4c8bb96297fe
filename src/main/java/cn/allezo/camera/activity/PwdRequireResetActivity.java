/*
 * Runs the first step of password recovery: it sends an SMS code to a phone number and checks the
 * code the user types in. getCode and next validate the input on the UI thread, then getCodeThread
 * and verifyMsgThread call WebwerviceClient on worker threads and post the numeric result to
 * msgHandler or validMsgHandler. Those handlers run on the main thread, update the buttons and
 * dialogs, and retry a request up to three times in total when the client returns null. The
 * phoneNum and verifycode fields are shared between the UI thread and the workers. A successful
 * check stores the phone number and opens PwdResetActivity.
 */
package cn.allezo.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 修改密码  第一页  手机号和验证码
 */
public class PwdRequireResetActivity extends BaseActivity implements View.OnClickListener  {

	/**
	 * errorCount counts connection failures in a row while requesting a code, and errorCount1 does
	 * the same while verifying one; each drives its own retry limit.
	 */
	private int errorCount,errorCount1;
	private EditText phoneEdi, verifiEdi;
	private String phoneNum, verifycode, knowedStr;
	private TextView tv_getVerify, next;
	private MCountDownTimer countDownTimer;
	/**
	 * temp1 and temp2 hold the latest text of the phone and code fields, so either watcher can
	 * check both fields.
	 */
	private CharSequence temp1, temp2;
	private final String TAG = "ModifyPwdActivity";
	/**
	 * Server result strings are parsed as ints and matched against these flags; FLAG_SUCCESS is
	 * shared by both handlers.
	 */
	private final int FLAG_SUCCESS = 1;//<<<验证码已下发>>>
	private final int FLAG_VERIFY_FALIURE = 0;//<<<验证码获取失败>>>
	/**
	 * FLAG_CONNECT_FAILURE is posted locally when the client returns null, so it must not clash
	 * with any server code.
	 */
	private final int FLAG_CONNECT_FAILURE = 8;//<<<网络连接异常>>>
	private final int FLAG_VERIFY_OUTTIME = 2;//<<<验证码过期>>>
	private final int FLAG_VERIFY_ERROR = 3;//<<<验证码错误>>>
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwdreset);
		initView();
		knowedStr = getResources().getString(R.string.knowed);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		phoneEdi = (EditText) findViewById(R.id.inputEdi);
		verifiEdi = (EditText) findViewById(R.id.verifyEdi);
		tv_getVerify = (TextView) findViewById(R.id.tv_getVerify);
		next = (TextView)findViewById(R.id.customTx);
		tv_getVerify.setOnClickListener(this);
		next.setOnClickListener(this);
		// setOnClickListener makes the view clickable, so it has to be disabled after that call;
		// the text watchers enable it only once both fields have text.
		next.setClickable(false);
		findViewById(R.id.back).setOnClickListener(this);
		phoneEdi.addTextChangedListener(phoneEdiTextWatcher);
		verifiEdi.addTextChangedListener(verifiEdiTextWatcher);
		((TextView)findViewById(R.id.titile)).setText(R.string.reget_pwd);
	}

	/**
	 * 获取验证码
	 * 
	 * 对输入的手机号进行判断，若正确则调用下发短信接口，否则提示用户"请输入正确的手机号"
	 */
	private void getCode() {
		// A request is made only when getConnFlag returns 2; any other value shows the network
		// prompt and does nothing else.
		if (NetworkUtil.getConnFlag() != 2) {
			ShowPromptDialog(this,
					getResources().getString(R.string.network_not_connect),
					knowedStr, null);
		} else {
			phoneNum = phoneEdi.getText().toString().trim();

			if (!ValidatorTool.isMobileNO(phoneNum)) {
				ShowPromptDialog(
						this,
						getResources().getString(
								R.string.please_enter_the_correct_phonenumber),
						knowedStr, null);
				phoneEdi.requestFocus();
			} else {
				getCodeThread();
			}
		}
	}

	
	
	/**
	 * 通过线程 获取验证码
	 */
	public void getCodeThread() {
		// The timestamp is formatted on the calling thread, so each retry sends a fresh time.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		final String date = sDateFormat.format(new Date());  
		new Thread(new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				// The worker reads the phoneNum field, which getCode set just before, and retries
				// read the same value.
				String resultCode = client.createMessageSeq(phoneNum,
						date,"2");
				if(resultCode == null){
					msgHandler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					// The numeric code goes to msgHandler, which runs on the main thread that
					// created it.
					msgHandler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		}).start();
	}

	/**
	 * 按钮点击时响应事件，判断网络和手机号是否正常，都正常才进行下一步
	 */
	private void next() {
		if (NetworkUtil.getConnFlag() != 2) {
			ShowPromptDialog(this,
					getResources().getString(R.string.network_not_connect),
					knowedStr, null);
		} else {
			phoneNum = phoneEdi.getText().toString().trim();
			if (!ValidatorTool.isMobileNO(phoneNum)) {
				ShowPromptDialog(
						this,
						getResources().getString(
								R.string.please_enter_the_correct_phonenumber),
						knowedStr, null);
				phoneEdi.requestFocus();
			} else {
				verifycode = verifiEdi.getText().toString().trim();
				if(!ValidatorTool.isVerifyCode(verifycode)){
					ShowPromptDialog(this,getResources().getString(R.string.please_enter_the_correct_verifycode),knowedStr,null);
				}else{
					// The button is disabled before the request starts, so a second tap can't send
					// another verification while one is pending; every failure path in
					// validMsgHandler enables it again.
					next.setBackgroundResource(R.drawable.btn_cannot_click);
					next.setClickable(false);
					verifyMsgThread();
				}
			}
		}
	}

	/**
	 * 验证码验证
	 */
	public void verifyMsgThread() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		final String newdate = sDateFormat.format(new Date());  
		new Thread(new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String resultCode = client.validMessageSeq(phoneNum, verifycode,newdate);
				if(resultCode == null){
					validMsgHandler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					validMsgHandler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		}).start();
	}
	
	
	Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_SUCCESS:
				Logger.d(TAG, "<<<==验证码已下发==>>>");
				showToast(getResources().getString(R.string.Verificationcode_has_been_issued));
				// Any running countdown is cancelled so two timers never write to tv_getVerify at
				// once.
				if (countDownTimer != null) countDownTimer.cancel();
				// The countdown lasts 60 s and ticks every 1 s, which locks the resend button for
				// one minute.
				countDownTimer = new MCountDownTimer(60*1000, 1*1000);
				countDownTimer.start();
				errorCount = 0;
				break;
			case FLAG_VERIFY_FALIURE:
				Logger.d(TAG, "<<<==验证码获取失败==>>>");
				ShowPromptDialog(
						PwdRequireResetActivity.this,
						getResources().getString(
								R.string.verificationcode_acquisition_failure),
						knowedStr, null);
				errorCount = 0;
				break;
			case FLAG_CONNECT_FAILURE:
				Logger.d(TAG, "<<<==APP SERVER 连接异常==>>>");
				// With the `< 3` check, failures 1 and 2 start a new request; on failure 3 the
				// dialog is shown and the count is reset, which makes three attempts in all.
				errorCount++;
				if (errorCount < 3) {
					getCodeThread();
					break;
				}
				ShowPromptDialog(
						PwdRequireResetActivity.this,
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
	
	
	
	
	
	Handler validMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_SUCCESS:
				Logger.d(TAG, "<<<==验证码验证成功==>>>");
				next.setBackgroundResource(R.drawable.btn_cannot_click);
				next.setClickable(false);
				// The phone number is stored on mappApplication before PwdResetActivity starts,
				// because that screen does not get it through the Intent.
				mappApplication.setPhoneNum(phoneNum);
				startActivity(new Intent(getApplicationContext(),PwdResetActivity.class));
				errorCount1 = 0;
				break;
			case FLAG_VERIFY_ERROR:
				Logger.d(TAG, "<<<==验证码错误==>>>");
				next.setBackgroundResource(R.drawable.selector_customer_btn);
				next.setClickable(true);
				ShowPromptDialog(
						PwdRequireResetActivity.this,
						getResources().getString(
								R.string.verifycode_error),
						knowedStr, null);
				errorCount1 = 0;
				break;
			case FLAG_VERIFY_OUTTIME:
				Logger.d(TAG, "<<<==验证码已过期==>>>");
				next.setBackgroundResource(R.drawable.selector_customer_btn);
				next.setClickable(true);
				ShowPromptDialog(
						PwdRequireResetActivity.this,
						getResources().getString(
								R.string.verify_timeout_please_try_again),
						knowedStr, null);
				errorCount1 = 0;
				break;
			case FLAG_CONNECT_FAILURE:
				Logger.d(TAG, "<<<==APP SERVER 连接异常==>>>");
				// Same limit as in msgHandler: up to three verification attempts, and the button
				// stays disabled until the last one fails.
				errorCount1++;
				if (errorCount1 < 3) {
					verifyMsgThread();
					break;
				}
				next.setBackgroundResource(R.drawable.selector_customer_btn);
				next.setClickable(true);
				ShowPromptDialog(
						PwdRequireResetActivity.this,
						getResources().getString(
								R.string.not_connect_to_server), knowedStr,
						null);
				errorCount1 = 0;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is cancelled here because its onTick would otherwise keep updating views after
		// the activity is destroyed.
		if (countDownTimer != null) countDownTimer.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customTx:
			next();
			break;
		case R.id.tv_getVerify:
			getCode();
			break;
		case R.id.back:
			finish();
		default:
			break;
		}
	}

	
	final TextWatcher verifiEdiTextWatcher = new TextWatcher() {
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
			// onTextChanged always runs before afterTextChanged, so temp2 is set here; temp1 can
			// still be null if the phone field was never edited.
			if (temp2.length() > 0 && temp1 != null && temp1.length() > 0) {
				next.setBackgroundResource(R.drawable.selector_customer_btn);
				next.setClickable(true);
			} else {
				next.setBackgroundResource(R.drawable.btn_cannot_click);
				next.setClickable(false);
			}
		}
	};
	
	final TextWatcher phoneEdiTextWatcher = new TextWatcher() {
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
			// This mirrors the verify-field watcher: the button is enabled only while both fields
			// have at least one character.
			if (temp1.length() > 0 && temp2 != null && temp2.length() > 0) {
				next.setBackgroundResource(R.drawable.selector_customer_btn);
				next.setClickable(true);
			} else {
				next.setBackgroundResource(R.drawable.btn_cannot_click);
				next.setClickable(false);
			}
		}
	};
	
	
	// 自定义计时器
	class MCountDownTimer extends CountDownTimer {
		long millisInFuture;

		public MCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.millisInFuture = millisInFuture;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The seconds shown are millisUntilFinished / 1000 with integer division; for example,
			// 59 400 ms shows "(59s)".
			tv_getVerify.setText(getResources().getString(R.string.resends)
					+ "("
					+ (millisUntilFinished / 1000) + "s)");
			tv_getVerify.setBackgroundResource(R.drawable.btn_cannot_click);
			tv_getVerify.setClickable(false);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the label and the clickable state are restored so the user
			// can ask for a new code.
			tv_getVerify.setText(R.string.getvefifycode);
			tv_getVerify.setBackgroundResource(R.drawable.selector_customer_btn);
			tv_getVerify.setClickable(true);
		}
	}
}
