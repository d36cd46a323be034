// Replacement for the pinlockview library's PinLockView, written for this project.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A keypad of the digits 0-9 and a delete key. Each digit key shows its digit as text and the
 * delete key shows "DEL". Typed digits are reported to the {@link PinLockListener} and shown on
 * the attached {@link IndicatorDots}.
 */
public class PinLockView extends LinearLayout {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "DEL"};

    private final StringBuilder mPin = new StringBuilder();
    private int mPinLength = 4;
    private PinLockListener mListener;
    private IndicatorDots mIndicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Fixed key sizes keep the three columns aligned when the view wraps its content.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            LayoutParams lp = new LayoutParams(size, size);
            if (KEYS[i].isEmpty()) {
                row.addView(new View(context), lp);
                continue;
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            if (KEYS[i].equals("DEL")) {
                key.setContentDescription("Delete");
                key.setOnClickListener(v -> deleteDigit());
            } else {
                final String digit = KEYS[i];
                key.setOnClickListener(v -> addDigit(digit));
            }
            row.addView(key, lp);
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
        mIndicatorDots.setPinLength(mPinLength);
        mIndicatorDots.setFilled(mPin.length());
    }

    public void setPinLength(int pinLength) {
        mPinLength = pinLength;
        if (mIndicatorDots != null) mIndicatorDots.setPinLength(pinLength);
    }

    /**
     * Replaces the previous listener.
     */
    public void setPinLockListener(PinLockListener listener) {
        mListener = listener;
    }

    /**
     * Clears the typed digits and the dots.
     */
    public void resetPinLockView() {
        if (mPin.length() == 0) return;
        mPin.setLength(0);
        pinChanged();
    }

    private void addDigit(String digit) {
        // Keys do nothing once the pin is complete, until it is reset or a digit is deleted.
        if (mPin.length() >= mPinLength) return;
        mPin.append(digit);
        pinChanged();
    }

    private void deleteDigit() {
        if (mPin.length() == 0) return;
        mPin.setLength(mPin.length() - 1);
        pinChanged();
    }

    /**
     * Every change is reported through onPinChange, then onComplete at the full length or onEmpty
     * when no digit is left.
     */
    private void pinChanged() {
        updateDots();
        if (mListener == null) return;
        mListener.onPinChange(mPin.length(), mPin.toString());
        if (mPin.length() == mPinLength) {
            mListener.onComplete(mPin.toString());
        } else if (mPin.length() == 0) {
            mListener.onEmpty();
        }
    }

    private void updateDots() {
        if (mIndicatorDots != null) mIndicatorDots.setFilled(mPin.length());
    }
}
