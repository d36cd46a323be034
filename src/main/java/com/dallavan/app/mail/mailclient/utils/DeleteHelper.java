package com.dallavan.app.mail.mailclient.utils;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

public class DeleteHelper {
    private static final String TAG = DeleteHelper.class.getSimpleName();

    /**
     * Deletes the file directly. Where shared storage refuses that, the file is deleted through
     * its media store entry, which the app may remove when it created the file.
     */
    public static boolean deleteFile(Context context, File file) {
        if (file.delete()) return true;
        try {
            int rows = context.getContentResolver().delete(
                    MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            return rows > 0 && !file.exists();
        } catch (Exception e) {
            Flog.d(TAG, "deleteFile: " + e);
            return false;
        }
    }
}
