package com.dallavan.app.mail.mailclient.utils;

import javax.crypto.SecretKey;

/**
 * A password-based cipher. key holds the key derived by the last encrypt call.
 */
public abstract class Encryptor {
    protected SecretKey key;

    public abstract SecretKey deriveKey(String password, byte[] salt);

    public abstract String encrypt(String plaintext, String password);

    public abstract String decrypt(String base64, String password);
}
