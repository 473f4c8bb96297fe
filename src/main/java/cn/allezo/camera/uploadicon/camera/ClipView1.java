/*
 * Draws the crop overlay for a square whose side is the view width minus 50 pixels on each side,
 * centred vertically. onDraw shades the four bands around the square with semi-transparent black
 * (alpha 0xaa). It then outlines the square with white 2-pixel lines. All sizes are taken from
 * getWidth and getHeight on every draw, so the frame follows the view's current size.
 */
package cn.allezo.camera.uploadicon.camera;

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
public class ClipView1 extends View {
        
    /**
     * 画笔对象
     */
    private Paint mPaint;
    
    public ClipView1(Context context) {
        this(context, null);
    }

    public ClipView1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
    }
    
    public static final int BORDERDISTANCE=50;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Example: a 1080 x 1920 view gives a side of 980, a top edge at (1920 - 980) / 2 = 470, a
        // bottom edge at 1450, and left and right edges at 50 and 1030.
        int regionlength = viewWidth - 2 * BORDERDISTANCE;
        mPaint.setColor(0xaa000000);
        canvas.drawRect(0, 0, viewWidth, (viewHeight - regionlength) / 2,
                mPaint);
        canvas.drawRect(0, (viewHeight + regionlength) / 2, viewWidth,
                viewHeight, mPaint);
        canvas.drawRect(0, (viewHeight - regionlength) / 2, BORDERDISTANCE,
                (viewHeight + regionlength) / 2, mPaint);
        // regionlength + BORDERDISTANCE equals viewWidth - BORDERDISTANCE, so this strip starts
        // exactly at the square's right edge.
        canvas.drawRect(regionlength+BORDERDISTANCE, (viewHeight - regionlength) / 2, viewWidth,
                (viewHeight + regionlength) / 2, mPaint);
        
        // The one Paint is reused, so its colour switches to white for the border and is set back
        // to the dark tint at the start of the next draw.
        mPaint.setColor(Color.WHITE); 
        mPaint.setStrokeWidth(2);  
        canvas.drawLine(BORDERDISTANCE, (viewHeight - regionlength) / 2, viewWidth-BORDERDISTANCE, (viewHeight - regionlength) / 2, mPaint);
        canvas.drawLine(BORDERDISTANCE, (viewHeight + regionlength) / 2, viewWidth-BORDERDISTANCE,(viewHeight + regionlength) / 2, mPaint);
        canvas.drawLine(BORDERDISTANCE, (viewHeight - regionlength) / 2, BORDERDISTANCE,(viewHeight + regionlength) / 2, mPaint);
        canvas.drawLine(viewWidth-BORDERDISTANCE, (viewHeight - regionlength) / 2, viewWidth-BORDERDISTANCE,(viewHeight + regionlength) / 2, mPaint);

    }


}
