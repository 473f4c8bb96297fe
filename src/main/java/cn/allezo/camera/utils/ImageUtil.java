/*
 * Static bitmap helpers for the user's avatar. They read a picture file, save the current user's
 * avatar under the app's image folder, and scale a bitmap to an exact size.
 */
package cn.allezo.camera.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.allezo.camera.BaseApplication;

/**
 * 头像的本地缓存与缩放
 */
public class ImageUtil {

	private static final String TAG = ImageUtil.class.getSimpleName();

	/**
	 * 读取本地图片，文件不存在时返回 null
	 */
	public static Bitmap decodeBmp(Context context, String path) {
		if (!new File(path).exists()) {
			return null;
		}
		// BitmapFactory also returns null when the file exists but can't be decoded, so callers
		// must check for null in both cases.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 保存当前用户头像到 IMAGE_PATH/手机号.dat
	 */
	public static void savaeLocalCach(Bitmap bitmap) {
		BaseApplication app = BaseApplication.getInstance();
		File dir = new File(app.IMAGE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			// The file name is the logged-in phone number, and the content is JPEG at quality 100
			// despite the .dat ending. Errors while writing or closing are logged, not thrown.
			out = new FileOutputStream(app.IMAGE_PATH + app.getPhoneNum() + ".dat");
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			Logger.printStackTrace(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.printStackTrace(TAG, e);
				}
			}
		}
	}

	/**
	 * 缩放到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio isn't kept: scaling 400x200 to
		// 100x100 uses 0.25 across and 0.5 down.
		matrix.postScale((float) width / w, (float) height / h);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
}
