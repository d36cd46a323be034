/*
 * Hands an existing file to the Android print framework as the document to print. The framework
 * calls onLayout first, which reports one document named after the file with no page count. It
 * then calls onWrite, which copies the file's bytes unchanged into the descriptor the framework
 * supplies. Both callbacks use the file fixed at construction.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintAdapter extends PrintDocumentAdapter {
    private File file;

    public PrintAdapter(File file) {
        this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {

        if (file == null) {
            return;
        }
        // A cancelled layout is reported through the callback and no document info is built, so no
        // write follows for this pass.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(file.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

        // Passing true tells the framework the layout changed, so it asks for a fresh write rather
        // than reusing earlier output.
        callback.onLayoutFinished(printDocumentInfo, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (file == null) {
            return;
        }
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());

            // The file is copied in 1024-byte chunks, and read returning -1 at end of file ends
            // the loop; e.g. a 2500-byte file is written as 1024, 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int bytesRead;

            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            // All pages are reported as written because the file is passed through whole; the
            // requested page ranges are not consulted.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

        } catch (Exception e) {
            // a copy error fails the write; the streams are still closed below
            callback.onWriteFailed(e.getMessage());
        } finally {
            // Close errors are only logged, so they never change the result already sent to the
            // callback.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
