/*
 * Holds the app-wide network state in connFlag and sets it by probing the server with a single
 * HTTP GET; when the server is reachable, the application's connection listener is also called.
 * connFlag is volatile, so a value written by the probing thread is seen by other threads.
 * isNetWorkConnected blocks for up to the two 3 s timeouts.
 */
package cn.allezo.camera.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.BaseApplication.OnNetWorkConnectionListener;

/**
 * 网络状态：0 未知，1 无网络（服务器不可达），2 服务器可连接
 */
public class NetworkUtil {

	private static final String TAG = NetworkUtil.class.getSimpleName();

	private static volatile int connFlag = 0;

	public static int getConnFlag() {
		return connFlag;
	}

	public static void setConnFlag(int flag) {
		connFlag = flag;
	}

	/**
	 * 访问服务器检测连接（阻塞，在子线程调用）；可连接时通知应用的网络监听
	 */
	public static boolean isNetWorkConnected(Context context) {
		boolean reachable = false;
		HttpURLConnection conn = null;
		try {
			// The server base comes from the allezo.server system property when it is set, and
			// otherwise from the built-in default.
			URL url = new URL(System.getProperty("allezo.server", "http://203.0.113.10:8080/synfirst/"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setRequestMethod("GET");
			// 只要服务器有 HTTP 应答即可
			conn.getResponseCode();
			// This line runs only if getResponseCode returned; an IOException there or earlier,
			// such as a refused connection or either timeout, leaves reachable false.
			reachable = true;
		} catch (IOException e) {
			Logger.e(TAG, "<<<==服务器无法连接==>>>" + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		connFlag = reachable ? 2 : 1;
		Logger.d(TAG, "connFlag:" + connFlag);
		if (reachable) {
			OnNetWorkConnectionListener listener = BaseApplication.getInstance().getNetWorkConnectionListener();
			if (listener != null) {
				listener.isNetWorkConnected();
			}
		}
		return reachable;
	}
}
