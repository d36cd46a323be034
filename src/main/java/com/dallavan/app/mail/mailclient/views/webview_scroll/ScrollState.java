package com.dallavan.app.mail.mailclient.views.webview_scroll;

/**
 * Direction of the last scroll move. UP means scrollY grew (the content moved up, the reader went
 * further down the page); DOWN means it shrank; STOP means no move since the finger went down.
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
