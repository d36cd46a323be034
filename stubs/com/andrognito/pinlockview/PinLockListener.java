// Replacement for the pinlockview library's PinLockListener, written for this project.
package com.andrognito.pinlockview;

/**
 * Told about every change of the pin typed on a {@link PinLockView}.
 */
public interface PinLockListener {
    /** The pin has reached the view's pin length. */
    void onComplete(String pin);

    /** No digit is left: the last one was deleted or the view was reset. */
    void onEmpty();

    /** A digit was added or removed, or the view was reset; comes before onComplete or onEmpty. */
    void onPinChange(int pinLength, String intermediatePin);
}
