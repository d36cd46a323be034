// Replacement for the pinlockview library's IndicatorDots, written for this project.
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per pin digit, filled for the digits typed so far. It shows nothing until a
 * {@link PinLockView} is attached to it.
 */
public class IndicatorDots extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDiameter;
    private final float mSpacing;
    private int mPinLength = 0;
    private int mFilled = 0;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // These sizes are fixed here at 14 and 16 dp, whereas the library's view reads them from
        // its dotDiameter and dotSpacing attributes.
        mDiameter = 14 * density;
        mSpacing = 16 * density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        mPaint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        mPaint.setStrokeWidth(2 * density);
    }

    void setPinLength(int pinLength) {
        mPinLength = pinLength;
        requestLayout();
        invalidate();
    }

    void setFilled(int filled) {
        mFilled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (mPinLength * mDiameter + Math.max(0, mPinLength - 1) * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (mDiameter + mPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = mPinLength * mDiameter + Math.max(0, mPinLength - 1) * mSpacing;
        float x = (getWidth() - total) / 2f + mDiameter / 2f;
        float y = getHeight() / 2f;
        float radius = (mDiameter - mPaint.getStrokeWidth()) / 2f;
        for (int i = 0; i < mPinLength; i++) {
            // Typed digits are solid dots, the rest are rings.
            mPaint.setStyle(i < mFilled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, mPaint);
            x += mDiameter + mSpacing;
        }
    }
}
