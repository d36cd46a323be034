package com.dallavan.app.mail.mailclient.utils;

import com.dallavan.app.mail.lib_mail.LibFlog;

// The app's log calls share the library's wrapper and its show switch.
public class Flog extends LibFlog {
}
