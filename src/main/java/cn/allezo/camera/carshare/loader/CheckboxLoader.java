/*
 * Shows a file's like total and like-state icon on a CheckBox. It takes the state from an
 * application-wide cache when present and otherwise fetches it from a web service on a thread
 * pool. bind tags the CheckBox with the file id. A fetch stores its answer in the cache and then
 * sends a message to a main-thread handler, which updates the icon only if the tag still holds the
 * same id. A fetch starts only while the list is idle and the connection flag equals 2.
 */
package cn.allezo.camera.carshare.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckboxLoader {
	private static final String TAG = CheckboxLoader.class.getSimpleName();
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	/**
	 * Idle seconds after which pool threads above the core count end.
	 */
	private static final long KEEP_ALIVE = 10L;
	public static final int MESSAGE_POST_RESULT = 1;
	private WebwerviceClient client = new WebwerviceClient();
	private Drawable appreciate_dra;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Threads are numbered from 1 in the order they are created.
			return new Thread(r, "CheckboxLoader#" + mCount.getAndIncrement());
		}
	};
	private Drawable appreciateByme_dra;
	private Context mContext;
	/**
	 * Static, so every CheckboxLoader shares this one pool.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), sThreadFactory);
	/**
	 * Replaced in the constructor by the application's cache, so all instances read and write the
	 * same map of file id to {state flag, like total}.
	 */
	private HashMap<String, String[]> appreciateHashMap = new HashMap<String, String[]>();

	private CheckboxLoader(Context context) {
		appreciateHashMap = BaseApplication.getInstance().getAppreciateCach();
		mContext = context;
		appreciate_dra = mContext.getResources().getDrawable(R.drawable.appreciate);
		// setCompoundDrawables draws with bounds already set, so each icon is given its minimum
		// size here.
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(),
				appreciate_dra.getMinimumHeight());
		appreciateByme_dra = mContext.getResources().getDrawable(
				R.drawable.appreciatebyme);
		appreciateByme_dra.setBounds(0, 0,
				appreciateByme_dra.getMinimumWidth(),
				appreciateByme_dra.getMinimumHeight());
	}

	public static CheckboxLoader build(Context context) {
		return new CheckboxLoader(context);
	}

	private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LoaderResult result = (LoaderResult) msg.obj;
			CheckBox checkBox = result.checkBox;
			String fileId = (String) checkBox
					.getTag(TAG_KEY_URI);
			// A recycled CheckBox may now show another file, and then the late answer is dropped.
			if (fileId.equals(result.fileId)) {
				// Flag "1" shows the plain icon and any other value the liked-by-me icon; bind
				// reads cached flags the same way.
				if (result.result.equals("1")) {
					checkBox.setCompoundDrawables(appreciate_dra, null, null,
							null);
				} else {
					checkBox.setCompoundDrawables(appreciateByme_dra, null,
							null, null);
				}
			} else {
				Log.w(TAG, "set checkbox,but fileId has changed, ignored!");
			}
		}
	};
	private static final int TAG_KEY_URI = R.id.imageloader_uri;

	public void bind(final String fileId, final CheckBox checkBox,
			final String appreciateTotal, final String userId,
			boolean isGridViewIdle) {
		checkBox.setTag(TAG_KEY_URI, fileId);
		if (appreciateHashMap.containsKey(fileId)) {
			Logger.d(TAG, "<<<==containsKey==>>>");
			String[] appreciateArray = appreciateHashMap.get(fileId);
			// The cached array holds the state flag at index 0 and the like total at index 1.
			checkBox.setText(appreciateArray[1]);
			if (appreciateArray[0].equals("1")) {
				checkBox.setCompoundDrawables(appreciate_dra, null, null, null);
				Logger.d(TAG, "<<<==本人未点赞==>>>");
			} else {
				checkBox.setCompoundDrawables(appreciateByme_dra, null, null,
						null);
				Logger.d(TAG, "<<<==本人已经点了赞==>>>");
			}
		} else {
			// While the list scrolls no fetch starts; the passed total and the default icon are
			// shown, and a later bind while idle can fetch.
			if (!isGridViewIdle) {
				Logger.d(TAG, "<<<==!isGridViewIdle==>>>");
				checkBox.setCompoundDrawables(appreciate_dra, null, null, null);
				checkBox.setText(appreciateTotal);
			} else {
				checkBox.setText(appreciateTotal);
				// A reused CheckBox may still show another file's state, so the default drawable is
				// shown until a fetch answers. Only flag 2 starts a fetch.
				checkBox.setCompoundDrawables(appreciate_dra, null, null, null);
				if (NetworkUtil.getConnFlag() != 2) {
					Logger.d(TAG, "<<<<==网络未连接==>>>");
					return;
				} else {
					Runnable loadStateTask = new Runnable() {
						@Override
						public void run() {
							Logger.d(TAG, "<<<==从服务器获取==>>>");
							String result = loadMsg(fileId, userId,
									appreciateTotal);
							// A null answer posts nothing, so the CheckBox keeps the default icon.
							if (result != null) {
								LoaderResult obj = new LoaderResult(checkBox,
										fileId,result);
								mMainHandler.obtainMessage(MESSAGE_POST_RESULT,
										obj).sendToTarget();
							}
						}
					};
					THREAD_POOL_EXECUTOR.execute(loadStateTask);
				}
			}
		}
	}

	/**
	 * Runs on a pool thread. A null result is not cached, so the next bind tries again. bind reads
	 * the cache and a like writes it on the main thread, so the entry is put there too, before the
	 * result message that follows.
	 */
	private String loadMsg(final String fileId, String userId, String appreciateTotal) {
		String result = client.validFileGood(fileId, userId);
		if (result != null) {
			final String[] array = { result, appreciateTotal };
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					appreciateHashMap.put(fileId, array);
				}
			});
			Logger.d(TAG, "<<<==result!=null==>>>");
		} else {
			Logger.d(TAG, "<<<==result is null==>>>");
		}
		return result;
	}

	/**
	 * Carries the CheckBox, the id it was bound for and the server flag from the pool thread to
	 * the main handler.
	 */
	private static class LoaderResult {
		public CheckBox checkBox;
		public String result;
		public String fileId;

		public LoaderResult(CheckBox checkBox, String fileId, String result) {
			this.checkBox = checkBox;
			this.result = result;
			this.fileId = fileId;
		}
	}
}
