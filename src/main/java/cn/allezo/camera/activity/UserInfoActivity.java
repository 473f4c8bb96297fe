/*
 * Shows the signed-in user's phone number, nickname and portrait, and lets the user change the
 * nickname, replace the portrait or log out. onResume reloads the text and the portrait from the
 * shared application object every time the screen comes back, so edits made in other screens show
 * up here. Tapping the upload row opens a bottom popup whose options start the camera (request 1)
 * or a gallery picker (request 0). onActivityResult then passes the chosen image to
 * PictureActivity, or decodes the photo into the application and opens CameraActivity. Upload and
 * logout are refused unless NetworkUtil.getConnFlag() returns 2.
 */
package cn.allezo.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.carshare.loader.ImageResizer;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.uploadicon.camera.CameraActivity;
import cn.allezo.camera.uploadicon.picture.PictureActivity;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.RoundImageView;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 个人信息界面
 * 
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title, tv_nickName, tv_phoneNum;
	private RelativeLayout nick_layout, upload_layout;
	private Button logoutBt;
	/**
	 * Created on the first showPopMenu call and reused afterwards; its content view is replaced on
	 * every show. The take-photo, gallery and cancel handlers dismiss it, and those views exist
	 * only inside the popup.
	 */
	private PopupWindow mpopupWindow;
	private String nickName, phoneNum;
	private RoundImageView portrait;
	/**
	 * Fixed file that the camera writes its photo to and that request 1 reads back, so each
	 * capture overwrites the previous one.
	 */
	private String mFilePath; // 头像图片存放路径
	private BaseApplication mApplication;
	/**
	 * Screen width in pixels, used as both the target width and the target height when the
	 * captured photo is downsampled.
	 */
	private int mImageWidth;
	private final String TAG = UserInfoActivity.class.getSimpleName();
	public static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		intiView();
		mFilePath = mappApplication.IMAGE_PATH + "icon.dat";
		// Must be set here, because onResume runs after onCreate and dereferences it at once.
		mApplication = BaseApplication.getInstance();
		mImageWidth = MyUtils.getScreenMetrics(this).widthPixels;
	}

	private void intiView() {
		nick_layout = (RelativeLayout) findViewById(R.id.nick_layout);
		tv_nickName = (TextView) findViewById(R.id.nickName);
		tv_phoneNum = (TextView) findViewById(R.id.username_tx);
		tv_title = (TextView) findViewById(R.id.titile);
		portrait = (RoundImageView) findViewById(R.id.portrait_userinfo);
		upload_layout = (RelativeLayout) findViewById(R.id.upload_layout);
		logoutBt = (Button) findViewById(R.id.logout);
		logoutBt.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		nick_layout.setOnClickListener(this);
		upload_layout.setOnClickListener(this);
		tv_title.setText(R.string.personal_info);
	}

	@Override
	protected void onResume() {
		super.onResume();
		phoneNum = mApplication.getPhoneNum();
		nickName = mApplication.getNickName();
		// A missing nickname, an empty nickname and one equal to the phone number are all treated
		// as unset. For example, if the nickname equals the phone number, the row shows the setup
		// prompt instead.
		if (nickName == null || nickName.equals("") || nickName.equals(phoneNum)) {
			nickName = "点击设置昵称";
		}
		tv_phoneNum.setText(phoneNum);
		tv_nickName.setText(nickName);
		// 显示头像
		String path = mApplication.IMAGE_PATH + mApplication.getPhoneNum() + ".dat";
		Bitmap bitmap = ImageUtil.decodeBmp(this, path);
		portrait.setImageBitmap(bitmap);
	}

	/**
	 * 显示PopupWindow，选择上传头像的方式
	 */
	@SuppressWarnings("deprecation")
	private void showPopMenu() {
		View view = View.inflate(getApplicationContext(), R.layout.share_popup_menu, null);
		RelativeLayout takephoto_upload = (RelativeLayout) view.findViewById(R.id.takephoto_layout),
				gallery_upload = (RelativeLayout) view.findViewById(R.id.gallery_layout);
		Button bt_cancle = (Button) view.findViewById(R.id.cancle_uploadp);

		takephoto_upload.setOnClickListener(this);
		gallery_upload.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);

		// The root view fills the screen, so a tap on the area around the menu panel closes the
		// popup.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mpopupWindow.dismiss();
			}
		});
		view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in));
		// The background drawable, combined with focusable and outside-touchable, lets touches
		// outside the content dismiss the window.
		if (mpopupWindow == null) {
			mpopupWindow = new PopupWindow(this);
			mpopupWindow.setWidth(LayoutParams.FILL_PARENT);
			mpopupWindow.setHeight(LayoutParams.FILL_PARENT);
			mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mpopupWindow.setFocusable(true);
			mpopupWindow.setOutsideTouchable(true);
			mpopupWindow.setTouchable(true);
		}
		mpopupWindow.setContentView(view);
		// upload_layout only supplies the window token; the full-size popup is placed at the
		// bottom of the screen.
		mpopupWindow.showAtLocation(upload_layout, Gravity.BOTTOM, 0, 0);
		mpopupWindow.update();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_layout:
			// Any flag value other than 2 shows a toast and does not open the menu.
			if (NetworkUtil.getConnFlag() != 2) {
				showToast(
						getResources().getString(R.string.network_not_connect));
				return;
			}
			showPopMenu();
			break;
		case R.id.nick_layout:
			Intent intent_nick = new Intent(getApplicationContext(), ModifyNickActivity.class);
			startActivity(intent_nick);
			break;
		case R.id.logout:
			if (NetworkUtil.getConnFlag() != 2) {
				showToast(
						getResources().getString(R.string.network_not_connect));
				return;
			}
			String title = getResources().getString(R.string.prompt);
			String message = getResources().getString(R.string.sure_logout);
			String okStr = getResources().getString(R.string.ok);
			String cancleStr = getResources().getString(R.string.cancel);
			// Only the OK callback starts the logout; NO leaves the user signed in.
			ShowMessageDialog(UserInfoActivity.this, title, message, okStr, cancleStr, new BaseApplication.MessageCallBack() {

				@Override
				public void onMessageCallBackOK() {
					logoutThread();
				}

				@Override
				public void onMessageCallBackNO() {

				}
			});
			break;
		case R.id.back:
			finish();
			break;
		// 拍照
		case R.id.takephoto_layout:
			mpopupWindow.dismiss();
			// 相机应用不会自己创建存放目录
			new File(mFilePath).getParentFile().mkdirs();
			Intent takephotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(new File(mFilePath));
			takephotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Request code 1 is handled by case 1 in onActivityResult, which reads the photo back
			// from mFilePath.
			startActivityForResult(takephotoIntent, 1);
			break;
		// 相册选取
		case R.id.gallery_layout:
			mpopupWindow.dismiss();
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
			getAlbum.setType("image/*");
			// Request code 0 is handled by case 0, which forwards the returned content URI.
			startActivityForResult(getAlbum, 0);
			break;
		// 取消上传
		case R.id.cancle_uploadp:
			mpopupWindow.dismiss();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip all handling, including the super call.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 相册选择图片返回
			case 0:
				Logger.d(TAG, "<<<==相册返回的数据==>>>");
				// The gallery result is expected to carry its image URI in data.
				Uri originalUri = data.getData(); // 获得图片的uri
				// 将原始数据传递过去
				Intent intent = new Intent(UserInfoActivity.this, PictureActivity.class);
				intent.putExtra("originalUri", originalUri);
				startActivity(intent);
				break;
			// 相机返回数据
			case 1:
				Logger.d(TAG, "<<<==相机返回数据==>>>");
				FileInputStream is = null;
				try {
					is = new FileInputStream(mFilePath);
					ImageResizer imageResizer = new ImageResizer();
					FileDescriptor fd = is.getFD();
					// 根据屏幕宽度解析图片
					Bitmap bitmap = imageResizer.decodeSampledBitmapFromFileDescriptor(fd, mImageWidth, mImageWidth);
					mappApplication.setBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed on every path, including after decode errors.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Intent intent1 = new Intent(UserInfoActivity.this, CameraActivity.class);
				startActivity(intent1);

				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	

	/**
	 * 退出登录，异步线程执行退出操作
	 */
	public void logoutThread() {
		// The server logout runs off the main thread. Because any exception is caught, the local
		// session is cleared whether or not the request succeeds.
		new Thread() {
			public void run() {
				WebwerviceClient webClient = new WebwerviceClient();
				try {
					webClient.loginOut(BaseApplication.getInstance().getPhoneNum(), null);
					Logger.e(TAG, "<<<==退出登录==>>>");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Clears the login flag, the password and the nickname but keeps the phone number,
				// then closes this screen from the worker thread.
				mApplication.isLogin = false;
				mApplication.setPassword("");
				mApplication.setNickName("");
				finish();
			}
		}.start();
	}

}
