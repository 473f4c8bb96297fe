/*
 * Runs the second registration step: it checks the SMS code for the number received in the
 * "phoneNum" extra. A 60-second countdown locks the resend button, first on entry and again after
 * each successful resend. Submitting runs validMessageSeq on a worker thread, which reports to
 * validMsgHandler; resending runs createMessageSeq, which reports to msgHandler. Each handler
 * keeps its own connection-failure counter and re-runs its own request until three fail in a row.
 * A successful check opens RegisterActivity3 with the same number.
 */
package cn.allezo.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 验证随机码
 * */
public class RegisterActivity2 extends BaseActivity implements View.OnClickListener{
	private TextView tv_getVerify,tv_next;
	private MCountDownTimer countDownTimer;
	private EditText verifyEdi;
	/**
	 * Filled from the intent inside onClick and createMsgThread, not in onCreate, so it is null
	 * until one of them runs.
	 */
	private String phoneNum;//接收上一个acitvity传过来的手机号码
	private CharSequence temp;
	/**
	 * Set in onClick before verifyMsgThread starts. Retries from validMsgHandler read this field
	 * again, so they resend the same code.
	 */
	private String verifycode;
	private ImageView iv_back;
	/**
	 * errorCount belongs to verification and errorCount1 to resending, so failures of one request
	 * never count toward the other.
	 */
	private int errorCount;//连接服务失败的次数
	private int errorCount1;//再次获取验证码连接服务器失败的次数
	/**
	 * The two sets of codes are read by different handlers: the FLAH_GET_CODE values by msgHandler
	 * and the rest by validMsgHandler. The same number can therefore mean different outcomes in
	 * each.
	 */
	private final int FLAH_GET_CODE_FAILURE = 0;//获取验证码失败
	private final int FLAH_GET_CODE_SUCCESS = 1;//获取验证码成功
	private final int FLAH_SUCCESS = 1;//验证验证码成功
	private final int FLAG_TIME_OUT = 2;//验证验证码超时
	private final int FLAG_FAILURE = 3;//验证验证码失败
	private final int FLAG_CONNECT_FAILURE = 4;//网络连接失败
	private final String TAG =RegisterActivity2.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		initView();
		
		// The countdown starts immediately because the previous screen has just sent a code. It
		// runs 60000 ms with a tick every 1000 ms.
		countDownTimer = new MCountDownTimer(60000, 1000);//倒计时
		countDownTimer.start();
		
		verifyEdi.addTextChangedListener(textWatcher);
	}

	private void initView() {
		iv_back = (ImageView)findViewById(R.id.back);
		verifyEdi = (EditText)findViewById(R.id.verifyEdi);
		tv_getVerify = (TextView)findViewById(R.id.tv_getVerify);
		tv_next = (TextView)findViewById(R.id.customTx);
		
		iv_back.setOnClickListener(this);
		tv_getVerify.setOnClickListener(this);
		tv_next.setOnClickListener(this);
		
		// Enabled only by the text watcher once something has been typed.
		tv_next.setClickable(false);
		
		((TextView)findViewById(R.id.titile)).setText(R.string.register);
	}
	
	/**
	 * 校验验证码
	 * */
	public void verifyMsgThread(){
		Thread verifyMsgThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取当前系统时间
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Unlike createMsgThread, the timestamp here is made on the worker thread, so each
				// retry sends a fresh time.
				String newdate = sDateFormat.format(new Date());
		
				WebwerviceClient client = new WebwerviceClient();
				String resultCode = client.validMessageSeq(phoneNum, verifycode, newdate);
				Logger.d(TAG, "resultCode2:"+resultCode);
				if(resultCode == null){
					validMsgHandler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					// For example, "2" goes to FLAG_TIME_OUT, "3" to FLAG_FAILURE, and "4" takes
					// the same path as a null result.
					validMsgHandler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		});
		verifyMsgThread.start();
	}
	
	/**
	 * 重新获取短信验证码
	 */
	public void createMsgThread(){
		// The extra is reread on every call, so retries from msgHandler reuse the same number.
		phoneNum = getIntent().getStringExtra("phoneNum");
		// 获取当前系统时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String date = sDateFormat.format(new Date());
		
		Thread createMsgThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String resultCode = client.createMessageSeq(phoneNum, date, "1");
				if(resultCode==null){
					msgHandler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					Logger.d(TAG, "resultcode1:"+resultCode);
					msgHandler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		});
		createMsgThread.start();
	}
	
	/** 
	 * 文本框变化的监听事件
	 */
	final TextWatcher textWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start,int before, int count) {
			temp = s;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Only emptiness is checked here; the code's format is checked on tap with
			// isVerifyCode.
			if(temp.length()>0){
				tv_next.setBackgroundResource(R.drawable.selector_customer_btn);
				tv_next.setClickable(true);
			}else{
				tv_next.setBackgroundResource(R.drawable.btn_cannot_click);
				tv_next.setClickable(false);
			}
		}};
	
	/**
	 * 处理验证码校验结果
	 * */
	Handler validMsgHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FLAG_TIME_OUT:
					tv_next.setBackgroundResource(R.drawable.selector_customer_btn);
					tv_next.setClickable(true);
					ShowPromptDialog(RegisterActivity2.this, getResources().getString(R.string.verify_timeout_please_try_again), getResources().getString(R.string.prompt), null);
					errorCount = 0;//重新计数
					break;
				case FLAG_FAILURE:
					tv_next.setBackgroundResource(R.drawable.selector_customer_btn);
					tv_next.setClickable(true);
					ShowPromptDialog(RegisterActivity2.this, getResources().getString(R.string.verifycode_error), getResources().getString(R.string.prompt), null);
					errorCount = 0;//重新计数
					break;
				case FLAH_SUCCESS:
					tv_next.setBackgroundResource(R.drawable.selector_customer_btn);
					// After success the next button is left disabled while RegisterActivity3
					// opens.
					tv_next.setClickable(false);
					startActivity(new Intent(getApplicationContext(),RegisterActivity3.class).putExtra("phoneNum", phoneNum));
					errorCount = 0;
					break;
				case FLAG_CONNECT_FAILURE:
					errorCount++;
					// For example, the first two failures retry. The third sets errorCount to 3,
					// which shows the prompt and resets the count.
					if(errorCount<3){
						verifyMsgThread();
					}else{
						tv_next.setBackgroundResource(R.drawable.selector_customer_btn);
						tv_next.setClickable(true);
						ShowPromptDialog(RegisterActivity2.this, getResources().getString(R.string.not_connect_to_server), getResources().getString(R.string.prompt), null);
						errorCount = 0;//重新计数
					}
					break;
			}
		};
	};
	
	/**
	 * 处理获取验证码的结果
	 * */
	Handler msgHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FLAH_GET_CODE_SUCCESS:
					// Each successful resend creates a new timer and replaces the reference, and
					// onDestroy cancels only the one held here.
					countDownTimer = new MCountDownTimer(60000, 1000);//倒计时
					countDownTimer.start();
					errorCount1 = 0;
					break;
				case FLAH_GET_CODE_FAILURE:
					ShowPromptDialog(RegisterActivity2.this, getResources().getString(R.string.verificationcode_acquisition_failure), getResources().getString(R.string.prompt), null);
					errorCount1 = 0;//重新计数
					break;
				case FLAG_CONNECT_FAILURE:
					errorCount1++;
					if(errorCount1<3){
						createMsgThread();
					}else{
						ShowPromptDialog(RegisterActivity2.this, getResources().getString(R.string.not_connect_to_server), getResources().getString(R.string.prompt), null);
						errorCount1 = 0;//重新计数
					}
					break;
			}
		};
	};
	
	class MCountDownTimer extends CountDownTimer{
		long millisInFuture;
		public MCountDownTimer(long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval);
			this.millisInFuture = millisInFuture;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For example, 45999 ms remaining shows "(45s)", because integer division truncates.
			tv_getVerify.setText(getResources().getString(R.string.resends) + "(" + millisUntilFinished / 1000 + "s)");
			tv_getVerify.setBackgroundResource(R.drawable.btn_cannot_click);
			tv_getVerify.setClickable(false);
		}
		
		@Override
		public void onFinish() {
			// Runs once the countdown ends; it restores the label and unlocks resending.
			tv_getVerify.setText(R.string.getvefifycode);
			tv_getVerify.setBackgroundResource(R.drawable.selector_customer_btn);
			tv_getVerify.setClickable(true);
		}
	}

	/**
	 * 按键监听
	 * */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.customTx://确定
				// Any connection flag other than 2 stops before the code is read.
				if(NetworkUtil.getConnFlag()!=2){
					ShowPromptDialog(RegisterActivity2.this, getResources().getString(R.string.network_not_connect), getResources().getString(R.string.prompt), null);
					return;
				}
				phoneNum = getIntent().getStringExtra("phoneNum");
				verifycode = verifyEdi.getText().toString().trim();
				if(!ValidatorTool.isVerifyCode(verifycode)){
					ShowPromptDialog(this, getResources().getString(R.string.please_enter_the_correct_verifycode), getResources().getString(R.string.prompt), null);
					return;
				}else{
					tv_next.setBackgroundResource(R.drawable.selector_customer_btn);
					// Disabled until validMsgHandler reports; it is re-enabled on every outcome
					// except success.
					tv_next.setClickable(false);
					verifyMsgThread();
				}	
				break;
			case R.id.tv_getVerify://重新获取验证码
				// Tapping does not reset errorCount1; it returns to 0 only at each final outcome
				// in msgHandler.
				createMsgThread();
				break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from updating views after the activity is gone.
		countDownTimer.cancel();
	}

}
