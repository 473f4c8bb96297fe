/*
 * Reads an image's size from a file descriptor, picks a power-of-two sample rate from that size,
 * and decodes again at that rate.
 */
package cn.allezo.camera.carshare.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Decodes a bitmap sampled down to about the requested size.
 */
public class ImageResizer {

	public ImageResizer() {
	}

	public Bitmap decodeSampledBitmapFromFileDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
		// First pass reads only the size, the second decodes with the computed inSampleSize.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}

	/**
	 * Largest power of 2 that keeps both sides at least the requested size; 0 means no sampling.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// A zero width or height returns 1, which means a full-size decode.
		if (reqWidth == 0 || reqHeight == 0) {
			return 1;
		}
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Doubles the rate while half of each side divided by the rate still covers the
			// request. A 4000x3000 image for 1000x750 goes to 2, then 4, and stops there since
			// 1500/4 is 375, below 750; the decoded size is 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
