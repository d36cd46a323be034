package com.dallavan.app.mail.mailclient.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileUtil {

    /**
     * The same resolution as FileUtils.getPathFromUri: a readable path or null.
     */
    public static String getPath2(Context context, Uri uri) {
        return FileUtils.getPathFromUri(context, uri);
    }

    /**
     * The MIME type for the file's extension, or null when it has none or it is unknown.
     */
    public static String getMimeType(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
