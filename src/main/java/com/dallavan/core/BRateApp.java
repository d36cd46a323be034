package com.dallavan.core;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Offers the rate dialog on the way out of the app. The listener runs when the dialog is left,
 * or at once when no dialog is due, so it can finish the activity either way.
 */
public class BRateApp {
    /**
     * After "remind me later" the dialog is not offered again for one day.
     */
    private static final long REMIND_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    private final Activity activity;
    private final OnRateListener listener;
    private final boolean displayDoNotShowAgain;

    private BRateApp(Builder builder) {
        this.activity = builder.activity;
        this.listener = builder.listener;
        this.displayDoNotShowAgain = builder.displayDoNotShowAgain;
    }

    /**
     * Shows the dialog while the user has neither rated nor declined and no remind interval is
     * running; otherwise calls the listener straight away.
     */
    public void show() {
        boolean remindPassed = System.currentTimeMillis() - PreferenceHelper.getRemindInterval(activity)
                >= REMIND_INTERVAL_MS;
        if (PreferenceHelper.isAgreeShowDialog(activity) && remindPassed) {
            Dialog dialog = DialogRateManager.create(activity, R.layout.lib_rate_dialog, listener);
            dialog.show();
            // btn_no is the "do not show again" choice: it clears the show flag for good.
            if (!displayDoNotShowAgain) {
                dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
            }
        } else if (listener != null) {
            listener.onRateClicked();
        }
    }

    public static class Builder {
        private final Activity activity;
        private final OnRateListener listener;
        private boolean displayDoNotShowAgain = true;

        /**
         * The dialog holds no ad, so nativeAdId (and isPremium) change nothing here.
         */
        public Builder(Activity activity, String nativeAdId, OnRateListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder isPremium(boolean isPremium) {
            return this;
        }

        public Builder displayDoNotShowAgain(boolean displayDoNotShowAgain) {
            this.displayDoNotShowAgain = displayDoNotShowAgain;
            return this;
        }

        public BRateApp build() {
            return new BRateApp(this);
        }
    }
}
