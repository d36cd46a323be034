package com.dallavan.app.mail.mailclient.views.webview_scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports scroll changes, touch down/up and reaching the bottom to its callbacks.
 */
public class ObservableWebView extends WebView {
    private ObservableScrollViewCallbacks callbacks;
    private ScrollState scrollState = ScrollState.STOP;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Height of the loaded content in pixels (the page height scaled by the current zoom).
     */
    public int getHeightOfContent() {
        return (int) (getContentHeight() * getScale());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t > oldt) {
            scrollState = ScrollState.UP;
        } else if (t < oldt) {
            scrollState = ScrollState.DOWN;
        }
        if (callbacks == null) return;
        callbacks.onScrollChanged(t, firstScroll, dragging);
        firstScroll = false;
        if (t + getHeight() >= getHeightOfContent()) {
            callbacks.onBottomReached(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture: its first move is a first scroll and no direction is known yet.
                firstScroll = true;
                dragging = true;
                scrollState = ScrollState.STOP;
                if (callbacks != null) callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                firstScroll = false;
                if (callbacks != null) callbacks.onUpOrCancelMotionEvent(scrollState);
                break;
        }
        return super.onTouchEvent(event);
    }
}
