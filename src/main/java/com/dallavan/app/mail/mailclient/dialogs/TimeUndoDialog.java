/*
 * Builder for a single-choice list dialog whose theme follows the stored dark-theme preference.
 * The caller supplies the items, the title, the starting selection and a click handler, and must
 * call show itself.
 */
package com.dallavan.app.mail.mailclient.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

public class TimeUndoDialog extends AlertDialog.Builder {
    public TimeUndoDialog(Context context, String[] items, int titleRes, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        // The theme is picked inside the super call because the superclass constructor has to be
        // the first statement. An unset preference reads as 0.
        super(context,
                SharedPrefUtil.getInstance().getInt(
                        "EXTRA_THEME_STYLE_SELECTED",
                        0
                ) == Contants.THEME_STYLE_DARK ?
                        R.style.AlertDialogDarkTheme :
                        R.style.SettingDialog);
        // onClickListener runs on each tap with the tapped index.
        setSingleChoiceItems(items, checkedItem, onClickListener);//init position of selected item
        setTitle(titleRes);
        // The OK button is set as the negative button with no handler, so it just closes the
        // dialog. Any choice is handled through onClickListener.
        setNegativeButton(UXUtils.getColorButtonDialog(context, context.getString(android.R.string.ok)),null);
    }
}
