/*
 * Empty module marked with @GlideModule so Glide's annotation processor generates the app-level
 * Glide API.
 */
package com.dallavan.app.mail.mailclient;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
