/*
 * Renders a View into a Bitmap at display thread priority and stores it through AppUtils as
 * cache.png. It then reports either the resulting File or a CaptureException wrapping the cause to
 * an optional listener, which must be set with setListener before the task runs.
 */
package com.dallavan.app.mail.mailclient.tasks;

import android.graphics.Bitmap;
import android.os.Process;
import android.view.View;

import com.dallavan.app.mail.mailclient.utils.AppUtils;

import java.io.File;

public class CaptureViewTask extends RunnableWrapper {
    private View view;
    private CaptureListener listener = null;
    public CaptureViewTask(View view) {
        this.view = view;
        setPriority(Process.THREAD_PRIORITY_DISPLAY);
    }
    public CaptureViewTask setListener(CaptureListener listener){
        this.listener = listener;
        return this;
    }
    /**
     * A null view, a failed render and a failed store all end in OnErrorPrinted; with no listener
     * set, both outcomes are silently dropped.
     */
    @Override
    public void run() {
        super.run();
        File file;
        try {
            if(view == null)throw new Exception("NO VIEW");
            Bitmap bitmap = AppUtils.createBitmapSave(view);
            file = AppUtils.store(bitmap,"cache.png");
            if(listener != null)listener.OnSuccessPrinted(file);
        }catch (Exception e){
            if(listener != null)listener.OnErrorPrinted(new CaptureException(e));
        }
    }

    public interface CaptureListener{
        void OnSuccessPrinted(File file);
        void OnErrorPrinted(Exception e);
    }
    public class CaptureException extends Exception{

        public CaptureException(Throwable cause) {
            super("CaptureException", cause);
        }
    }
}
