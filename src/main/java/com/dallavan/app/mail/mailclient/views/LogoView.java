package com.dallavan.app.mail.mailclient.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round avatar: a filled circle with up to two initials centred on it.
 */
public class LogoView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";

    public LogoView(Context context) {
        this(context, null);
    }

    public LogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * color -1 (the default icon of a message, which is also opaque white) means no colour was
     * stored, so one is derived from the text: the same sender always gets the same colour.
     */
    public void setUpUsingText(String text, int color) {
        initials = getInitials(text);
        if (color == -1) {
            color = text == null ? Color.GRAY
                    : Color.HSVToColor(new float[]{(text.hashCode() & 0x7fffffff) % 360, 0.5f, 0.8f});
        }
        circlePaint.setColor(color);
        // Dark initials on light fills, white ones on dark fills, so they stay readable.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        textPaint.setColor(brightness > 186 ? Color.BLACK : Color.WHITE);
        invalidate();
    }

    /**
     * The first letter or digit of each of the first two words, upper-cased: "John Doe" gives
     * "JD", "alice@example.com" gives "A", null gives "".
     */
    private static String getInitials(String text) {
        StringBuilder sb = new StringBuilder();
        if (text == null) return "";
        for (String word : text.trim().split("\\s+")) {
            for (int i = 0; i < word.length(); i++) {
                if (Character.isLetterOrDigit(word.charAt(i))) {
                    sb.append(word.charAt(i));
                    break;
                }
            }
            if (sb.length() == 2) break;
        }
        return sb.toString().toUpperCase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        if (!initials.isEmpty()) {
            textPaint.setTextSize(radius * (initials.length() > 1 ? 0.8f : 1f));
            // Centres the glyphs vertically around cy.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(initials, cx, baseline, textPaint);
        }
    }
}
