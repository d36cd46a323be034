/*
 * A throwable the base classes' init hooks declare, which logs the kind of its cause and, when a
 * context is set, also shows it as a toast whenever getMessage is called. The constructor calls
 * getMessage once with no cause set, so at that point no branch matches. Causes are tested in
 * order and the first match wins. NumberFormatException and ClassCastException are looked for one
 * level deeper, on the cause's own cause.
 */
package com.dallavan.app.mail.mailclient.base;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class AllExceptions extends Throwable {
    private static final String TAG="AllExceptions";
    private Context context=null;
    public AllExceptions() {
        super();
        this.getMessage();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String getMessage() {
        if(this.getCause() instanceof NullPointerException){
            showMessage(NullPointerException.class.getName());
        }else if(this.getCause() instanceof OutOfMemoryError){
            showMessage(OutOfMemoryError.class.getName());
        }else if(this.getCause() instanceof IOException){
            showMessage(IOException.class.getName());
        }else if(this.getCause() instanceof  RuntimeException){
            showMessage(RuntimeException.class.getName());
        }else if(this.getCause() instanceof ClassNotFoundException){
            showMessage(ClassNotFoundException.class.getName());
        }else if(this.getCause() != null && this.getCause().getCause() instanceof NumberFormatException){
            showMessage(NumberFormatException.class.getName());
        }else if(this.getCause() != null && this.getCause().getCause() instanceof ClassCastException){
            showMessage(ClassCastException.class.getName());
        }
        return super.getMessage();
    }
    protected void showMessage(String name){
        String mess=name+" : \n"+this.getStackTrace();
        // Without a context from setContext, only the log entry is written.
        if(context!=null){
            Toast.makeText(context,mess,Toast.LENGTH_LONG).show();
        }
        Log.e(TAG,mess);
    }
}
