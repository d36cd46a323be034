package com.dallavan.app.mail.mailclient.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pchmn.materialchips.ChipsInput;

public class KeyboardUtil {

    /**
     * Focuses the view and opens the soft keyboard for it. A ChipsInput hands the focus to its
     * inner editor.
     */
    public static void showKeyboard(Activity activity, View view) {
        if (view instanceof ChipsInput) {
            view = ((ChipsInput) view).getEditText();
        }
        if (view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of whichever view has the focus, or of the window when none has.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
