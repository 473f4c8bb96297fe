// Stand-in for com.tencent.upload.UploadManager of Tencent's 万象优图 (Wanxiang Youtu) Android upload SDK (no
// registry serves it): on one worker thread, POSTs a task's picture as the raw body to
// <tencent.upload>?bucket=..&fileid=.. (header Authorization: the sign from authorize), reads {"fileid":..,"url":..}
// and reports to the task's listener on the main thread.
package com.tencent.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadManager {
	private static String sSign;
	private static final ExecutorService sPool = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Only the sign is used here; appid and userid are ignored. Tencent's SDK uses them in its
	 * upload address.
	 */
	public static void authorize(String appid, String userid, String sign) {
		// the sign alone goes with each upload
		sSign = sign;
	}

	public UploadManager(Context context, String persistenceId) {
	}

	public void setServerEnv(Const.ServerEnv env) {
		// one server here: the tencent.upload setting
	}

	public boolean upload(final PhotoUploadTask task) {
		sPool.execute(new Runnable() {
			public void run() {
				send(task);
			}
		});
		return true;
	}

	private void send(PhotoUploadTask task) {
		IUploadTaskListener l = task.getListener();
		post(l, ITask.TaskState.SENDING);
		try {
			File file = new File(task.getFilePath());
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tencent.upload",
					"http://127.0.0.1:8089/tencent/upload") + "?bucket=" + URLEncoder.encode(task.getBucket(), "UTF-8")
					+ "&fileid=" + URLEncoder.encode(task.getFileId(), "UTF-8")).openConnection();
			String type = URLConnection.guessContentTypeFromName(file.getName());
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(file.length());
			c.setRequestProperty("Content-Type", type != null ? type : "image/jpeg");
			c.setRequestProperty("Authorization", sSign);
			OutputStream out = c.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			post(l, new long[] { file.length(), file.length() });
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				post(l, ITask.TaskState.FAILED);
				post(l, new Object[] { code, c.getResponseMessage() });
				return;
			}
			JSONObject o = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			FileInfo info = new FileInfo();
			info.fileId = o.getString("fileid");
			info.url = o.getString("url");
			post(l, ITask.TaskState.SUCCEED);
			post(l, info);
		} catch (Exception e) {
			post(l, ITask.TaskState.FAILED);
			post(l, new Object[] { -1, e.toString() });
		}
	}

	// a state, progress {total, sent}, a FileInfo, or a failure {code, message}
	private void post(final IUploadTaskListener l, final Object arg) {
		mHandler.post(new Runnable() {
			public void run() {
				if (arg instanceof ITask.TaskState) {
					l.onUploadStateChange((ITask.TaskState) arg);
				} else if (arg instanceof long[]) {
					l.onUploadProgress(((long[]) arg)[0], ((long[]) arg)[1]);
				} else if (arg instanceof FileInfo) {
					l.onUploadSucceed((FileInfo) arg);
				} else {
					l.onUploadFailed((Integer) ((Object[]) arg)[0], (String) ((Object[]) arg)[1]);
				}
			}
		});
	}
}
