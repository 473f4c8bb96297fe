// Stand-in for the Youku uploader SDK's YoukuUploader (com.youku.uploader, repackaged here; no registry serves it):
// POSTs multipart/form-data to <youku.api>/v2/videos/upload (client_id, a fresh ticket, the params and the upload info
// as fields, the file as part "file"), reads {"video_id":..} and reports to the handler on the main thread (a failure
// as {"error": text}). cancel() stops sending and cancels the upload at <youku.api>/v2/videos/cancel (ticket).
package cn.allezo.camera.youku.player.up;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class YoukuUploader {
	private static YoukuUploader sInstance;
	private final String mClientId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mRunning;
	private volatile boolean mCancelled;
	private volatile String mTicket;

	private YoukuUploader(String clientId) {
		mClientId = clientId;
	}

	// the first call's client id stays
	public static synchronized YoukuUploader getInstance(String clientId, String clientSecret, Context context) {
		if (sInstance == null) {
			sInstance = new YoukuUploader(clientId);
		}
		return sInstance;
	}

	public void upload(final HashMap<String, String> params, final HashMap<String, String> uploadInfo,
			final IUploadResponseHandler handler) {
		if (mRunning) {
			post(handler, 3, error("an upload is running"));
			return;
		}
		mRunning = true;
		mCancelled = false;
		mTicket = UUID.randomUUID().toString();
		new Thread() {
			public void run() {
				post(handler, 0, null);
				try {
					File file = new File(uploadInfo.get("file_name"));
					HashMap<String, String> fields = new HashMap<String, String>(params);
					fields.putAll(uploadInfo);
					fields.remove("file_name");
					fields.put("client_id", mClientId);
					fields.put("ticket", mTicket);
					String b = "----youku" + System.currentTimeMillis();
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, String> e : fields.entrySet()) {
						sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
								.append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
					}
					sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
							.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					byte[] head = sb.toString().getBytes("UTF-8");
					byte[] tail = ("\r\n--" + b + "--\r\n").getBytes("UTF-8");
					long total = head.length + file.length() + tail.length;
					HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("youku.api",
							"https://openapi.youku.com") + "/v2/videos/upload").openConnection();
					c.setDoOutput(true);
					c.setFixedLengthStreamingMode(total);
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
					OutputStream out = c.getOutputStream();
					out.write(head);
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[64 * 1024];
					long sent = head.length;
					int n, last = -1;
					while (!mCancelled && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						sent += n;
						int p = (int) (sent * 100 / total);
						if (p != last) {
							post(handler, 1, last = p);
						}
					}
					in.close();
					out.write(tail);
					out.close();
					if (last != 100) {
						post(handler, 1, 100);
					}
					int code = c.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						String reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
						post(handler, 2, new JSONObject().put("video_id", new JSONObject(reply).getString("video_id")));
					} else {
						post(handler, 3, error(code + " " + c.getResponseMessage()));
					}
				} catch (Exception e) {
					post(handler, 3, error(e.toString()));
				}
				mRunning = false;
			}
		}.start();
	}

	// stops sending and cancels the upload on the server; nothing more is reported for it
	public Boolean cancel() {
		if (!mRunning) {
			return false;
		}
		mCancelled = true;
		final String ticket = mTicket;
		new Thread() {
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("youku.api",
							"https://openapi.youku.com") + "/v2/videos/cancel").openConnection();
					c.setDoOutput(true);
					c.getOutputStream().write(("ticket=" + ticket).getBytes("UTF-8"));
					c.getResponseCode();
				} catch (Exception e) {
				}
			}
		}.start();
		return true;
	}

	private static JSONObject error(String text) {
		return new JSONObject(Collections.singletonMap("error", text));
	}

	// 0 start, 1 progress, 2 success, 3 failure; success and failure end with onFinished
	private void post(final IUploadResponseHandler h, final int what, final Object arg) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mCancelled) {
					return;
				}
				switch (what) {
				case 0:
					h.onStart();
					break;
				case 1:
					h.onProgressUpdate((Integer) arg);
					break;
				case 2:
					h.onSuccess((JSONObject) arg);
					h.onFinished();
					break;
				default:
					h.onFailure((JSONObject) arg);
					h.onFinished();
				}
			}
		});
	}
}
