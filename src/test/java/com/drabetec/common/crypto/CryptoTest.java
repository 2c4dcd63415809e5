package com.drabetec.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.drabetec.common.crypto.symmetric.AES;
import com.drabetec.common.crypto.symmetric.AESECB;
import com.drabetec.common.crypto.symmetric.IESUtil;
import com.drabetec.common.crypto.symmetric.concurrent.AESECBThreadSafe;
import com.drabetec.common.crypto.symmetric.concurrent.AESThreadSafe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CryptoTest {
    private static final String IV = "Ck7pQ2vX9mLr4TzB";
    private static final String KEY = "Hs3nW8qYd5Fj1UeA";
    private static final String NO_PADDING = "AES/CBC/NoPadding";
    private static final String TEXT = "Kırmızı balon, 3 elma!";

    @Test
    public void aesAndEcbRoundTrips() throws Exception {
        AES cfb = new AES(IV, KEY);
        assertEquals(TEXT, cfb.decrypt(cfb.encrypt(TEXT, true), true));
        assertEquals(TEXT, cfb.decrypt64(cfb.encrypt64(TEXT)));

        AES cbc = new AES(IV, KEY, NO_PADDING);
        for (int length : new int[] {0, 15, 16, 17, 1007, 1008}) {
            byte[] plain = bytes(length);
            byte[] encrypted = cbc.encryptByte(plain, true);
            assertEquals(0, encrypted.length % 16);
            assertArrayEquals(plain, cbc.decryptByte(encrypted, true));
            // streaming, in 512-byte reads; 1008 bytes pad to exactly two reads
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cbc.decryptStreaming(new ByteArrayInputStream(encrypted), out, true, encrypted.length);
            assertArrayEquals(plain, out.toByteArray());
        }

        AESECB ecb = new AESECB(KEY);
        assertEquals(TEXT, ecb.decrypt(ecb.encrypt(TEXT)));
        assertEquals(TEXT, ecb.decrypt64(ecb.encrypt64(TEXT)));
        assertArrayEquals(bytes(32), ecb.decryptByte(ecb.encryptByte(bytes(32))));
    }

    @Test
    public void threadSafeVariantsAgreeAndShareOneInstance() throws Exception {
        // EncryptionUtils builds its decrypter as AESThreadSafe(iv, key, padding)
        AESThreadSafe aes = new AESThreadSafe(IV, KEY, NO_PADDING);
        AESECBThreadSafe ecb = new AESECBThreadSafe(KEY);
        assertArrayEquals(bytes(100), aes.decryptByte(new AES(IV, KEY, NO_PADDING).encryptByte(bytes(100), true), true));
        assertEquals(TEXT, ecb.decrypt(new AESECB(KEY).encrypt(TEXT)));

        ExecutorService pool = Executors.newFixedThreadPool(4);
        Future<?>[] results = new Future<?>[8];
        for (int t = 0; t < results.length; t++) {
            final int seed = t;
            results[t] = pool.submit(() -> {
                for (int i = 0; i < 300; i++) {
                    byte[] plain = bytes(seed * 37 + i);
                    assertArrayEquals(plain, aes.decryptByte(aes.encryptByte(plain, true), true));
                    assertArrayEquals(plain, ecb.decryptByte(ecb.encryptByte(plain)));
                }
                return null;
            });
        }
        for (Future<?> result : results) {
            result.get(60, TimeUnit.SECONDS);
        }
        pool.shutdown();
    }

    @Test
    public void iesScrambleAndUnscramble() {
        char[] base = IESUtil.base.toCharArray();
        Arrays.sort(base);
        for (int i = 0; i < 300; i++) {
            String input = "user#" + i + " Öğrenci, şifre=ABC{x}@";
            String scrambled = IESUtil.e3(input);
            assertEquals(input, IESUtil.d3(scrambled));
            // 11 parameter digits, 11 of the inner ones, the shuffled base, then the shifted text
            assertEquals(22 + base.length + input.length(), scrambled.length());
            char[] shuffled = scrambled.substring(22, 22 + base.length).toCharArray();
            Arrays.sort(shuffled);
            assertArrayEquals(base, shuffled);
        }
        assertNotEquals(IESUtil.e3(TEXT), IESUtil.e3(TEXT));
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
