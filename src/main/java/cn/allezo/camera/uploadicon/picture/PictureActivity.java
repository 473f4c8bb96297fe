/*
 * Loads the picture whose Uri arrives in the originalUri extra, scales it with the screen width as
 * both target sizes, and shows it in a ClipImageView2 for cropping. Tapping the options text crops
 * the image and uploads it on a background thread, named as the phone number plus .jpg. The result
 * code is posted to a main-thread Handler. That Handler dismisses the progress dialog, shows a
 * toast and finishes, or retries for a null result until the third attempt. The click handler, the
 * worker thread and the Handler share isUploading, bitmap, progressDialog and errorCount. onPause
 * dismisses any dialog that is still showing.
 */
package cn.allezo.camera.uploadicon.picture;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

public class PictureActivity extends BaseActivity {
    private final String TAG = PictureActivity.class.getSimpleName();
    private ClipImageView2 imageView;
    private Bitmap bitmap;
    private TextView tv_upload;
    private boolean isUploading;

    private String phoneNum;
    private ProgressDialog progressDialog;
    private BaseApplication mApplication;
    private int errorCount ;
    // 上传失败
    private final int FLAG_FAILURE = 0 ;
    // 上传成功
    private final int FLAG_SUCCESS = 1 ;
    // 未获取到网络连接
    private final int FLAG_CONNECT_FAILURE = 8 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        // imageView must be found before initData runs, because initData writes the loaded image
        // into it.
        imageView = (ClipImageView2) findViewById(R.id.src_pic);
        initData();
        initView();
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
                    bitmap = imageView.clip();
                    uploadThread();
                }
            }
        });

    }
    private void initData() {
    	mApplication = BaseApplication.getInstance();
        phoneNum = mApplication.getPhoneNum();
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getParcelableExtra("originalUri");
            ContentResolver cr = this.getContentResolver();  
            // Any failure to read or scale the image is only printed, which leaves the crop view
            // without an image while the tap handler is still installed.
            try {  
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri); 
                // The screen width is used for both target sizes, e.g. 1080 by 1080 on a screen
                // 1080 pixels wide.
                int mImageWidth=MyUtils.getScreenMetrics(this).widthPixels;
                bitmap = ImageUtil.zoomBitmap(bitmap, mImageWidth, mImageWidth);
                imageView.setImageBitmap(bitmap);
            }  
            catch (Exception e) {  
                e.printStackTrace();
            }
        }
    }
    final View.OnClickListener onBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private void uploadThread() {
    	// 网络未连接，弹框提示
		if (NetworkUtil.getConnFlag() != 2) {
			showToast(getResources().getString(R.string.network_not_connect));
			isUploading = false;
		} else {
            // Set before the dialog and thread so a second tap during the upload is ignored; it is
            // cleared only when the network check fails.
            isUploading=true;
            progressDialog = ProgressDialog.show(PictureActivity.this, null,getResources().getString(R.string.upload_ing));
            // Non-cancelable, so the dialog stays up until the Handler dismisses it.
            progressDialog.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                	WebwerviceClient client = new WebwerviceClient();
                	
					String resultCode = client.uploadImage(phoneNum + ".jpg",
							phoneNum, bitmap);
					if (resultCode == null) {
						handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
					} else {
						// The server code becomes msg.what. "0" and "1" map to failure and
						// success, and other numbers are taken as a failure.
						handler.sendEmptyMessage(Integer.parseInt(resultCode));
					}
                }
            }).start();
        }
    }
    
    /**
     * Built on the main thread with the default constructor, so messages sent from the worker
     * thread are handled on that thread, where views and the dialog can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 上传失败
			case FLAG_FAILURE:
			default:
				errorCount = 0;
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.upload_failure));
				finish();
				break;
			// 上传成功
			case FLAG_SUCCESS:
				errorCount = 0;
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
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
