/*
 * Lets the user change their nickname. After ValidatorTool.isNick and the connection check pass,
 * the save button is disabled and modifyNickThread calls the web service on a worker thread. The
 * worker posts the numeric result code to handler. On the main thread the handler dismisses the
 * progress dialog and handles each case: success stores the nickname in the application and
 * finishes, failure re-enables save, and a null result counts as a connection failure that is
 * retried. errorCount is shared across retries and reset when the request ends.
 */
package cn.allezo.camera.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

public class ModifyNickActivity extends BaseActivity implements View.OnClickListener{
	private EditText input_edi;
	final String TAG = ModifyNickActivity.class.getSimpleName();
	private BaseApplication mApplication;
	private ProgressDialog progressDialog;
	/**
	 * The service's result string is parsed straight into msg.what, so these values must match its
	 * codes. FLAG_CONNECT_FAILURE is only sent locally, for a null result.
	 */
	private final int FLAG_FAILURE = 0;
	private final int FLAG_SUCCESS = 1;
	private final int FLAG_CONNECT_FAILURE = 8;
	private String nickName;
	private TextView tv_title;
	private TextView tv_save;
	/**
	 * Consecutive connection failures: failures 1 and 2 retry, failure 3 shows the error, so the
	 * request runs at most three times in a row.
	 */
	private int errorCount;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// onPause may already have released the dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
				case FLAG_SUCCESS:
					errorCount = 0;
					showToast(getResources().getString(R.string.nick_modify_success));
					// obj is the nickname captured when the request started, not the current field
					// text.
					mApplication.setNickName((String)msg.obj);
					finish();
					break;
				case FLAG_FAILURE:
					errorCount = 0;
					showToast(getResources().getString(R.string.nick_modify_failure));
					// Save was disabled in savaNick, so this path and the final connection failure
					// re-enable it.
					tv_save.setClickable(true);
					break;
				case FLAG_CONNECT_FAILURE:
					errorCount++;
					if(errorCount < 3){
						// A retry re-reads the field and opens a new progress dialog, and save
						// stays disabled.
						modifyNickThread();
					}else{
						showToast(getResources().getString(R.string.not_connect_to_server));
						errorCount = 0;
						tv_save.setClickable(true);
					}
					break;
				default:
					break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifynick);
		mApplication = BaseApplication.getInstance();
		initView();
	}

	private void initView(){
		input_edi = (EditText)findViewById(R.id.inputEdi);
		tv_title = (TextView)findViewById(R.id.file_manage_titile);
		tv_save = (TextView)findViewById(R.id.tv_options);
		findViewById(R.id.back).setOnClickListener(this);
		tv_save.setOnClickListener(this);

		tv_title.setText(R.string.set_nick);
		tv_save.setText(R.string.save);

		// The current nickname is shown as a hint, so the field starts empty. An empty nickname is
		// replaced by a prompt string.
		nickName = mApplication.getNickName();
		if(nickName.equals(""))
			nickName = getResources().getString(R.string.please_input_nick_youwant);
		input_edi.setHint(nickName);

	}


	private void savaNick(){
		nickName = input_edi.getText().toString();
		if(!ValidatorTool.isNick(nickName)){
			String message = getResources().getString(R.string.nick_rule);
			String knowedStr = getResources().getString(R.string.knowed);
			ShowPromptDialog(this,message,knowedStr,null);
		}else{
			if(NetworkUtil.getConnFlag() !=2){
				showToast(getResources().getString(R.string.network_not_connect));
			}else{
				// Disabling save stops a second request while one is running. The handler turns it
				// back on.
				tv_save.setClickable(false);
				modifyNickThread();
			}
		}
	}

	//修改昵称线程
	public void modifyNickThread(){
		// Read on the main thread before the worker starts, so the worker itself never touches the
		// view.
		final String modifyNick = input_edi.getText().toString();
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.saveing_nick));
		progressDialog.setCancelable(false);
		new Thread(){
			public void run(){
				WebwerviceClient client = new WebwerviceClient();
				String resultCode = client.updateUserName(mApplication.getPhoneNum(),modifyNick);
				if(resultCode == null){
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					Message msg = handler.obtainMessage();
					msg.obj = modifyNick;
					// The result must parse as an integer. For example, "1" becomes FLAG_SUCCESS
					// and selects that case in handleMessage.
					msg.what = Integer.parseInt(resultCode);
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog.cancel();
			// Clearing the field makes a message that arrives later skip the dismiss in
			// handleMessage.
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.tv_options:
				savaNick();
				break;
		}
	};

}
