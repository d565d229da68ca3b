/*
 * setProgress clamps the value and invalidates the view. onDraw then sizes everything from the
 * smaller side of the view: a grey full ring, a blue arc over it and the percentage centered. The
 * drawing stays in the top-left square when the view is not square.
 */
package android.goscam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress grows from 0 to the maximum, with the
 * percentage written in its middle.
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMax() {
        return MAX;
    }

    public int getProgress() {
        return mProgress;
    }

    /** Values outside 0..max are clamped. */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the side, at least 2 px, and insetting the oval by half the
        // stroke keeps the ring inside the view; for example, 200 px gives a stroke of 20 and an
        // oval from 10 to 190.
        float stroke = Math.max(2f, size / 10f);
        float half = stroke / 2f;
        mOval.set(half, half, size - half, size - half);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        mRingPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        // Starts at -90 degrees, the top; progress 25 sweeps 360 × 25 / 100 = 90 degrees, reaching
        // the right-hand side.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mRingPaint);
        mTextPaint.setTextSize(size / 3.5f);
        // Subtracting the mean of ascent (negative) and descent moves the baseline so the middle
        // of the text sits on the center line.
        canvas.drawText(mProgress + "%", size / 2f, size / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f,
                mTextPaint);
    }
}
