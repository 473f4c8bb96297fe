/*
 * The same clip behaviour with the box inset by ClipView2.BORDERDISTANCE on each side, so the box
 * is the view width less twice that margin.
 */
package cn.allezo.camera.uploadicon.picture;

import android.content.Context;
import android.util.AttributeSet;

import cn.allezo.camera.uploadicon.camera.ClipImageView1;

/**
 * ClipImageView1 for the ClipView2 box (150 px margin).
 */
public class ClipImageView2 extends ClipImageView1 {

	public ClipImageView2(Context context, AttributeSet attrs) {
		super(context, attrs, ClipView2.BORDERDISTANCE);
	}
}
