// Replacement for the materialchips library's ChipInterface, written for this project.
package com.pchmn.materialchips.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * An item that a {@link com.pchmn.materialchips.ChipsInput} shows as a chip or a suggestion.
 */
public interface ChipInterface {
    Object getId();

    Uri getAvatarUri();

    Drawable getAvatarDrawable();

    /** The text of the chip; suggestions are matched against it. */
    String getLabel();

    /** A second line shown under a suggestion; suggestions are matched against it too. */
    String getInfo();
}
