package com.dallavan.app.mail.mailclient.utils;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES-256 in CBC mode under a key derived by PBKDF2 from a password. Output
 * is Base64 parts joined by DELIMITER. Each call draws a fresh salt and IV, so the same input
 * encrypts differently every time.
 */
public class PasswordUtil {
    // AES symmetric encryption
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    // Hash algorithm
    private static final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    // 8-bytes (64 bits) salt, as in PKCS#5 (Password-Based Cryptography Standard)
    private static final int PKCS5_SALT_LENGTH = 8;
    // Required for strong cryptography
    private static SecureRandom random = new SecureRandom();
    private static final String TAG = PasswordUtil.class.getSimpleName();
    // Number of PBKDF2 iterations
    private static int ITERATION_COUNT = 1000;
    // KEY Size = 256-bits
    private static int KEY_LENGTH = 256;
    // "]" never occurs in Base64 output, so it safely separates the encoded parts
    private static String DELIMITER = "]";

    /**
     * Generate a salt to prevent pre-generated attacks on the password. See salting
     */
    private static byte[] generateSalt() {
        // A fresh 8-byte salt is drawn for each encryption and stored in the output, so decryption
        // can derive the same key again.
        byte[] salt = new byte[PKCS5_SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Generate an initialisation vector (IV) for encryption in CipherBlockChaining mode (CBC)
     * @param ivBlockSize length of the IV in bytes
     */

    // Note about init vector, it needs to be as long as block size
    private static byte[] generateIv(int ivBlockSize) {
        byte[] iv = new byte[ivBlockSize];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * With a salt the result is "salt]iv]ciphertext"; without one it is "iv]ciphertext".
     * decryptPbkdf2 accepts only the three-part form. Checked exceptions are rethrown as
     * RuntimeException.
     */
    private static String encryptWithKey(String plaintext, SecretKey key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // Initialization Vector (IV) for cipher
            // (CBC) is as long as the block size of the underlying cipher (AES)
            byte[] iv = generateIv(cipher.getBlockSize());
            Log.d(TAG, "IV: " + toHex(iv));
            // For AES the block size is 16 bytes, so this is a 16-byte IV. Decryption needs the
            // same IV, which is why it goes into the output.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            Log.d(TAG, "Cipher IV: " + (cipher.getIV() == null ? null : toHex(cipher.getIV())));

            // The UTF-8 encoding here must match the UTF-8 decoding in decrypt.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));

            if (salt != null) {
                return String.format("%s%s%s%s%s", toBase64(salt),
                        DELIMITER, toBase64(iv), DELIMITER, toBase64(ciphertext));
            }

            return String.format("%s%s%s", toBase64(iv), DELIMITER,
                    toBase64(ciphertext));

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Derive a secret key from the given password and a salt using PBKDF2
     */
    private static SecretKey deriveKeyPbkdf2(byte[] salt, String password) {

        try {
            long start = System.currentTimeMillis();
            // The same salt, password, ITERATION_COUNT and KEY_LENGTH always yield the same key.
            // KEY_LENGTH 256 gives a 32-byte key. Changing either constant makes all stored
            // strings undecryptable.
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
                    ITERATION_COUNT, KEY_LENGTH);
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(PBKDF2_DERIVATION_ALGORITHM);
            byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
            // Wraps the raw PBKDF2 bytes as an "AES" key so that Cipher.init accepts it.
            SecretKey result = new SecretKeySpec(keyBytes, "AES");
            long end = System.currentTimeMillis();
            Log.d(TAG, String.format("PBKDF2 key derivation took %d [ms].", end - start));

            return result;

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toBase64(byte[] bytes) {
        // NO_WRAP keeps the output on one line, so no newline ends up inside a delimited part.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Decrypt a string of the form salt]iv]ciphertext (each Base64 encoded),
     * deriving the key from the given password
     */
    private static String decryptPbkdf2(String base64,
                                        String password) {
        // split takes a regular expression; a lone "]" matches itself literally. Any count other
        // than three parts yields null rather than an exception.
        String[] cryptVersionIvCrypt = base64.split(DELIMITER);
        if (cryptVersionIvCrypt.length != 3) {
            return null;
        }
        byte[] salt = fromBase64(cryptVersionIvCrypt[0]);

        byte[] iv = fromBase64(cryptVersionIvCrypt[1]);
        byte[] ciphertext = fromBase64(cryptVersionIvCrypt[2]);
        // A wrong password usually fails the padding check and surfaces as a RuntimeException.
        return decrypt(ciphertext, deriveKeyPbkdf2(salt, password), iv);
    }

    /**
     * @param bytes raw byte array to convert
     */
    private static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        // handling bytes individually, as bytes are two hex digits each
        for (byte b : bytes) {
            // Formats each byte as two uppercase hex digits, with negative bytes shown as
            // unsigned; for example (byte) -1 becomes "FF".
            buff.append(String.format("%02X", b));
        }
        return buff.toString();

    }

    /**
     * Decrypt the given cipher text with the given secret key and iv
     *
     * @param ciphertext cypher text
     * @param key        secret key
     * @param iv         iv
     */
    private static String decrypt(byte[] ciphertext, SecretKey key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            Log.d(TAG, "Cipher IV: " + toHex(cipher.getIV()));
            byte[] plainTextBytes = cipher.doFinal(ciphertext);
            return new String(plainTextBytes, "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Encryptor PBKDF2_ENCRYPTOR = new Encryptor() {
        /**
         * Derive a symmetric key
         */
        @Override
        public SecretKey deriveKey(String password, byte[] salt) {
            return deriveKeyPbkdf2(salt, password);
        }

        /**
         * Encrypt the given String with the given password
         */
        @Override
        public String encrypt(String plaintext, String password) {
            // A new salt on each call means the 1000-iteration derivation runs for every
            // encryption.
            byte[] salt = generateSalt();
            key = deriveKey(password, salt);
            return encryptWithKey(plaintext, key, salt);

        }

        @Override
        public String decrypt(String base64, String password) {
            return decryptPbkdf2(base64, password);
        }

    };

    private static String PASSWORD_CITERIA= "PASSWORD_PLACEHOLDER";

    /**
     * Both directions use PASSWORD_CITERIA, so changing its value leaves previously stored strings
     * undecryptable.
     */
    public static String encrypt(String input) {
        return getInstancce().encrypt(input, PASSWORD_CITERIA);
    }

    /**
     * Returns null when the input is not in three-part form.
     */
    public static String decrypt(String input) {
        return getInstancce().decrypt(input,PASSWORD_CITERIA);
    }

    private static Encryptor getInstancce(){
        return PBKDF2_ENCRYPTOR;
    }
}
