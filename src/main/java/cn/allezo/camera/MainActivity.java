/*
 * Hosts the app's four main tabs as fragments switched by a radio group, signs the stored user in
 * on start and checks for an app update. The fragments list keeps one fragment per tab in fixed
 * slots 0 to 3. onCheckedChanged refills a slot when no tagged fragment exists, and showFragment
 * hides the other three slots while adding or showing the chosen one. After a successful login a
 * chain of worker threads runs, relayed through the handler: GetImageUrlThread fetches an avatar
 * URL, LoadImagThread downloads and caches the image, then GetNicklThread fetches the nickname and
 * refreshes MineFragment. A connectivity receiver resets the network flag and starts a checking
 * service on each change.
 */
package cn.allezo.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.activity.UpdateActivity;
import cn.allezo.camera.common.UserApp;
import cn.allezo.camera.common.VersionInfo;
import cn.allezo.camera.fragment.CarShareFragment;
import cn.allezo.camera.fragment.DeviceFragment;
import cn.allezo.camera.fragment.MediaFragment;
import cn.allezo.camera.fragment.MineFragment;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面</p>
 * **/
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	/**  被识别的 TAG*/
	private static final String TAG = MainActivity.class.getSimpleName();
	/** 广播Receiver*/
	private NetWorkChangReceiver netWorkChangReceiver;
	private RadioGroup radioGroup;
	/** 碳享*/
	private CarShareFragment carShareFragment;
	/** 记录仪*/
	private DeviceFragment deviceFragment;
	/** 媒体*/
	private MediaFragment mediaFragment;
	/** 我的*/
	private MineFragment mineFragment;
	
	private FragmentManager fragmentManager;

	/**
	 * Fragment manager tags, one per tab; lookups by these tags are how an added tab fragment is
	 * found again, so they must stay distinct.
	 */
	private final String TAG_CarShareFragment = "TAG_CarShareFragment";
	
	private final String TAG_DeviceFragment = "TAG_DeviceFragment";

	private final String TAG_MediaFragment = "TAG_MediaFragment"; 

	private final String TAG_MineFragment = "TAG_MineFragment";
	
	/**
	 * Slot i holds the fragment for tab i (0 car share, 1 device, 2 media, 3 mine); showFragment
	 * reads three slots on every call, so the list must keep exactly four entries.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Public static reference to the current instance, set in onCreate.
	 */
	public static FragmentActivity activity;

	/**下载图片地址 */
	private String imgUrl;
	
	/**
	 * Message codes for handler; any code not matched by a case is treated as the login result in
	 * the default branch.
	 */
	private final int FLAG_LOAD_IMG = 3;
	
	private final int FLAG_GET_NICK = 5;
	
	/**登录的用户名和密码 */
	private String phoneNum,pwd;
	private String nickName;
	/**登录成功下载头像*/	
	private Handler handler = new Handler(){
		// The handler is created with the activity on the main thread, so the worker threads send
		// messages here to start the next step of the chain.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FLAG_LOAD_IMG:
				Logger.d(TAG, "<<<==加载头像==>>>");
				new LoadImagThread().start();
				break;
			case FLAG_GET_NICK:
				Logger.d(TAG, "<<<==获取昵称==>>>");
				new GetNicklThread().start();
				break;
			case BaseApplication.FLAG_CONNECT_FAILURE:
				Logger.d(TAG,"<<<==FLAG_CONNECT_FAILURE==>>>");
				break;
			default:
				// Any other message is read as the login result: obj must be a non-null Long,
				// where 0 means failure and any other value means success.
				Long msgId = (Long)msg.obj;
				if(msgId == 0){
					Logger.d(TAG,"<<<==登陆失败==>>>");
				}else{
					Logger.d(TAG,"<<<==登陆成功==>>>");
					// Keeps the credentials that were just accepted on the application object,
					// then starts the avatar chain.
					mappApplication.isLogin = true;
					mappApplication.setPhoneNum(phoneNum);
					mappApplication.setPassword(pwd);
					new GetImageUrlThread().start();
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		initView();
		initData();
		
		// The connectivity receiver is registered 10 seconds after creation, unless the activity
		// is gone by then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!isDestroyed()) registerReceiver();
			}
		}, 10000);
		
		// 检查App更新
		System.out.println("========mappApplication.getUnUpdatVersion========="+mappApplication.getUnUpdatVersion());
		// The value from getUnUpdatVersion is passed along with the listener; the outcome comes
		// back through onUpdateCheckListener.
		mappApplication.VersionUpdateTask(onUpdateCheckListener, mappApplication.getUnUpdatVersion());
	} 

	private void initData() {
		// Fresh instances fill all four slots first, so the list has four entries even when
		// nothing was restored.
		carShareFragment = new CarShareFragment();
		deviceFragment = new DeviceFragment();
		mediaFragment = new MediaFragment();
		mineFragment = new MineFragment();
		fragments.add(0, carShareFragment);
		fragments.add(1, deviceFragment);
		fragments.add(2, mediaFragment);
		fragments.add(3, mineFragment);
		// After a recreation the fragments restored under their tags take their slots, so the ones
		// on screen are the ones that showFragment hides.
		String[] tags = {TAG_CarShareFragment, TAG_DeviceFragment, TAG_MediaFragment, TAG_MineFragment};
		for (int i = 0; i < tags.length; i++) {
			Fragment restored = getSupportFragmentManager().findFragmentByTag(tags[i]);
			if (restored != null) fragments.set(i, restored);
		}
		// Must be set before the radio button below is checked, because checking it fires
		// onCheckedChanged, which uses fragmentManager.
		fragmentManager = getSupportFragmentManager();
		((RadioButton) findViewById(R.id.recoderRb)).setChecked(true);
		// 进入程序自动登陆
		mappApplication = BaseApplication.getInstance();
		phoneNum = mappApplication.getPhoneNum();
		pwd = mappApplication.getPassword();
		Logger.d(TAG, "phone is:"+phoneNum);
		// Auto-login runs only when both stored phone number and password are non-empty and the
		// connection flag equals 2; otherwise the screen stays signed out.
		if (phoneNum.equals("") || pwd.equals("")) {
			return;
		}
		if(NetworkUtil.getConnFlag() != 2){
			Logger.d(TAG,"<<<==网络未连接==>>>");
			return;
		}
		// The login result comes back as a message to the handler's default branch.
		mappApplication.login(phoneNum,pwd,handler);
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
	}



	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.setPriority(1000);
		// One receiver instance is reused, so onDestroy unregisters the same object that was
		// registered.
		if (netWorkChangReceiver == null) {
			netWorkChangReceiver = new NetWorkChangReceiver();
		}
		registerReceiver(netWorkChangReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.carshareRb:
			// Each case looks up its tab by tag. If the manager has none yet, the slot is replaced
			// with a new instance, so the fragment that gets added is the same object the list
			// holds.
			carShareFragment = (CarShareFragment) fragmentManager.findFragmentByTag(TAG_CarShareFragment);
			if (carShareFragment == null) {
				fragments.remove(0);
				carShareFragment = new CarShareFragment();
				fragments.add(0, carShareFragment);
			}
			showFragment(carShareFragment,TAG_CarShareFragment,0);
			break;
		case R.id.recoderRb:
			deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag(TAG_DeviceFragment);
			if (deviceFragment == null) {
				fragments.remove(1);
				deviceFragment = new DeviceFragment();
				fragments.add(1, deviceFragment);
			}
			showFragment(deviceFragment,TAG_DeviceFragment,1);
			break;
		case R.id.carRb:
			mediaFragment = (MediaFragment) fragmentManager.findFragmentByTag(TAG_MediaFragment);
			if (mediaFragment == null) {
				fragments.remove(2);
				mediaFragment = new MediaFragment();
				fragments.add(2, mediaFragment);
			}
			showFragment(mediaFragment,TAG_MediaFragment,2);
			break;
		case R.id.mineRb:
			mineFragment = (MineFragment) fragmentManager.findFragmentByTag(TAG_MineFragment);
			if (mineFragment == null) {
				fragments.remove(3);
				mineFragment = new MineFragment();
				fragments.add(3, mineFragment);
			}
			showFragment(mineFragment,TAG_MineFragment,3);
			break;
		}
	}

	
	/**
	 * Builds the indices 0 to 3 and removes the chosen one; remove(int) removes by position, which
	 * here equals the value. For order 2 the list becomes [0, 1, 3], and those three slots are
	 * hidden. A fragment not yet added is added to the container under its tag so later lookups
	 * find it; an added one is only shown.
	 */
	private void showFragment(Fragment fragment,String tag,int order) {
		List<Integer> integers = new ArrayList<Integer>();
		integers.add(0, 0);
		integers.add(1, 1);
		integers.add(2, 2);
		integers.add(3, 3);
		integers.remove(order);
		if (fragment.isAdded() == false) {
			fragmentManager.beginTransaction()
					.hide(fragments.get(integers.get(0)))
					.hide(fragments.get(integers.get(1)))
					.hide(fragments.get(integers.get(2)))
					.add(R.id.container, fragment,tag).commit();
		}else {
			fragmentManager.beginTransaction()  
			 		.hide(fragments.get(integers.get(0)))
				  	.hide(fragments.get(integers.get(1)))
			 		.hide(fragments.get(integers.get(2)))
			 		.show(fragment).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "<<<==onActivityResult==>>>");
		// A result code of 1 from a child activity is taken as a new login. Only the phone number
		// is reloaded here before the avatar chain restarts.
		if(resultCode == 1){
			Logger.d(TAG, "<<<==登陆后更新头像和昵称==>>>");
			phoneNum = mappApplication.getPhoneNum();
			//登陆成功加载头像
			new GetImageUrlThread().start();
		}
	}

	/**
	 * Calls the web service off the main thread. A null, empty or "anyType{}" reply means no
	 * avatar, and the chain stops there, so the nickname step is not reached either.
	 */
	class GetImageUrlThread extends Thread {
		public void run() {
			if(mappApplication.getPhoneNum() == null || mappApplication.getPhoneNum().equals("")){
				return;
			}
			WebwerviceClient client = new WebwerviceClient();
			imgUrl = client.downloadImage(mappApplication.getPhoneNum());
			Logger.d(TAG, "imgUrl:"+imgUrl);
			if (null != imgUrl && !imgUrl.equals("") && !imgUrl.equals("anyType{}")) {
				handler.sendEmptyMessage(FLAG_LOAD_IMG);
			}
		}
	}

	class GetNicklThread extends Thread {
		public void run() {
			// Skips the lookup when there is no phone number or the connection flag is not 2.
			if (TextUtils.isEmpty(phoneNum)) return;
			if(NetworkUtil.getConnFlag()!=2) return;
			WebwerviceClient client = new WebwerviceClient();
			UserApp userApp = client.findUserApp(phoneNum);
			if (userApp != null) {
				nickName = userApp.getUser_name();
				// The nickname is stored only when it is non-null and differs from the phone
				// number. MineFragment is still asked to refresh whenever a user record came back
				// and the fragment is attached.
				if(nickName!=null&&!nickName.equals(phoneNum))
					mappApplication.setNickName(nickName);
				
				// 查找MineFragment
				mineFragment = (MineFragment) fragmentManager.findFragmentByTag(TAG_MineFragment);
				if(mineFragment!=null && mineFragment.isAdded()){
					Logger.d(TAG,"<<<==mineFragment!=null&&mineFragment.isAdded==>>>");
					mineFragment.updateHeadAndNick();
				}
			}
		}
	}

	class LoadImagThread extends Thread {
		public void run() {
			try {
				// Uses the imgUrl stored by GetImageUrlThread. The bitmap is decoded and cached
				// only on an HTTP 200 response.
				URL url = new URL(imgUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(10000);
				InputStream inputStream = conn.getInputStream();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Bitmap bitmap=BitmapFactory.decodeStream(inputStream);
					ImageUtil.savaeLocalCach(bitmap);
					Logger.d(TAG,"<<<==头像加载完毕 存入本地缓存==>>>");
				}
				inputStream.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs whether or not the download succeeded, so the nickname is fetched even without
			// an avatar.
			handler.sendEmptyMessage(FLAG_GET_NICK);
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering fails when the receiver was never registered, for example when the
        // activity is destroyed within the first 10 seconds; that case is only logged.
        try {
			unregisterReceiver(netWorkChangReceiver);
		} catch (Exception e) {
			Logger.e(TAG, "<<<==unregisterReceiver failure==>>>");
		}
    }
	
	
	/**
	 * Counts back presses. The first press shows a toast and schedules a reset to 0 after 1200 ms;
	 * a second press inside that window finishes the activity.
	 */
	private int backKeyCount;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyCount++;
			if (backKeyCount == 1) {
				showToast(getResources().getString(R.string.once_again_exit));
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						backKeyCount = 0;
						cancleToast();
					}
				}, 1200);
			}else {
				finish();
			}
		}else{
			// Keys other than back get the default handling and its return value.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
	
	/**
	 * Static, so it holds no reference to the activity. On each connectivity change it sets the
	 * connection flag to 0 and starts NetworkCheckService.
	 */
	static class NetWorkChangReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "<<<==网络状态改变==>>>");
			NetworkUtil.setConnFlag(0);
			Intent intentService = new Intent(context, NetworkCheckService.class);
			context.startService(intentService);
		}
	}
	
	// 升级提示监听
	final BaseApplication.OnUpdateCheckListener onUpdateCheckListener = new BaseApplication.OnUpdateCheckListener(){

		@Override
		public void getVersionInfo(final VersionInfo versionInfo) {
			Logger.d(TAG, "<<<==有可升级的APP==>>>");
			// The activity start is posted to the UI thread so it works whatever thread delivers
			// the callback; the VersionInfo is passed as the "versionInfo" extra.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent= new Intent(MainActivity.this, UpdateActivity.class);
					intent.putExtra("versionInfo", versionInfo);
					startActivity(intent);
				}
			});
		}

		@Override
		public void isNewestVerison() {
			Logger.d(TAG, "<<<==APP 版本已是最新==>>>");
		}
		
	};
	
	
}
