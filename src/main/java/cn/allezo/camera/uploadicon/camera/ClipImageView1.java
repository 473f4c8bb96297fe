/*
 * Extends ZoomImageView with a fixed square box, set borderDistance pixels in from each side
 * horizontally and centred vertically. getMinScale and checkBorder apply the box to the zooming
 * through overrides, and clip() renders the view and cuts the box out.
 */
package cn.allezo.camera.uploadicon.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import cn.allezo.camera.album.view.ZoomImageView;

/**
 * The picture under the ClipView1 box (view width less 50 px each side, centred vertically):
 * drag to move, pinch to zoom (up to 4x), always covering the box. clip() returns the square
 * under the box.
 */
public class ClipImageView1 extends ZoomImageView {
	private final int borderDistance;

	public ClipImageView1(Context context, AttributeSet attrs) {
		this(context, attrs, ClipView1.BORDERDISTANCE);
	}

	protected ClipImageView1(Context context, AttributeSet attrs, int borderDistance) {
		super(context, attrs);
		this.borderDistance = borderDistance;
	}

	private int getBoxLength() {
		return getWidth() - 2 * borderDistance;
	}

	/**
	 * Starts fitted to the view, but at least large enough to cover the box.
	 */
	@Override
	protected float getMinScale(float fit, int dw, int dh) {
		// The fit value is ignored; taking the larger ratio makes both sides reach the box. A box
		// of 980 and a 1960x1470 picture give max(0.5, 0.667), so the picture shows at 1307x980.
		return Math.max((float) getBoxLength() / dw, (float) getBoxLength() / dh);
	}

	/**
	 * Moves the picture back so that no gap shows inside the box.
	 */
	@Override
	protected void checkBorder() {
		RectF rect = getMatrixRectF();
		float boxLeft = borderDistance;
		float boxRight = getWidth() - borderDistance;
		// The halving is done in integers before the float conversion, matching the crop top in
		// clip().
		float boxTop = (getHeight() - getBoxLength()) / 2;
		float boxBottom = boxTop + getBoxLength();
		float dx = 0, dy = 0;
		// Only one side per axis moves; while the picture is at least box-sized, both sides cannot
		// be off at once. A left edge at 80 against a box edge at 50 gives dx -30.
		if (rect.left > boxLeft) {
			dx = boxLeft - rect.left;
		} else if (rect.right < boxRight) {
			dx = boxRight - rect.right;
		}
		if (rect.top > boxTop) {
			dy = boxTop - rect.top;
		} else if (rect.bottom < boxBottom) {
			dy = boxBottom - rect.bottom;
		}
		mScaleMatrix.postTranslate(dx, dy);
	}

	/**
	 * The square under the box, as drawn on screen.
	 */
	public Bitmap clip() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(canvas);
		// Needs a laid-out view. At 1080x1920 with a border of 50, this crops 980x980 starting at
		// (50, 470).
		return Bitmap.createBitmap(bitmap, borderDistance, (getHeight() - getBoxLength()) / 2,
				getBoxLength(), getBoxLength());
	}
}
