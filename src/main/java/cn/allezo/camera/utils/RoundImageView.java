/*
 * Draws the ImageView's picture as a circle. The drawable is turned into a bitmap, scaled to cover
 * the circle's square, centred, and painted through a BitmapShader so that only the disc shows.
 * super.onDraw is never called, so the plain rectangular image is not drawn.
 */
package cn.allezo.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片居中裁剪后画成圆
 */
public class RoundImageView extends ImageView {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mShaderMatrix = new Matrix();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth();
		int h = getHeight();
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A drawable that isn't a bitmap is rendered into a new bitmap at the view's size on
			// every draw.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(c);
		}
		if (bitmap == null) {
			return;
		}
		float d = Math.min(w, h);
		// The larger factor makes the bitmap's shorter side fill the diameter. A 100x200 view with
		// a 400x200 bitmap gives d = 100 and scale = max(0.25, 0.5) = 0.5, so the bitmap becomes
		// 200x100. It is then shifted by (-50, 50), which puts its middle under the circle.
		float scale = Math.max(d / bitmap.getWidth(), d / bitmap.getHeight());
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(w / 2f, h / 2f, d / 2f, mPaint);
	}
}
