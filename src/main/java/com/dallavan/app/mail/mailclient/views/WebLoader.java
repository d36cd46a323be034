package com.dallavan.app.mail.mailclient.views;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that tells its listener when a page has finished loading.
 */
public class WebLoader extends WebViewClient {
    private OnPageLoadedListener listener;

    public WebLoader setListener(OnPageLoadedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageLoaded(view, url);
        }
    }

    public interface OnPageLoadedListener {
        void onPageLoaded(WebView view, String url);
    }
}
