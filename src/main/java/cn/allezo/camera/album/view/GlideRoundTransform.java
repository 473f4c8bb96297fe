/*
 * Turns each loaded bitmap into a centre-cropped copy with rounded corners for Glide. transform
 * crops to the target size, draws the crop through a shader into a rounded rectangle on a second
 * bitmap, and then returns the crop to the pool. getId keys Glide's cache by the radius.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Center-crops to the target size and rounds the corners. It crops itself because in Glide 3 a
 * transform() replaces an earlier centerCrop().
 */
public class GlideRoundTransform extends BitmapTransformation {
	private float radius;

	public GlideRoundTransform(Context context, int dp) {
		super(context);
		// Converts dp to pixels with the system density: 4dp at density 3 gives a 12px radius.
		radius = Resources.getSystem().getDisplayMetrics().density * dp;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap cropped = TransformationUtils.centerCrop(pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888),
				toTransform, outWidth, outHeight);
		// The pool may have no bitmap of this size, hence the fallback.
		Bitmap result = pool.get(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(cropped, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0f, 0f, cropped.getWidth(), cropped.getHeight()), radius, radius, paint);
		// When no crop was needed, cropped is Glide's own input bitmap, which must not be pooled
		// or recycled here.
		if (cropped != toTransform && !pool.put(cropped)) {
			cropped.recycle();
		}
		return result;
	}

	@Override
	public String getId() {
		// Different radii give different ids, so their cached results are kept apart.
		return getClass().getName() + Math.round(radius);
	}
}
