/*
 * Builds a file cloud signature off the main thread and delivers it on the main thread.
 * doInBackground calls FileCloudSign.appSign with the BizService constants and an expiry time. For
 * a non-empty result, onPostExecute stores the signature through BizService.updateSign when no
 * file id was given, then passes it to the listener. The listener is called only when a signature
 * was produced, and only if one was supplied.
 */
package cn.allezo.camera.tencentyun.player.up;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.myqcloud.filecloud.FileCloudSign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 更新signature 异步任务。
 * 
 */
public class UpdateSignTask extends AsyncTask<Void, Integer, String> {
	final static private String TAG = UpdateSignTask.class.getSimpleName();

	private ProgressDialog mDialog;
	private OnGetSignListener mListener;
	private Context mContext;
	private String mAppid;
	private String mUserid;
	private String mSecretId;
	private String mFileId;
	private String mBucket;

	public UpdateSignTask(Context context, String appid, String userid,
			String secretId, String bucket, String fileId,
			OnGetSignListener listener) {
		super();
		mContext = context;
		mAppid = appid;
		mUserid = userid;
		mSecretId = secretId;
		mFileId = fileId;
		mBucket = bucket;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	private String encodeUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				url = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Expiry is in Unix seconds, and 2592000 s is 30 days, so a call at 1,700,000,000 s gives
		// expired = 1,702,592,000.
		final long timeDelta = 2592000;
		long expired = System.currentTimeMillis() / 1000 + timeDelta;

		// The signature is read back from this buffer after appSign returns; if it stays empty,
		// onPostExecute does nothing.
		StringBuffer mySign = new StringBuffer("");
		FileCloudSign.appSign(BizService.APPID, BizService.SECRETID,
				BizService.SECRETKEY, expired, BizService.USERID, mySign);
		Log.e("签名", "签名签名签名");
		return mySign.toString();
	}

	@Override
	protected void onPostExecute(String sign) {

		Log.e(TAG, "  更新签名  update sign response");
		if (!TextUtils.isEmpty(sign)) {
			// A non-empty file id skips the shared update but still lets the listener receive the
			// signature.
			if (TextUtils.isEmpty(mFileId)) {
				BizService.getInstance().updateSign(mAppid, mUserid, mSecretId,
						mBucket, sign);
			}

			if (mListener != null) {
				mListener.onSign(sign);
			}
		}
	}

	public interface OnGetSignListener {
		void onSign(String sign);
	}
}
