/*
 * Builds a five-star rating dialog from a caller-supplied layout and wires its star images and
 * three buttons. Every control ends by cancelling the dialog and calling listener.onRateClicked
 * when a listener is given. The controls differ in what they store through PreferenceHelper and
 * whether BUtils.openApp runs. Star taps first fill stars 1 through n so the choice is visible,
 * then act after a delay on a Handler. Every view id looked up here must exist in the layout;
 * findViewById returns null otherwise and the following call throws.
 */
package com.dallavan.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
final class DialogRateManager {

    private DialogRateManager() {
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). AlertDialog.Builder
     * takes its theme from context, so an AppCompat-themed context is needed; the same context is
     * used for inflating, strings, preferences and toasts.
     */
    static Dialog create(Context context, int layout, OnRateListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rateView = View.inflate(context, layout, null);
        builder.setView(rateView);

        TextView rateMessage = rateView.findViewById(R.id.dialog_rating_message);
        rateMessage.setText(context.getString(R.string.lib_rate_dialog_message));

        // The dialog is created before the listeners are attached so each lambda can capture it
        // and cancel it later.
        Dialog dialog = builder.create();
        ImageView rateAppIcon = rateView.findViewById(R.id.ic_rate_app);
        ImageView rate1 = rateView.findViewById(R.id.star_1);
        ImageView rate2 = rateView.findViewById(R.id.star_2);
        ImageView rate3 = rateView.findViewById(R.id.star_3);
        ImageView rate4 = rateView.findViewById(R.id.star_4);
        ImageView rate5 = rateView.findViewById(R.id.star_5);

        rate1.setOnClickListener(v -> {
            rate1.setImageResource(R.drawable.lib_rate_star_fill);
            // new Handler() binds to the calling thread's Looper, and click callbacks run on the
            // main thread, so the delayed block also runs there. The 300 ms pause lets the filled
            // star be seen before the dialog closes.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                dialog.cancel();
                PreferenceHelper.setAgreeShowDialog(context, false);
                if(listener != null) {
                    listener.onRateClicked();
                }
            }, 300);

        });
        // Each star fills stars 1 through its own number, e.g. star 3 fills 1, 2 and 3; stars
        // filled by an earlier tap are not cleared.
        rate2.setOnClickListener(v -> {
            rate1.setImageResource(R.drawable.lib_rate_star_fill);
            rate2.setImageResource(R.drawable.lib_rate_star_fill);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                dialog.cancel();
                PreferenceHelper.setAgreeShowDialog(context, false);

                if(listener != null) {
                    listener.onRateClicked();
                }
            }, 300);

        });
        rate3.setOnClickListener(v -> {
            rate1.setImageResource(R.drawable.lib_rate_star_fill);
            rate2.setImageResource(R.drawable.lib_rate_star_fill);
            rate3.setImageResource(R.drawable.lib_rate_star_fill);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                dialog.cancel();
                PreferenceHelper.setAgreeShowDialog(context, false);
                if(listener != null) {
                    listener.onRateClicked();
                }
            }, 300);

        });
        // Four and five stars take a longer 500 ms path: they also swap the app icon, show a
        // thanks toast and call BUtils.openApp before notifying.
        rate4.setOnClickListener(v -> {
            rate1.setImageResource(R.drawable.lib_rate_star_fill);
            rate2.setImageResource(R.drawable.lib_rate_star_fill);
            rate3.setImageResource(R.drawable.lib_rate_star_fill);
            rate4.setImageResource(R.drawable.lib_rate_star_fill);
            rateAppIcon.setImageResource(R.drawable.lib_rate_icon_2);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                dialog.cancel();
                PreferenceHelper.setAgreeShowDialog(context, false);

                BUtils.openApp(context);
                if(listener != null) {
                    listener.onRateClicked();
                }
            }, 500);

            // The toast sits outside postDelayed, so it appears at once, before the dialog closes.
            Toast.makeText(context, context.getString(R.string.lib_rate_thanks_for_your_rating), Toast.LENGTH_SHORT).show();
        });
        rate5.setOnClickListener(v -> {
            rate1.setImageResource(R.drawable.lib_rate_star_fill);
            rate2.setImageResource(R.drawable.lib_rate_star_fill);
            rate3.setImageResource(R.drawable.lib_rate_star_fill);
            rate4.setImageResource(R.drawable.lib_rate_star_fill);
            rate5.setImageResource(R.drawable.lib_rate_star_fill);
            rateAppIcon.setImageResource(R.drawable.lib_rate_icon_3);

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                dialog.cancel();
                PreferenceHelper.setAgreeShowDialog(context, false);

                BUtils.openApp(context);
                if(listener != null) {
                    listener.onRateClicked();
                }
            }, 500);
            Toast.makeText(context, context.getString(R.string.lib_rate_thanks_for_your_rating), Toast.LENGTH_SHORT).show();
        });

        // Same result as a four- or five-star tap, but immediate: no delay, no star fill and no
        // toast.
        rateView.findViewById(R.id.btn_rate).setOnClickListener(v -> {
            dialog.cancel();
            PreferenceHelper.setAgreeShowDialog(context, false);

            BUtils.openApp(context);
            if(listener != null) {
                listener.onRateClicked();
            }
        });

        rateView.findViewById(R.id.btn_no).setOnClickListener(v -> {
            // Stores false before cancelling; the star paths do the same in the opposite order.
            PreferenceHelper.setAgreeShowDialog(context, false);
            dialog.cancel();
            if(listener != null) {
                listener.onRateClicked();
            }
        });

        rateView.findViewById(R.id.btn_remind_later).setOnClickListener(v -> {
            // Records the remind interval instead of storing false, so the agree flag is left as
            // it was; the listener is still notified the same way.
            PreferenceHelper.setRemindInterval(context);
            dialog.cancel();

            if(listener != null) {
                listener.onRateClicked();
            }
        });

        return dialog;
    }
}
