package com.dallavan.app.mail.mailclient.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.dallavan.app.mail.mailclient.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

/**
 * Theme colour and the app's plain dialogs. The theme is the stored "EXTRA_THEME_STYLE_SELECTED":
 * 0 light, 1 dark, 2 green, 3 purple.
 */
public class UXUtils {

    public interface OnDialogButtonListener {
        void onYesSelected();

        void onNoSelected();
    }

    private static int getThemeStyle() {
        return SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
    }

    /**
     * The accent colour of the chosen theme. An unknown value counts as light.
     */
    public static int getColorApp(Context context) {
        int colorRes;
        switch (getThemeStyle()) {
            case Contants.THEME_STYLE_DARK:
                colorRes = R.color.colorThemeDark;
                break;
            case Contants.THEME_STYLE_GREEN:
                colorRes = R.color.colorGreen;
                break;
            case Contants.THEME_STYLE_PURPLE:
                colorRes = R.color.colorPurple;
                break;
            default:
                colorRes = R.color.colorPrimary;
                break;
        }
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Paints each view in the app colour by its kind: a toolbar's background, a progress bar's
     * spinner, a switch's thumb and track, an edit box's underline and cursor, other text, a
     * floating button's fill and other images' tint. Null views and other kinds are skipped.
     */
    public static void applyColor(Context context, View... views) {
        int color = getColorApp(context);
        for (View view : views) {
            if (view == null) continue;
            if (view instanceof Toolbar || view instanceof android.widget.Toolbar || view.getId() == R.id.toolbar) {
                view.setBackgroundColor(color);
            } else if (view instanceof ProgressBar) {
                ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
                ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(color));
            } else if (view instanceof SwitchCompat) {
                setColorWitchCompat((SwitchCompat) view, color);
            } else if (view instanceof EditText) {
                setUnderlineColorEdittext((EditText) view, color);
                setCursorDrawableColor((EditText) view, color);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof FloatingActionButton) {
                setColorFab((FloatingActionButton) view, color);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Fills the menu button and the given buttons of a floating action menu with the app colour.
     */
    public static void applyColorFAM(Context context, FloatingActionMenu menu, FloatingActionButton... buttons) {
        int color = getColorApp(context);
        if (menu != null) {
            menu.setMenuButtonColorNormal(color);
            menu.setMenuButtonColorPressed(ColorUtils.darken(color, 0.2));
        }
        for (FloatingActionButton button : buttons) {
            if (button != null) setColorFab(button, color);
        }
    }

    private static void setColorFab(FloatingActionButton button, int color) {
        button.setColorNormal(color);
        button.setColorPressed(ColorUtils.darken(color, 0.2));
    }

    /**
     * The label in the app colour, for a dialog button. The dark theme's dialogs are dark, so
     * there the label is white.
     */
    public static CharSequence getColorButtonDialog(Context context, String text) {
        int color = getThemeStyle() == 1 ? Color.WHITE : getColorApp(context);
        SpannableString label = new SpannableString(text);
        label.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /**
     * The navigation bar takes the screen background: dark grey for the dark theme, else white.
     */
    public static void setThemeNavigationBar(Activity activity) {
        int color = getThemeStyle() == 1
                ? ContextCompat.getColor(activity, R.color.colorThemeDarkLighter)
                : Color.WHITE;
        setColorNavigationBar(activity, color);
    }

    /**
     * A light bar gets dark buttons where the system allows it (API 26+).
     */
    public static void setColorNavigationBar(Activity activity, int color) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Tints the text cursor. The platform lets an app set it only from API 29; below that the
     * cursor keeps the theme colour.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                cursor = cursor.mutate();
                cursor.setTint(color);
                editText.setTextCursorDrawable(cursor);
            }
        }
    }

    public static void setUnderlineColorEdittext(EditText editText, int color) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    /**
     * On: thumb in the colour, track in a faded copy of it. Off: grey.
     */
    public static void setColorWitchCompat(SwitchCompat switchCompat, int color) {
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        int fadedColor = Color.argb(0x4D, Color.red(color), Color.green(color), Color.blue(color));
        switchCompat.setThumbTintList(new ColorStateList(states, new int[]{color, Color.LTGRAY}));
        switchCompat.setTrackTintList(new ColorStateList(states, new int[]{fadedColor, Color.GRAY}));
    }

    /**
     * Turns the arrow upside down when open, back when closed.
     */
    public static void flipVerticallyView(View view, boolean open) {
        view.animate().rotation(open ? 180f : 0f).setDuration(200).start();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a message with an OK button that only closes it.
     */
    public static Dialog showSimpleDialog(Context context, String title, String message) {
        AlertDialog dialog = AppUtils.getBuilderAlertDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getColorButtonDialog(context, context.getString(android.R.string.ok)), null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a question; the yes and no buttons report to the listener after closing the dialog.
     */
    public static Dialog showSimpleDialog(Context context, String title, String message, String yes, String no,
                                          final OnDialogButtonListener listener) {
        AlertDialog dialog = AppUtils.getBuilderAlertDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getColorButtonDialog(context, yes), (d, which) -> {
                    if (listener != null) listener.onYesSelected();
                })
                .setNegativeButton(getColorButtonDialog(context, no), (d, which) -> {
                    if (listener != null) listener.onNoSelected();
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Asks whether to keep the message as a draft: OK saves it (yes), Delete discards it (no).
     * Closing the dialog otherwise does neither.
     */
    public static void showSaveDraftDialog(Activity activity, OnDialogButtonListener listener) {
        showSimpleDialog(activity, activity.getString(R.string.save_draft) + "?", null,
                activity.getString(android.R.string.ok), activity.getString(R.string.delete), listener);
    }
}
