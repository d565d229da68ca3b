/*
 * Custom view that draws a filled, antialiased circle in a settable color, centred in its bounds;
 * onDraw hands the canvas to drawView each pass.
 */
package android.zaldefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorShowView extends View {
    /**
     * -1 is the ARGB int 0xFFFFFFFF, so the circle is opaque white until setColor is called.
     */
    private int mColor = -1;

    private Paint mPaint = new Paint();

    private Context mContext;

    private Canvas mcCanvas;

    public ColorShowView(Context context) {
        super(context);
        mPaint.setColor(Color.BLACK);
        this.mContext = context;

    }

    public ColorShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        this.mContext = context;
    }

    public ColorShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.BLACK);
        this.mContext = context;
    }

    /**
     * Only stores the color; the circle shows it on the next onDraw.
     */
    public void setColor(int color) {
        this.mColor = color;
    }

    public void setColor(String colorStr) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, leaving
        // the previous color in place.
        this.mColor = Color.parseColor(colorStr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.mcCanvas = canvas;
        drawView(canvas);
    }

    private void drawView(Canvas canvas) {
        //设置画笔
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        //获取视图中心
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        // The radius comes from the width alone. Example: a 100x60 view gives centre (50, 30) and
        // radius 48, so the top and bottom of the circle are clipped; height never shrinks the
        // radius.
        canvas.drawCircle(width, height, width - 2, paint);
    }
}
