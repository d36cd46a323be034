/*
 * Shows an OK/Cancel confirmation as soon as it is constructed, themed dark or default according
 * to the stored theme preference. OK calls the listener's OnSure, and Cancel only dismisses.
 * setListener can be chained after construction because the click handler reads the listener field
 * when the button is pressed.
 */
package com.dallavan.app.mail.mailclient.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

public class CheckingDialog {
    public interface CheckingListener {
        void OnSure();
    }

    private CheckingListener listener = null;

    public CheckingDialog setListener(CheckingListener listener) {
        this.listener = listener;
        return this;
    }

    public CheckingDialog(Context context, CharSequence message) {
        // An unset preference reads as 0, and the dark theme is used only if THEME_STYLE_DARK
        // equals the stored value.
        boolean isDark = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, isDark ? R.style.AlertDialogDarkTheme :
                R.style.DefaultDialog);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With no listener set, OK only closes the dialog.
                        if (listener != null) {
                            listener.OnSure();
                        }
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Button colours are set after show() because AlertDialog buttons do not exist until the
        // dialog is shown. White is used on the dark theme, otherwise the app colour.
        int color = isDark ? Color.WHITE : UXUtils.getColorApp(context);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                color
        );
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                color
        );
    }
}
