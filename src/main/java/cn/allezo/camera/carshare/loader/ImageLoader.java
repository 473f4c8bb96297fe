/*
 * Binds images to views in three tiers. bindBitmap answers from the memory cache on the calling
 * thread; otherwise it queues a task on the shared pool. That task's loadBitmap tries memory, then
 * the disk cache, then the network, and posts the result to mMainHandler on the main thread. Each
 * view's wanted URL is kept as a view tag, which the handler checks so that late results for a
 * reused view are dropped. Both caches are keyed by the MD5 hex of the URL. The disk cache is
 * opened in the constructor; if that fails, downloads go straight to memory without sampling.
 */
package cn.allezo.camera.carshare.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import cn.allezo.cameradv.R;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads pictures by URL on a thread pool, through a memory cache (LruCache) and a disk cache
 * (DiskLruCache in the app cache dir), and sets them on the UI thread.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();
	public static final int MESSAGE_POST_RESULT = 1;
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * With 4 cores this gives 5 core threads and a maximum of 9; idle threads above the core count
	 * end after KEEP_ALIVE seconds.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final long KEEP_ALIVE = 10L;
	/**
	 * A keyed tag, so the URL does not take the view's plain tag.
	 */
	private static final int TAG_KEY_URI = R.id.imageloader_uri;
	/**
	 * 50 MB of disk for the bitmap cache.
	 */
	private static final long DISK_CACHE_SIZE = 1024 * 1024 * 50;
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	/**
	 * Each entry holds one value, stored at index 0.
	 */
	private static final int DISK_CACHE_INDEX = 0;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "ImageLoader#" + mCount.getAndIncrement());
		}
	};

	/**
	 * Static, so all loader instances share one pool.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), sThreadFactory);

	private Context mContext;
	private ImageResizer mImageResizer = new ImageResizer();
	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruCache mDiskLruCache;
	/**
	 * False when the disk cache failed to open; loadBitmap then skips the disk.
	 */
	private boolean mIsDiskLruCacheCreated = false;

	/**
	 * Sets the bitmap only if the view still asks for the same URL; a recycled view may not.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LoaderResult result = (LoaderResult) msg.obj;
			ImageView imageView = result.imageView;
			String uri = (String) imageView.getTag(TAG_KEY_URI);
			if (result.uri.equals(uri)) {
				imageView.setImageBitmap(result.bitmap);
			} else {
				Log.w(TAG, "set image bitmap,but url has changed, ignored!");
			}
		}
	};

	private ImageLoader(Context context) {
		mContext = context.getApplicationContext();
		// An eighth of the heap, counted in KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Gives the entry size in KB to match the cache's KB budget: a 1000x1000 ARGB_8888
				// bitmap has 4000-byte rows, so it counts as 3906.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		File diskCacheDir = new File(mContext.getCacheDir(), "bitmap");
		if (!diskCacheDir.exists()) {
			diskCacheDir.mkdirs();
		}
		try {
			// Opens with app version 1 and one value per entry; opening reads any journal left
			// from earlier runs.
			mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, DISK_CACHE_SIZE);
			mIsDiskLruCacheCreated = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call makes a fresh loader with its own memory cache, over the same disk directory.
	 */
	public static ImageLoader build(Context context) {
		return new ImageLoader(context);
	}

	/**
	 * Shows the cached bitmap at once, else the placeholder (may be null) and, when the list is
	 * idle, loads it in the background. A null or empty url only shows the placeholder.
	 */
	public void bindBitmap(final String url, final ImageView imageView, final int reqWidth,
			final int reqHeight, boolean isGridViewIdle, Drawable placeholder) {
		// Tagging first means any load still in flight for this view's previous URL is ignored
		// when it arrives.
		imageView.setTag(TAG_KEY_URI, url);
		if (url == null || url.equals("")) {
			imageView.setImageDrawable(placeholder);
			return;
		}
		Bitmap bitmap = mMemoryCache.get(hashKeyFormUrl(url));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(placeholder);
		if (!isGridViewIdle) {
			return;
		}
		Runnable loadBitmapTask = new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = loadBitmap(url, reqWidth, reqHeight);
				if (bitmap != null) {
					LoaderResult result = new LoaderResult(imageView, url, bitmap);
					// Only a non-null bitmap is posted; on failure the placeholder stays.
					mMainHandler.obtainMessage(MESSAGE_POST_RESULT, result).sendToTarget();
				}
			}
		};
		THREAD_POOL_EXECUTOR.execute(loadBitmapTask);
	}

	/**
	 * Drops one url from both caches, so the next bind fetches it again.
	 */
	public void removeCach(String url) {
		// Uses the same key as the loads, so both caches drop the same entry.
		String key = hashKeyFormUrl(url);
		mMemoryCache.remove(key);
		if (mDiskLruCache != null) {
			try {
				mDiskLruCache.remove(key);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on a pool thread: memory, then disk, then network.
	 */
	private Bitmap loadBitmap(String url, int reqWidth, int reqHeight) {
		String key = hashKeyFormUrl(url);
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		// One load of a url at a time: while its disk cache entry is being written, edit() gives
		// another load null, so that load waits and then reads the written entry.
		synchronized (key.intern()) {
			try {
				bitmap = loadBitmapFromDiskCache(key, reqWidth, reqHeight);
				if (bitmap != null) {
					return bitmap;
				}
				if (mIsDiskLruCacheCreated) {
					// Null while another editor has this key open; the entry is then read as it
					// stands.
					DiskLruCache.Editor editor = mDiskLruCache.edit(key);
					if (editor != null) {
						OutputStream outputStream = editor.newOutputStream(DISK_CACHE_INDEX);
						// A failed download is aborted, so no partial file becomes an entry.
						if (downloadUrlToStream(url, outputStream)) {
							editor.commit();
						} else {
							editor.abort();
						}
						// Writes the journal, so the entry survives a restart.
						mDiskLruCache.flush();
					}
					// Reading back from disk gives a bitmap sampled to the requested size and
					// fills the memory cache.
					bitmap = loadBitmapFromDiskCache(key, reqWidth, reqHeight);
				} else {
					// Without a disk cache, the full-size picture is decoded and cached as it is.
					bitmap = downloadBitmapFromUrl(url);
					if (bitmap != null) {
						mMemoryCache.put(key, bitmap);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private Bitmap loadBitmapFromDiskCache(String key, int reqWidth, int reqHeight) throws IOException {
		if (mDiskLruCache == null) {
			return null;
		}
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
		if (snapShot != null) {
			// The stream is a FileInputStream, so its descriptor can be handed to the resizer,
			// which decodes from it twice.
			FileInputStream fileInputStream = (FileInputStream) snapShot.getInputStream(DISK_CACHE_INDEX);
			FileDescriptor fileDescriptor = fileInputStream.getFD();
			bitmap = mImageResizer.decodeSampledBitmapFromFileDescriptor(fileDescriptor, reqWidth, reqHeight);
			// The snapshot's streams are released only after decoding.
			snapShot.close();
			if (bitmap != null) {
				mMemoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	private boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
			int b;
			// Copies byte by byte through 8 KB buffers on both sides.
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "downloadBitmap failed." + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Closing out also closes the editor's stream, before loadBitmap commits or aborts.
			close(in);
			close(out);
		}
		return false;
	}

	private Bitmap downloadBitmapFromUrl(String urlString) {
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		Bitmap bitmap = null;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(TAG, "Error in downloadBitmap: " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			close(in);
		}
		return bitmap;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * MD5 of the url in hex: DiskLruCache keys allow only [a-z0-9_-].
	 */
	private String hashKeyFormUrl(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The 16 digest bytes become 32 hex characters, two per byte: a byte of -1 becomes 255
			// and prints as ff.
			byte[] bytes = digest.digest(url.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Fallback key; a negative hash code keeps its minus sign, which the allowed
			// characters include.
			return String.valueOf(url.hashCode());
		}
	}

	private static class LoaderResult {
		public ImageView imageView;
		public String uri;
		public Bitmap bitmap;

		public LoaderResult(ImageView imageView, String uri, Bitmap bitmap) {
			this.imageView = imageView;
			this.uri = uri;
			this.bitmap = bitmap;
		}
	}
}
