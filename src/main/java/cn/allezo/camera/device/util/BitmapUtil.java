/*
 * Two static picture helpers: a two-pass sampled decode from a file, and a single frame taken from
 * a video.
 */
package cn.allezo.camera.device.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Picture helpers of the album.
 */
public class BitmapUtil {

	/**
	 * Decodes the picture file at filePath sampled down to about reqWidth wide; null when it
	 * cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth, so no pixels are allocated for the full-size
		// picture.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int inSampleSize = 1;
		// Doubles while the next halving stays at least reqWidth wide. With 4000 px and reqWidth
		// 720 this gives 2, then 4, and stops, so the picture decodes about 1000 px wide.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * A frame of the video (a plain path without scheme is read as a file); null when none.
	 */
	public static Bitmap createVideoThumbnail(Context context, Uri uri) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, uri);
			bitmap = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// Released in finally so the retriever's resources are freed even when
				// setDataSource fails.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
