/*
 * Shows one image in a ZoomImageView, loaded through the shared ImageLoader from the "url" extra,
 * and closes the screen on a single tap.
 */
package cn.allezo.camera.carshare;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.utils.ZoomImageView;
import cn.allezo.cameradv.R;

public class ShowOriginalImgActivity extends BaseActivity implements ZoomImageView.OnSingleTapConfirmedListener{

	private ZoomImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_originalimg);
		initView();
		initDate();
	}

	private void initDate() {
		String url = getIntent().getExtras().getString("url");
		int screenWidth = MyUtils.getScreenMetrics(this).widthPixels;
		// The image is requested at half the screen width, with a height of 9/16 of that. For
		// example, a 1080 px screen gives 540 x 303.
		int mImageWidth = (int) (screenWidth*0.5);
		int mImageHeight = (int) (mImageWidth * 0.5625);
		ImageLoader  imageLoader = BaseApplication.getInstance().getLoader();
		imageLoader.bindBitmap(url, image, mImageWidth, mImageHeight, true, null);
	}

	private void initView() {
		image = (ZoomImageView) findViewById(R.id.image);
		// The tap listener is attached only 600 ms after creation, so taps before then do not
		// close the screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				image.setOnSingleTapConfirmedListener(ShowOriginalImgActivity.this);
			}
		}, 600);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSingleTapConfirmed() {
		// Detaching the listener first means another tap during finishing does not call finish
		// again.
		image.setOnSingleTapConfirmedListener(null);
		finish();
	}
}
