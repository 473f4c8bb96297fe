/*
 * Runs the first registration screen: it collects a phone number and asks the web service for an
 * SMS code. The next button is enabled only while the field is non-empty and the agreement box is
 * checked. onClick checks the network and the number, then createMsgThread calls createMessageSeq
 * on a worker thread and posts the numeric result to msgHandler on the main thread. msgHandler
 * either opens RegisterActivity2 with the number or re-enables the button and reports the error.
 * Connection failures re-run the request until three fail in a row, counted in errorCount, which
 * each final outcome resets to 0.
 */
package cn.allezo.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 注册第一步
 * */
public class RegisterActivity1 extends BaseActivity implements View.OnClickListener{
	private EditText phoneEdi;
	private TextView nextTx,lawTx;
	private CheckBox agreedBox;
	/**
	 * Holds the latest text passed to onTextChanged. Both the watcher and the agreement click read
	 * its length, and it stays null until the first edit.
	 */
	private CharSequence temp;
	private ImageView backImg;
	private String phoneNum;//电话号码
	/**
	 * Counts consecutive connection failures for the current request, so msgHandler knows when to
	 * stop retrying.
	 */
	private int errorCount;//错误的次数
	/**
	 * These values are compared with the integer parsed from the service's result string and sent
	 * as Message.what.
	 */
	private final int FLAG_FAILURE = 0;
	private final int FLAH_SUCCESS = 1;
	private final int FLAG_EXIST = 2;
	private final int FLAG_CONNECT_FAILURE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		initView();
	}
	
	private void initView() {
		phoneEdi = (EditText)findViewById(R.id.inputEdi);
		nextTx = (TextView)findViewById(R.id.customTx);
		agreedBox = (CheckBox)findViewById(R.id.agreeBox);
		lawTx = (TextView)findViewById(R.id.tv_law);
		backImg = (ImageView)findViewById(R.id.back);
		
		//设置监听
		phoneEdi.addTextChangedListener(textWatcher);//文本变化
		lawTx.setOnClickListener(this);
		nextTx.setOnClickListener(this);
		agreedBox.setOnClickListener(this);
		backImg.setOnClickListener(this);
		
		//初始状态
		nextTx.setClickable(false);
		
		((TextView)findViewById(R.id.titile)).setText(R.string.register);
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
			// Both conditions are required, so typing a number while the box is unchecked still
			// leaves the button disabled.
			if(temp.length()>0&&agreedBox.isChecked()){
				nextTx.setBackgroundResource(R.drawable.selector_customer_btn);
				nextTx.setClickable(true);
			}else{
				nextTx.setBackgroundResource(R.drawable.btn_cannot_click);
				nextTx.setClickable(false);
			}
        }};
    
    /**
     * 点击事件
     * */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.customTx:
				// Any connection flag other than 2 stops here, before the input is even read.
				if(NetworkUtil.getConnFlag()!=2){
					ShowPromptDialog(this, getResources().getString(R.string.network_not_connect), getResources().getString(R.string.knowed), null);
					return;
				}
				phoneNum = phoneEdi.getText().toString().trim();
				//判断手机号是否正确
				if(!ValidatorTool.isMobileNO(phoneNum)){
					showToast(getResources().getString(R.string.please_enter_the_correct_phonenumber));
					phoneEdi.requestFocus();
					return;
				}else{
					// The button is disabled while the request runs so repeated taps can't start
					// parallel requests. msgHandler re-enables it on every outcome except success.
					nextTx.setBackgroundResource(R.drawable.btn_cannot_click);
					nextTx.setClickable(false);
					createMsgThread();
				}	
				break;
			case R.id.agreeBox:
				if(agreedBox.isChecked()){
					// Ticking the box enables the button only if text has already been typed; temp
					// is null before the first edit.
					if(temp!=null&&temp.length()>0){
						nextTx.setBackgroundResource(R.drawable.selector_customer_btn);
						nextTx.setClickable(true);
					}
				}else{
					nextTx.setBackgroundResource(R.drawable.btn_cannot_click);
					nextTx.setClickable(false);
				}
				break;
			case R.id.tv_law:
				Intent law = new Intent(this,LawActivity.class);
				startActivity(law);
				break;
			case R.id.back:
				finish();
				break;
		}
	}
	
	/**
	 * 请求发送短信验证码
	 */
	private void createMsgThread() {
		// 获取当前系统时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The timestamp is formatted once on the UI thread and captured by the worker as a final
		// string.
		final String date = sDateFormat.format(new Date());
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String resultCode = client.createMessageSeq(phoneNum, date, "1");
				if(resultCode==null){
					msgHandler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					// For example, "2" becomes FLAG_EXIST and "0" becomes FLAG_FAILURE. A returned
					// "3" takes the same path as a null result.
					msgHandler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views while the worker
	 * only posts codes.
	 */
	Handler msgHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FLAG_EXIST://说明用户已经存在
					nextTx.setBackgroundResource(R.drawable.selector_customer_btn);
					nextTx.setClickable(true);
					ShowPromptDialog(RegisterActivity1.this, getResources().getString(R.string.the_user_has_exist), "\u77e5\u9053\u4e86", null);
					errorCount = 0;//重新计数
					break;
				case FLAH_SUCCESS://获得随机验证码成功
					showToast(getResources().getString(R.string.Verificationcode_has_been_issued));
					// On success the button stays disabled, and the number is forwarded under the
					// "phoneNum" extra that RegisterActivity2 reads.
					Intent intent = new Intent(getApplicationContext(),RegisterActivity2.class).putExtra("phoneNum", phoneNum);
					startActivity(intent);
					errorCount = 0;
					break;
				case FLAG_FAILURE:
					nextTx.setBackgroundResource(R.drawable.selector_customer_btn);
					nextTx.setClickable(true);
					ShowPromptDialog(RegisterActivity1.this, getResources().getString(R.string.verificationcode_acquisition_failure), "\u77e5\u9053\u4e86", null);
					errorCount = 0;//重新计数
					break;
				case FLAG_CONNECT_FAILURE:
					// For example, failures raise the count to 1 and then 2, and each retries. The
					// third failure makes it 3, which shows the toast and resets the count.
					errorCount++;
					if(errorCount<3){
						createMsgThread();
					}else{
						nextTx.setBackgroundResource(R.drawable.selector_customer_btn);
						nextTx.setClickable(true);
						showToast(getResources().getString(R.string.not_connect_to_server));//连接服务器失败
						errorCount = 0;//重新计数
					}
					break;
			}
		};
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	};
}
