package com.dallavan.app.mail.mailclient.views.webview_scroll;

import android.view.View;

/**
 * Scroll and touch events of an ObservableWebView.
 */
public interface ObservableScrollViewCallbacks {
    /**
     * firstScroll is true for the first change after the finger went down; dragging is true while
     * the finger is on the view (false for a fling or a scroll made by code).
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);

    /**
     * The bottom of the content is in view.
     */
    void onBottomReached(View source);
}
