/*
 * Process-wide holder of the upload account values and one UploadManager. getInstance creates the
 * single object on first use. init must run before changeUploadEnv or getUploadManager, which
 * otherwise find no manager. updateSign rewrites the public static fields and authorises again.
 * Because init reads those fields, a sign updated before init is also the one init uses.
 */
package cn.allezo.camera.tencentyun.player.up;

import android.content.Context;

import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;

/**
 * The app's access to the Tencent picture cloud: its account ids, the current sign and the
 * one UploadManager. Placeholder ids; the real ones come with the app's cloud account.
 */
public class BizService {
	public static String APPID = "10000000";
	public static String USERID = "0";
	public static String SECRETID = "YOUR_TENCENT_SECRETID";
	public static String SECRETKEY = "YOUR_TENCENT_SECRETKEY";
	public static String BUCKET = "samoonpics";
	public static String SIGN = "";

	private static BizService sInstance;
	private UploadManager mUploadManager;

	private BizService() {
	}

	/**
	 * synchronized so two threads calling it for the first time cannot make two instances.
	 */
	public static synchronized BizService getInstance() {
		if (sInstance == null) {
			sInstance = new BizService();
		}
		return sInstance;
	}

	/**
	 * Creates the upload manager once, authorised with the ids and the last sign.
	 */
	public void init(Context context) {
		// Later calls do nothing, so a new sign must go through updateSign instead.
		if (mUploadManager == null) {
			UploadManager.authorize(APPID, USERID, SIGN);
			mUploadManager = new UploadManager(context.getApplicationContext(), "");
		}
	}

	public void changeUploadEnv(Const.ServerEnv env) {
		mUploadManager.setServerEnv(env);
	}

	/**
	 * Keeps a new sign and authorises further uploads with it.
	 */
	public void updateSign(String appid, String userid, String secretId, String bucket, String sign) {
		APPID = appid;
		USERID = userid;
		SECRETID = secretId;
		BUCKET = bucket;
		SIGN = sign;
		UploadManager.authorize(appid, userid, sign);
	}

	public UploadManager getUploadManager() {
		return mUploadManager;
	}
}
