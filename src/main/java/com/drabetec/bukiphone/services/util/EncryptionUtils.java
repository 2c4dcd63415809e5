/*
 * Provides AES decryption and encryption in two styles: static helpers that build a fresh
 * javax.crypto Cipher from the WINDOWS_IV and WINDOWS_KEY constants on each call, and a singleton
 * wrapping an AESThreadSafe instance for byte-array and streamed decryption. Also offers MD5 hex
 * hashing and a helper that reads a whole stream into memory. Most failures are logged and turned
 * into a null or empty result, so callers must check for it; only decryptStreaming rethrows, as an
 * IOException.
 */
package com.drabetec.bukiphone.services.util;

import android.util.Log;

import com.drabetec.common.crypto.symmetric.concurrent.AESThreadSafe;
import com.drabetec.common.util.ConstrainedInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    public static final int BUFFER = 2048;
    private static final String TAG = "EncryptionUtils";
    /**
     * Built once, in the private constructor with PADDING_NO; the IV and key passed to the first
     * getInstance call fix it for the life of the process.
     */
    private final AESThreadSafe scoDecryptAES;
    private static EncryptionUtils instance;

    private EncryptionUtils(final String iv, final String key) {
        scoDecryptAES = new AESThreadSafe(iv, key, BukiConstants.PADDING_NO);
    }

    /**
     * Builds a new Cipher from the PADDING_PKCS7 transformation and the default-charset bytes of
     * the IV and key; the caught crypto exceptions (for example, input that is not a whole number
     * of blocks, or bad final padding) yield null, while runtime exceptions such as a null input
     * propagate.
     */
    public static byte[] decryptResponseForWindows(byte[] encrypted) {
        byte[] decrypted = null;
        try {
            final byte[] iv = BukiConstants.WINDOWS_IV.getBytes();
            final byte[] key = BukiConstants.WINDOWS_KEY.getBytes();
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            final SecretKeySpec spec = new SecretKeySpec(key, "AES");
            final Cipher decrypt = Cipher.getInstance(BukiConstants.PADDING_PKCS7);

            decrypt.init(Cipher.DECRYPT_MODE, spec, ivSpec);
            decrypted = decrypt.doFinal(encrypted);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.getMessage());
        }
        return decrypted;
    }

    /**
     * Uses the same transformation, key and IV as decryptResponseForWindows, so output from this
     * method decrypts there; null is returned on the same caught exceptions.
     */
    public static byte[] encryptResponseForWindows(byte[] decrypted) {
        byte[] encrypted = null;
        try {
            final byte[] iv = BukiConstants.WINDOWS_IV.getBytes();
            final byte[] key = BukiConstants.WINDOWS_KEY.getBytes();
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            final SecretKeySpec spec = new SecretKeySpec(key, "AES");
            final Cipher encrypt = Cipher.getInstance(BukiConstants.PADDING_PKCS7);

            encrypt.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
            encrypted = encrypt.doFinal(decrypted);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.getMessage());
        }
        return encrypted;
    }

    /**
     * Creates the instance lazily; iv and key are used only on the first call and ignored
     * afterwards, so a later call with other values still gets the first cipher.
     */
    public static EncryptionUtils getInstance(final String iv, final String key) {
        if (instance == null) {
            instance = new EncryptionUtils(iv, key);
        }
        return instance;
    }

    /**
     * Renders each of the 16 MD5 digest bytes as two lowercase hex digits, so a successful result
     * is always 32 characters; if MD5 is unavailable, an empty string is returned instead of null.
     */
    public static String toMD5(byte[] data) {

        StringBuffer toReturn = new StringBuffer();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(data);

            // Create Hex String
            byte[] temp = digest.digest();

            for (int i = 0; i < temp.length; i++) {
                // & 0xFF turns a signed byte into 0 to 255 (so -1 becomes 255, written "ff"), and
                // toHexString drops leading zeros, so 0x0A would print as "a" without the added
                // '0'.
                if ((temp[i] & 0xFF) < 0x10) {
                    toReturn.append('0');
                }
                toReturn.append(Integer.toHexString(temp[i] & 0xFF));
            }

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        }

        return toReturn.toString();
    }

    /**
     * Any exception from the AES wrapper is logged at verbose level and mapped to null, so a
     * failed decryption and a null result look the same to the caller.
     */
    public byte[] decryptBytes(byte[] encryptedByte) {
        byte[] decrypted = null;
        try {
            decrypted = scoDecryptAES.decryptByte(encryptedByte, true);
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }
        return decrypted;
    }

    /**
     * Every exception from the streaming decrypt, IOException included, is logged and rethrown
     * wrapped in a new IOException, so the original is kept as the cause; length is passed
     * straight through.
     */
    public void decryptStreaming(final ConstrainedInputStream inputStream, final OutputStream outputStream, int length) throws IOException {
        try {
            scoDecryptAES.decryptStreaming(inputStream, outputStream, true, length);
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Reads the stream to its end into memory and returns the bytes exactly as read, with no
     * decryption here; an empty stream yields an empty array, a read failure yields null.
     */
    public byte[] readEncryptedHeadScoFile(InputStream inputStream) {
        final InputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            byte[] cluster = new byte[BUFFER];
            int read;
            // read can return fewer than BUFFER bytes, so only the count actually read is written;
            // -1 marks the end of the stream.
            while ((read = bufferedInputStream.read(cluster, 0, BUFFER)) != -1)
                output.write(cluster, 0, read);
            output.flush();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {

            try {
                // Runs on success and on failure; closing the BufferedInputStream also closes the
                // caller's stream.
                bufferedInputStream.close();
            } catch (final Exception e) {
                Log.e(TAG, e.getMessage());

            }
        }

        return output.toByteArray();
    }
}
