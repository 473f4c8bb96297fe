/*
 * Shows the bitmap held by BaseApplication in a ClipImageView1 for cropping. Tapping the options
 * text crops it and uploads the crop, named as the phone number plus .jpg. The upload runs on a
 * plain background thread. Its result code is posted to a main-thread Handler, which dismisses the
 * dialog, shows a toast and finishes, or retries for a null result until the third attempt.
 * isUploading, bitmap, progressDialog and errorCount are shared by the click handler, the worker
 * thread and the Handler. For that reason, uploadThread creates the dialog before starting the
 * worker that will post the result.
 */
package cn.allezo.camera.uploadicon.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

public class CameraActivity extends BaseActivity {
	final String TAG = "PictureActivity";
	private ClipImageView1 imageView;
	private Bitmap bitmap;
	private TextView tv_upload;
	/**
	 * Taps are ignored while this is true; it is cleared only when the network check fails, since
	 * success and failure finish the activity.
	 */
	private boolean isUploading;

	private String phoneNum;
	private ProgressDialog progressDialog;
	private BaseApplication mApplication;
	/**
	 * Counts null results from uploadImage across retries and is never reset here, so at most
	 * three attempts run per activity instance.
	 */
	private int errorCount;
	// 上传失败
	private final int FLAG_FAILURE = 0 ;
	// 上传成功
	private final int FLAG_SUCCESS = 1 ;
	// 未获取到网络连接
	private final int FLAG_CONNECT_FAILURE = 8 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mApplication = BaseApplication.getInstance();
		initView();
		initData();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(onBackListener);
		findViewById(R.id.file_manage_titile).setVisibility(View.GONE);
		tv_upload = (TextView) findViewById(R.id.tv_options);
		tv_upload.setText(R.string.selection);
		tv_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isUploading) {
					// The crop is kept in the field because both the worker thread and the success
					// branch read it later.
					bitmap = imageView.clip();
					uploadThread();
				}
			}
		});
	}

	private void initData() {
		
		phoneNum = mApplication.getPhoneNum();
		imageView = (ClipImageView1) findViewById(R.id.src_pic1);
		Intent intent = getIntent();
		if (intent != null) {
			// This local shadows the field, which stays null until a crop is taken on tap.
			Bitmap bitmap = mApplication.getBitmap();
			imageView.setImageBitmap(bitmap);
		}
	}

	final View.OnClickListener onBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * A connection flag other than 2 stops the upload with a toast; otherwise a modal dialog is
	 * shown and the worker thread is started.
	 */
	public void uploadThread() {
		// 网络未连接，弹框提示
		if (NetworkUtil.getConnFlag() != 2) {
			showToast(getResources().getString(R.string.network_not_connect));
			isUploading = false;
		} else {
			isUploading = true;
			progressDialog = ProgressDialog.show(CameraActivity.this, null,getResources().getString(R.string.upload_ing));
			progressDialog.setCancelable(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					WebwerviceClient client = new WebwerviceClient();
					String resultCode = client.uploadImage(phoneNum + ".jpg",phoneNum, bitmap);
					Logger.d(TAG, "resultCode:" + resultCode);
					if (resultCode == null) {
						handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
					} else {
						// The server code is used directly as msg.what. "0" and "1" map to failure
						// and success, and any other number is taken as a failure.
						handler.sendEmptyMessage(Integer.parseInt(resultCode));
					}
				}
			}).start();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 上传失败
			case FLAG_FAILURE:
			default:
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.upload_failure));
				finish();
				break;
			// 上传成功
			case FLAG_SUCCESS:
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.upload_success));
				ImageUtil.savaeLocalCach(bitmap);
				mApplication.removeCach();
				finish();
				break;
			// 网络未连接
			case FLAG_CONNECT_FAILURE:
				// Trace: the first null result sets errorCount to 1 and retries, the second sets
				// it to 2 and retries, and the third sets it to 3 and gives up. Each retry re-runs
				// the network check, which can end it with a toast.
				errorCount++;
				if (errorCount < 3) {
					progressDialog.dismiss();
					uploadThread();
				} else {
					progressDialog.dismiss();
					showToast(getResources().getString(R.string.not_connect_to_server));
					finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
