/*
 * Runs the crypto and stream helpers end to end. It covers the two AES constructors (the second
 * with AES/CBC/NoPadding), AES-ECB, and their thread-safe variants shared across a pool. It also
 * covers the IESUtil scrambler, decryption of learning-object resources located through a head
 * file, streams that return short reads and skips, and ChunkedFileStream putting out-of-order
 * chunks back together, including positions beyond 2 GiB. setUp calls TestSupport.reset and then
 * behindLicence before every test.
 */
package com.drabetec.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.stream.ChunkedFileStream;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.dom.HeadSco;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.EncryptionUtils;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.common.crypto.exception.EncryptionException;
import com.drabetec.common.crypto.symmetric.AES;
import com.drabetec.common.crypto.symmetric.AESECB;
import com.drabetec.common.crypto.symmetric.IESUtil;
import com.drabetec.common.crypto.symmetric.concurrent.AESECBThreadSafe;
import com.drabetec.common.crypto.symmetric.concurrent.AESThreadSafe;
import com.drabetec.common.util.ConstrainedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String IV = "Ck7pQ2vX9mLr4TzB";
    private static final String KEY = "Hs3nW8qYd5Fj1UeA";
    /**
     * The cipher itself adds no padding. Padding depends on the boolean passed to encryptByte,
     * decryptByte and decryptStreaming: with false, the output below keeps the full ciphertext
     * length.
     */
    private static final String NO_PADDING = "AES/CBC/NoPadding";
    /**
     * Non-ASCII letters make the String round trips fail if encrypt and decrypt disagree on the
     * text encoding.
     */
    private static final String TEXT = "Kırmızı balon, 3 elma!";
    private static final int MIB = 1048576;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.behindLicence();
    }

    @Test
    public void aesAndEcbRoundTrips() throws Exception {
        AES cfb = new AES(IV, KEY);
        assertEquals(TEXT, cfb.decrypt(cfb.encrypt(TEXT, true), true));
        assertEquals(TEXT, cfb.decrypt64(cfb.encrypt64(TEXT)));
        AES cbc = new AES(IV, KEY, NO_PADDING);
        // 0, 15, 16 and 17 sit around one 16-byte block. 1007 and 1008 sit just below and at the
        // length whose padded ciphertext fills whole 512-byte reads, so the padding falls in the
        // last full read.
        for (int length : new int[] {0, 15, 16, 17, 1007, 1008}) {
            byte[] encrypted = cbc.encryptByte(bytes(length), true);
            assertArrayEquals(bytes(length), cbc.decryptByte(encrypted, true));
            // streaming, in 512-byte reads; 1008 bytes pad to exactly two reads
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // encrypted.length is passed as the number of bytes to decrypt, here the whole stream.
            cbc.decryptStreaming(new ByteArrayInputStream(encrypted), out, true, encrypted.length);
            assertArrayEquals(bytes(length), out.toByteArray());
        }
        AESECB ecb = new AESECB(KEY);
        assertEquals(TEXT, ecb.decrypt(ecb.encrypt(TEXT)));
        assertEquals(TEXT, ecb.decrypt64(ecb.encrypt64(TEXT)));
        // 32 bytes is exactly two 16-byte blocks.
        assertArrayEquals(bytes(32), ecb.decryptByte(ecb.encryptByte(bytes(32))));
    }

    @Test
    public void threadSafeVariantsShareOneInstance() throws Exception {
        // All eight tasks share one instance of each class. Any state carried between calls would
        // mix data across threads and break a round trip.
        AESThreadSafe aes = new AESThreadSafe(IV, KEY, NO_PADDING);
        AESECBThreadSafe ecb = new AESECBThreadSafe(KEY);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        Future<?>[] results = new Future<?>[8];
        for (int t = 0; t < results.length; t++) {
            final int seed = t;
            results[t] = pool.submit(() -> {
                for (int i = 0; i < 300; i++) {
                    // Lengths run from 0 up to 558 (task 7 at i = 299 gives 259 + 299), and tasks
                    // overlap in length. Equal lengths give equal bytes, so each assertion
                    // compares against its own fresh array.
                    byte[] plain = bytes(seed * 37 + i);
                    assertArrayEquals(plain, aes.decryptByte(aes.encryptByte(plain, true), true));
                    assertArrayEquals(plain, ecb.decryptByte(ecb.encryptByte(plain)));
                }
                return null;
            });
        }
        for (Future<?> result : results) {
            // get rethrows a failed assertion from a task, wrapped in ExecutionException. The
            // 60-second limit turns a hang into a TimeoutException. Either one fails the test.
            result.get(60, TimeUnit.SECONDS);
        }
        pool.shutdown();
    }

    @Test
    public void iesScrambleAndUnscramble() {
        // A sorted copy of the alphabet. If it equals the sorted shuffled section of a scrambled
        // string, that section is a permutation of base.
        char[] base = IESUtil.base.toCharArray();
        Arrays.sort(base);
        for (int i = 0; i < 300; i++) {
            String input = "user#" + i + " Öğrenci, şifre=ABC{x}@";
            String scrambled = IESUtil.scramble(input);
            assertEquals(input, IESUtil.unscramble(scrambled));
            // 11 parameter digits, 11 of the inner ones, the shuffled base, then the shifted text
            assertEquals(22 + base.length + input.length(), scrambled.length());
            char[] shuffled = scrambled.substring(22, 22 + base.length).toCharArray();
            Arrays.sort(shuffled);
            assertArrayEquals(base, shuffled);
        }
        // Scrambling the same text twice must give different strings, yet unscramble recovers the
        // input from the string alone.
        assertNotEquals(IESUtil.scramble(TEXT), IESUtil.scramble(TEXT));
    }

    /** A learning object's resources, read as the content server reads them. */
    @Test
    public void scoResourcesDecryptThroughHeadAndConstrainedStreams() throws Exception {
        // LinkedHashMap keeps the order the resources are handed to writeSco. The head's keys are
        // compared as a set, so that order itself is not checked.
        Map<String, byte[]> resources = new LinkedHashMap<>();
        resources.put("REPOSITORY/c1/1/index.html", TEXT.getBytes("UTF-8"));
        resources.put("REPOSITORY/c1/1/a.js", bytes(1023)); // pads to exactly two 512-byte reads
        resources.put("REPOSITORY/c1/1/b.css", bytes(700));
        File dir = TestSupport.root(BukiConstants.REPOSITORY_PATH + "lp1/c1/1");
        TestSupport.writeSco(dir, "c1", resources);

        Map<String, HeadSco> head = FileUtils.readHeadSco(new File(dir, "c1_head.sco"));
        assertEquals(resources.keySet(), head.keySet());
        EncryptionUtils utils = EncryptionUtils.getInstance(BukiConstants.AO_IV, BukiConstants.AO_KEY);
        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
            // The head entry holds each resource's encrypted size and its offset within
            // c1_data.sco, both as strings.
            int size = Integer.parseInt(head.get(resource.getKey()).getSize());
            int offset = Integer.parseInt(head.get(resource.getKey()).getOffset());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ConstrainedInputStream exposes only size bytes, starting offset bytes into the data
            // file. decryptStreaming therefore sees exactly one resource's ciphertext and no bytes
            // from its neighbours.
            utils.decryptStreaming(new ConstrainedInputStream(new FileInputStream(new File(dir, "c1_data.sco")), size, offset), out, size);
            assertArrayEquals(resource.getKey(), resource.getValue(), out.toByteArray());
        }
        assertArrayEquals(bytes(5), utils.decryptBytes(TestSupport.encrypt(bytes(5))));
        assertArrayEquals(bytes(40), EncryptionUtils.decryptResponseForWindows(EncryptionUtils.encryptResponseForWindows(bytes(40))));
        // The expected value is the well-known MD5 digest of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtils.toMD5("abc".getBytes()));
    }

    /** Streams that read and skip fewer bytes than asked, as buffered and network streams do. */
    @Test
    public void shortReadsAndBrokenInputKeepDataWhole() throws Exception {
        byte[] data = bytes(1300);
        // Reaching offset 300 takes at least 60 skips of 5 bytes, and the 1000 bytes arrive 7 at a
        // time. Code that trusted a single skip or read to move the full amount would lose or
        // shift data.
        InputStream constrained = new ConstrainedInputStream(trickle(data), 1000, 300);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // read may return fewer than 64 bytes, so only -1 ends the loop.
        for (int n; (n = constrained.read(buffer)) != -1; ) {
            read.write(buffer, 0, n);
        }
        assertArrayEquals(Arrays.copyOfRange(data, 300, 1300), read.toByteArray());
        // Once the window is used up, the end stays the end: repeated reads of both forms keep
        // returning -1.
        assertEquals(-1, constrained.read());
        assertEquals(-1, constrained.read());
        assertEquals(-1, constrained.read(buffer, 0, 8));

        AES cbc = new AES(IV, KEY, NO_PADDING);
        for (int length : new int[] {1100, 1020}) { // 1020 pads to exactly two 512-byte reads
            byte[] encrypted = cbc.encryptByte(bytes(length), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cbc.decryptStreaming(trickle(encrypted), out, true, encrypted.length);
            assertArrayEquals(bytes(length), out.toByteArray());
            // kept padded when asked
            out = new ByteArrayOutputStream();
            // With false the padding stays, so the output is the full ciphertext length and
            // matches decryptByte's padded result.
            cbc.decryptStreaming(new ByteArrayInputStream(encrypted), out, false, encrypted.length);
            assertArrayEquals(cbc.decryptByte(encrypted, false), out.toByteArray());
            assertEquals(encrypted.length, out.size());
        }

        // Both ciphers must refuse zero bytes with EncryptionException rather than return an empty
        // array or fail with another exception.
        for (Callable<?> broken : Arrays.<Callable<?>>asList(() -> cbc.decryptByte(new byte[0], true),
                () -> new AESECB(KEY).decryptByte(new byte[0]))) {
            try {
                broken.call();
                fail("no padding to remove");
            } catch (EncryptionException expected) {
                // an empty or damaged message is refused as such
            }
        }
        // The first 10 bytes read normally, then the next read throws IOException.
        // readEncryptedHeadScoFile must answer null instead of passing the failure on.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(bytes(10)), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        });
        assertNull(EncryptionUtils.getInstance(BukiConstants.AO_IV, BukiConstants.AO_KEY).readEncryptedHeadScoFile(failing));
    }

    /**
     * Caps every bulk read at 7 bytes and every skip at 5 bytes. The single-byte read() is left
     * unchanged.
     */
    private static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 7));
            }

            @Override
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 5));
            }
        };
    }

    @Test
    public void chunkedVideoReadsInOrderAcrossChunkBorders() throws Exception {
        // a clip of two full chunks and a part, stored as chunks 2, 1, 3 after 100 other bytes
        byte[] clip = bytes(2 * MIB + MIB / 2);
        // The stored layout is 100 filler bytes, then the clip's second MiB, its first MiB, and
        // its last half MiB. The map {2, 1, 3} swaps the first two chunks back; a swap reads the
        // same in either direction.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        stored.write(new byte[100]);
        stored.write(clip, MIB, MIB);
        stored.write(clip, 0, MIB);
        stored.write(clip, 2 * MIB, MIB / 2);
        File data = TestSupport.root("v_data.sco");
        TestSupport.write(data, stored.toByteArray());
        int[] chunks = {2, 1, 3};

        // The arguments are the file, the chunk map, a data start of 100 bytes, the clip length of
        // 2621440 bytes (2.5 MiB), and a start position of 0.
        InputStream whole = new ChunkedFileStream(data, chunks, 100, clip.length, 0);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = whole.read(buffer)) != -1; ) {
            read.write(buffer, 0, n);
        }
        assertArrayEquals(clip, read.toByteArray());

        // range requests across the first border in one read, and into the last part chunk
        byte[] range = new byte[3000];
        // Starting 1000 bytes before the first border, one read must return all 3000 bytes: 1000
        // from the first chunk and 2000 from the second, without stopping at the border.
        assertEquals(3000, new ChunkedFileStream(data, chunks, 100, clip.length, MIB - 1000).read(range, 0, 3000));
        assertArrayEquals(Arrays.copyOfRange(clip, MIB - 1000, MIB + 2000), range);
        // Starting 10 bytes before 2 MiB, the range takes 10 bytes from the second chunk and 2990
        // from the final half-size chunk.
        new DataInputStream(new ChunkedFileStream(data, chunks, 100, clip.length, 2 * MIB - 10)).readFully(range);
        assertArrayEquals(Arrays.copyOfRange(clip, 2 * MIB - 10, 2 * MIB + 2990), range);

        // a chunk stored after 2 GiB of others (a sparse file), read from 2 GiB on
        int[] many = new int[2049];
        for (int i = 0; i < many.length; i++) {
            many[i] = i + 1;
        }
        File big = TestSupport.root("big_data.sco");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.seek(2048L * MIB);
            file.write(clip, 0, MIB);
        }
        new DataInputStream(new ChunkedFileStream(big, many, 0, 2049L * MIB, 2048L * MIB)).readFully(range);
        // That last chunk holds the clip's first MiB, so the 3000 bytes read must equal the clip's
        // first 3000 bytes.
        assertArrayEquals(Arrays.copyOf(clip, 3000), range);
        big.delete();
    }

    /**
     * Seeding Random with the length makes the bytes a fixed function of the length. Two calls
     * with equal lengths return equal arrays, which is what every round trip compares against.
     */
    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
