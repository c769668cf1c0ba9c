/*
 * Encrypts strings with an AES key derived from a password and returns Base64 text, either on the
 * calling thread or on a background thread that reports back on the UI thread. EncryptorConfig
 * holds every algorithm name and parameter. Its build step is the only path to an Encryptor, and
 * it fills in the SecureRandom and IvParameterSpec that encrypt reads. Each encrypt call digests
 * the configured password, stretches that digest with PBKDF2 using the salt, then runs the cipher
 * with the IV taken from the config.
 */
package com.BrasaLor.The_8051_Simulator;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Allows encrypting a plain text using 128-bit AES
 */
public class Encryptor {
    /**
     * Kept by reference, not copied, so setter calls made later on the same config object change
     * later encryptions.
     */
    private final EncryptorConfig config;

    private Encryptor(EncryptorConfig config) {
        this.config = config;
    }

    /**
     * @see Encryptor.EncryptorConfig#create(String, String, byte[])
     */
    public static Encryptor create(String password, String salt, byte[] iv) {
        // Returns null instead of throwing when the PRNG algorithm named in the config is
        // unavailable, so callers must check for null before use.
        Encryptor result = null;
        try {
            result = EncryptorConfig.create(password, salt, iv).build();
        }catch (NoSuchAlgorithmException ignored) {}
        return result;
    }

    /**
     * Runs the key algorithm over the hashed password, with the salt encoded in the config charset
     * and, by default, 65536 iterations and a 128-bit length, so the encoded key is 16 bytes.
     * Those bytes are wrapped in a SecretKeySpec whose algorithm name is the transformation
     * string. A null salt fails at getSalt().getBytes.
     */
    private SecretKey deriveKey(char[] password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(config.getKeyAlgorithm());
        PBEKeySpec keySpec = new PBEKeySpec(password,  config.getSalt().getBytes(config.getCharset()),
                config.getIterations(), config.getKeyLength());
        SecretKey secretKey = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), config.getTransformation());
        return secretKey;
    }

    /**
     * Digests the password bytes in the configured charset and returns the Base64 text of the
     * digest, without padding, as characters. PBKDF2 receives this text rather than the raw
     * password, so any code that rebuilds the same key must apply the same digest and encoding
     * first.
     */
    private char[] hashPassword(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest messageDigest= MessageDigest.getInstance(config.getDigestAlgorithm());
        messageDigest.update(password.getBytes(config.getCharset()));
        return Base64.encodeToString(messageDigest.digest(), Base64.NO_PADDING).toCharArray();
    }

    /**
     * encrypt a string.
     *
     * @param plainTextStr plain text to encrypted
     * @return encrypted string base 64 encoded or null if the input is null
     */
    public String encrypt(String plainTextStr) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null input returns null before any key work. An empty string still goes through and,
        // with PKCS5 padding, encrypts to one full 16-byte block.
        if(plainTextStr==null)
            return null;
        // The key is derived again on every call, so each call pays the full iteration count;
        // nothing is cached between calls.
        SecretKey secretKey =  deriveKey(hashPassword(config.getPassword()));

        byte[] plainText = plainTextStr.getBytes(config.getCharset());

        Cipher cipher = Cipher.getInstance(this.config.getTransformation());
        // The IV comes from the config rather than from the random source, so the same config and
        // plaintext give the same output on every call.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, config.getIvSpec(), config.getRandom());

        return Base64.encodeToString(cipher.doFinal(plainText), config.getBase64Flags());
    }

    /**
     * Asynchronously encrypt a string.
     *
     * @param plainText plain text to encrypted
     * @param callback result callback
     */
    public void encryptAsync(final String plainText, final EncryptionCallback callback, final Context context) {
        // Without a callback there is nowhere to report, so no thread is started.
        if (callback == null)
            return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // result stays null when encrypt throws, so on that path the final post does
                // nothing and only onError fires.
                String result = null;
                try {
                    result = encrypt(plainText);
                    // Results are delivered only when context is an Activity, through
                    // runOnUiThread. For any other context, including null, the work still runs
                    // but the callback is never called.
                    if (result == null && (context != null && context instanceof Activity)) {
                        (((Activity) context)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Exception("Encrypt return null, it normally occurs when you send a null data"));
                            }
                        });
                    }

                } catch (final Exception e) {

                    if (context != null && context instanceof Activity)
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                }
                // This post is made on every path but calls onSuccess only for a non-null result,
                // so with an Activity context exactly one of onSuccess or onError runs per call.
                if (context != null && context instanceof Activity) {
                    final String finalResult = result;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(finalResult != null)
                                callback.onSuccess(finalResult);
                        }
                    });
                }
            }
        });

        // Lowers the worker's scheduling priority relative to the UI thread while the slow key
        // derivation runs.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

    }

    public interface EncryptionCallback {
        void onSuccess(String encryptedText);
        void onError(Exception e);
    }

    /**
     * Each setter returns this so calls chain. The getters are private, so only Encryptor reads
     * the values.
     */
    public static class EncryptorConfig {
        /**
         * Password from which the key is derived with PBKDF2.
         */
        private String password;

        /**
         * salt for key. This can be used in conjunction with a IV and the same password to decrypt text
         */
        private String salt;

        /**
         * Initialization vector for the cipher.
         */
        private byte[] iv;

        private int iterations;

        private int keyLength;

        private String charset;

        private String keyAlgorithm;

        private String transformation;

        private String prngAlgorithm;

        /**
         * Built from iv in build; it is not refreshed when setIv is called later.
         */
        private IvParameterSpec ivSpec;

        private int  base64Flags;

        /**
         * Created in build from prngAlgorithm and handed to Cipher.init on each encrypt.
         */
        private SecureRandom random;

        private String digestAlgorithm;

        /**
         * Creates a default configuration using the parameters provided
         * @param password PBE password
         * @param salt     Salt for the key
         * @param iv       128bit initialization vector
         * @return An encryptor configuration
         */
        public static EncryptorConfig create(String password, String salt, byte[] iv) {
            // The algorithm names must be available on the device. An unknown PRNG name fails in
            // build; the other names fail only when encrypt runs.
            return new EncryptorConfig().setIv(iv).setPassword(password).setSalt(salt).setKeyLength(128).setCharset("UTF8")
                    .setIterations(65536).setDigestAlgorithm("SHA1").setBase64Flags(Base64.DEFAULT)
                    .setTransformation("AES/CBC/PKCS5Padding").setPrngAlgorithm("SHA1PRNG")
                    .setKeyAlgorithm("PBKDF2WithHmacSHA1");
        }

        private String getCharset() {
            return charset;
        }

        private String getTransformation() {
            return transformation;
        }

        private int getBase64Flags() {
            return base64Flags;
        }

        private String getKeyAlgorithm() {
            return keyAlgorithm;
        }

        private String getSalt() {
            return salt;
        }

        private String getPassword() {
            return password;
        }

        private int getKeyLength() {
            return keyLength;
        }

        private int getIterations() {
            return iterations;
        }

        private String getPrngAlgorithm() {
            return prngAlgorithm;
        }

        private byte[] getIv() {
            return iv;
        }

        private SecureRandom getRandom() {
            return random;
        }

        private IvParameterSpec getIvSpec() {
            return ivSpec;
        }

        private String getDigestAlgorithm() {
            return digestAlgorithm;
        }

        public EncryptorConfig setBase64Flags(int base64Flags) {
            this.base64Flags = base64Flags;
            return this;
        }

        public EncryptorConfig setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public EncryptorConfig setRandom(SecureRandom random) {
            this.random = random;
            return this;
        }

        public EncryptorConfig setIvSpec(IvParameterSpec ivSpec) {
            this.ivSpec = ivSpec;
            return this;
        }

        public EncryptorConfig setIv(byte[] iv) {
            this.iv = iv;
            return this;
        }


        /**
         * Replaces any random or ivSpec set earlier through their setters, so those setters only
         * matter if build is not called afterward. The IV must be set before this point.
         */
        public Encryptor build() throws NoSuchAlgorithmException {
            this.setRandom(SecureRandom.getInstance(getPrngAlgorithm()));
            this.setIvSpec(new IvParameterSpec(this.getIv()));
            return new Encryptor(this);
        }

        public EncryptorConfig setKeyLength(int keyLength) {
            this.keyLength = keyLength;
            return this;
        }

        public EncryptorConfig setTransformation(String transformation) {
            this.transformation = transformation;
            return this;
        }

        public EncryptorConfig setIterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        public EncryptorConfig setKeyAlgorithm(String keyAlgorithm) {
            this.keyAlgorithm = keyAlgorithm;
            return this;
        }

        public EncryptorConfig setSalt(String salt) {
            this.salt = salt;
            return this;
        }

        public EncryptorConfig setPassword(String password) {
            this.password = password;
            return this;
        }

        public EncryptorConfig setPrngAlgorithm(String prngAlgorithm) {
            this.prngAlgorithm = prngAlgorithm;
            return this;
        }

        public EncryptorConfig setDigestAlgorithm(String digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }
    }
}
