package com.dallavan.app.mail.mailclient.base;

import androidx.core.content.FileProvider;

//it is just wrapper
public class GenericFileProvider extends FileProvider {
}
