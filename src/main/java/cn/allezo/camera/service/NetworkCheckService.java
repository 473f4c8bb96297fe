/*
 * Each time the service is started, it logs a marker and calls NetworkUtil.isNetWorkConnected with
 * the application context on the IntentService worker thread.
 */
package cn.allezo.camera.service;

import android.app.IntentService;
import android.content.Intent;

import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;

/**
 * @类描述: 检查网络链接
 */
public class NetworkCheckService extends IntentService {
	
	final String TAG = NetworkCheckService.class.getSimpleName();
	
	public NetworkCheckService() {
		super("zzg");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.d(TAG, "<<<==检查网络连接==>>>" );
		NetworkUtil.isNetWorkConnected(getApplicationContext());
	}

}
