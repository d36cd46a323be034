package com.dallavan.app.mail.mailclient.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Card flip around the Y axis: one view turns away while the other turns in from behind it.
 */
public class FlipAnimator {
    private static final long DURATION = 300;

    /**
     * Turns viewIn from edge-on behind the card to 0 degrees and viewOut from 0 to 180 degrees.
     * Each side is hidden while it faces away, switching at the half-way point. forward picks the
     * turning direction. viewOut ends rotated and transparent; callers reset both before reuse.
     */
    public static void flipView(Context context, View viewIn, View viewOut, boolean forward) {
        float sign = forward ? 1f : -1f;
        // A far camera keeps the turning view from being stretched across the screen.
        float distance = 8000 * context.getResources().getDisplayMetrics().density;
        viewIn.setCameraDistance(distance);
        viewOut.setCameraDistance(distance);
        viewIn.setAlpha(0f);

        ObjectAnimator outRotation = ObjectAnimator.ofFloat(viewOut, View.ROTATION_Y, 0f, sign * 180f);
        outRotation.setDuration(DURATION);
        ObjectAnimator outAlpha = ObjectAnimator.ofFloat(viewOut, View.ALPHA, 1f, 0f);
        outAlpha.setStartDelay(DURATION / 2);
        outAlpha.setDuration(0);

        ObjectAnimator inRotation = ObjectAnimator.ofFloat(viewIn, View.ROTATION_Y, -sign * 180f, 0f);
        inRotation.setDuration(DURATION);
        ObjectAnimator inAlpha = ObjectAnimator.ofFloat(viewIn, View.ALPHA, 0f, 1f);
        inAlpha.setStartDelay(DURATION / 2);
        inAlpha.setDuration(0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(outRotation, outAlpha, inRotation, inAlpha);
        set.start();
    }
}
