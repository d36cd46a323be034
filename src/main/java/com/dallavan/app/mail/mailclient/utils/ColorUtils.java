/*
 * Derives status bar colours and lightens or darkens ARGB colours channel by channel, always
 * keeping alpha. setTintStatusBarApp judges whether the given colour is dark, picks status bar
 * icon contrast from that, and paints the bar with an 80% darker shade. The window calls apply
 * only on Lollipop and later, and the icon contrast only on Marshmallow and later.
 */
package com.dallavan.app.mail.mailclient.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ColorUtils {
    private static boolean isColorDark(int color) {
        // Uses weighted luminance on 0–255 channels. White gives darkness 0, pure blue gives
        // 0.886, and grey 153 sits exactly on the 0.4 threshold and counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.4;
    }
    /**
     * For a light colour on Marshmallow and later, asks for dark status bar icons. For a dark
     * colour it writes 0, which replaces every system UI visibility flag, not just the light bar
     * one.
     */
    private static void setConstractStatusBar(Activity activity, boolean isDark){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            if (!isDark) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } else{
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.getDecorView().setSystemUiVisibility(0);
                }
            }
        }
    }
    public static void setColorStatusBar(Activity activity, int color){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Clear flag FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The translucent flag is cleared first because a translucent status bar ignores the
            // colour set below. Drawing system bar backgrounds is needed for the colour to show.
            // This re-adds the flag even when the contrast step has just cleared it.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
    private static int getColorDarker(final int color) {
        // Example: red 200 becomes round(160.0) = 160.
        return manipulateColor(color, 0.8f);
    }

    private static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        // The min clamps guard factors above 1. Alpha is copied unchanged.
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }
    /**
     * Contrast is decided from the colour passed in, but the bar is painted with its darker shade.
     * The two calls run in this order, so the colour step's flags are the ones left on the window.
     */
    public static void setTintStatusBarApp(Activity activity, int color){
        final int colorDarker = ColorUtils.getColorDarker(color);
        final boolean isDark = isColorDark(color);
        setConstractStatusBar(activity, isDark);
        setColorStatusBar(activity, colorDarker);
    }

    /**
     * Each channel grows by channel × ratio, capped at 255. A zero channel stays zero, so black
     * cannot be lightened. Example: 100 with ratio 0.5 becomes 150, and 200 becomes 255.
     */
    public static int lighten(final int color, double ratio) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = lightenColor(r, ratio);
        g = lightenColor(g, ratio);
        b = lightenColor(b, ratio);

        return Color.argb(Color.alpha(color), r, g, b);
    }
    /**
     * Each channel shrinks by channel × fraction, floored at 0. A fraction of 1 gives black.
     * Example: 200 with fraction 0.25 becomes 150.
     */
    public static int darken(final int color, final double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }
    private static int darkenColor(int color, double fraction) {
        // The cast truncates toward zero, so 101 with fraction 0.5 gives 50.
        return (int) Math.max(color - (color * fraction), 0);
    }

    private static int lightenColor(int color, double ratio) {
        // The cast truncates, so 101 with ratio 0.5 gives 151.
        return (int) Math.min(color + (color * ratio), 255);
    }
}
