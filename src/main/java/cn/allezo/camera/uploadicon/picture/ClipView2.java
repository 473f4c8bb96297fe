/*
 * Draws the crop overlay for a square whose side is the view width minus 150 pixels on each side,
 * centred vertically. onDraw shades the four bands around the square with semi-transparent black
 * (alpha 0xaa). It then outlines the square with white 2-pixel lines. All sizes come from getWidth
 * and getHeight on every draw, so the frame tracks the view's current size.
 */
package cn.allezo.camera.uploadicon.picture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 这是一个将裁剪框以外的上下左右四个区域涂黑遮盖，并绘制裁剪框边框的View。
 * 该类继承View类，重写父类的OnDraw方法。
 * 主要功能是获取当前View的宽高，同时对裁剪框的位置大小等属性进行计算。
 * 
 */
public class ClipView2 extends View {
        
    /**
     * 画笔对象
     */
    private Paint mPaint;
    
    public ClipView2(Context context) {
        this(context, null);
    }

    public ClipView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
    }
    
    public static final int BORDERDISTANCE=150;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Example: a 1080 x 1920 view gives a side of 780, a top edge at (1920 - 780) / 2 = 570, a
        // bottom edge at 1350, and left and right edges at 150 and 930.
        int regionlength = viewWidth - 2 * BORDERDISTANCE;
        mPaint.setColor(0xaa000000);
        canvas.drawRect(0, 0, viewWidth, (viewHeight - regionlength) / 2,
                mPaint);
        canvas.drawRect(0, (viewHeight + regionlength) / 2, viewWidth,
                viewHeight, mPaint);
        canvas.drawRect(0, (viewHeight - regionlength) / 2, BORDERDISTANCE,
                (viewHeight + regionlength) / 2, mPaint);
        // regionlength + BORDERDISTANCE equals viewWidth - BORDERDISTANCE, so this strip begins at
        // the square's right edge.
        canvas.drawRect(regionlength+BORDERDISTANCE, (viewHeight - regionlength) / 2, viewWidth,
                (viewHeight + regionlength) / 2, mPaint);
        
        // The single Paint is shared, so the colour is switched to white here and reset to the
        // dark tint at the start of each draw.
        mPaint.setColor(Color.WHITE); 
        mPaint.setStrokeWidth(2);  
        canvas.drawLine(BORDERDISTANCE, (viewHeight - regionlength) / 2, viewWidth-BORDERDISTANCE, (viewHeight - regionlength) / 2, mPaint);
        canvas.drawLine(BORDERDISTANCE, (viewHeight + regionlength) / 2, viewWidth-BORDERDISTANCE,(viewHeight + regionlength) / 2, mPaint);
        canvas.drawLine(BORDERDISTANCE, (viewHeight - regionlength) / 2, BORDERDISTANCE,(viewHeight + regionlength) / 2, mPaint);
        canvas.drawLine(viewWidth-BORDERDISTANCE, (viewHeight - regionlength) / 2, viewWidth-BORDERDISTANCE,(viewHeight + regionlength) / 2, mPaint);

    }


}
