package com.dallavan.core;

/**
 * Called once the rate dialog is left, whichever way, or at once when no dialog is due.
 */
public interface OnRateListener {
    void onRateClicked();
}
