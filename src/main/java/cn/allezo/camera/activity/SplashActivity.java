/*
 * Splash screen that initializes the camera API, stores it in the application, prepares folders,
 * resets the network flag, starts the network check service and clears cache, then opens
 * MainActivity after 2.2 seconds.
 */
package cn.allezo.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.cameradv.R;

/**
 * 启动界面
 *
 */
public class SplashActivity extends BaseActivity{
	private BaseApplication mApplication;
	private AVAPIs 			mAvapIs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	    
		mApplication = BaseApplication.getInstance();
		/**摄像头初始化*/
		mAvapIs = AVAPIs.IOCTL_Initialize();
		mApplication.setAvApIs(mAvapIs);
		/**创建所需要的文件夹*/
		mappApplication.CreateDevFilePath();
		// Runs on the main thread only after onCreate returns, so the steps below always happen
		// first.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}, 2200);
		// Screens that require flag 2 treat the network as down until this value changes.
		NetworkUtil.setConnFlag(0);
		//开始检测服务器连接的网络状态
		Intent intentService = new Intent(this, NetworkCheckService.class);
		startService(intentService);
		//移除缓存
		mappApplication.removeCach();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
