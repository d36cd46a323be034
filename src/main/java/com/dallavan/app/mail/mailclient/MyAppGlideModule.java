package com.dallavan.app.mail.mailclient;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
}
