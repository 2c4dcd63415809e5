package com.drabetec.bukiphone.services.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.dom.HeadSco;
import com.drabetec.common.util.ConstrainedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a learning object's .sco files as the content server does. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.behindLicence();
    }

    @Test
    public void scoResourcesDecryptThroughHeadAndConstrainedStreams() throws Exception {
        Map<String, byte[]> resources = new LinkedHashMap<>();
        resources.put("REPOSITORY/c1/1/index.html", "<html>Kırmızı</html>".getBytes(StandardCharsets.UTF_8));
        resources.put("REPOSITORY/c1/1/a.js", random(1023)); // pads to exactly two 512-byte reads
        resources.put("REPOSITORY/c1/1/b.css", random(700));
        File dir = TestSupport.root(BukiConstants.REPOSITORY_PATH + "lp1/c1/1");
        TestSupport.writeSco(dir, "c1", resources);

        Map<String, HeadSco> head = FileUtils.readHeadSco(new File(dir, "c1_head.sco"));
        assertEquals(resources.keySet(), head.keySet());
        EncryptionUtils utils = EncryptionUtils.getInstance(BukiConstants.AO_IV, BukiConstants.AO_KEY);
        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
            HeadSco sco = head.get(resource.getKey());
            int size = Integer.parseInt(sco.getSize());
            ConstrainedInputStream in = new ConstrainedInputStream(new FileInputStream(new File(dir, "c1_data.sco")),
                    size, Integer.parseInt(sco.getOffset()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            utils.decryptStreaming(in, out, size);
            assertArrayEquals(resource.getKey(), resource.getValue(), out.toByteArray());
        }
        assertArrayEquals("x".getBytes(), utils.decryptBytes(TestSupport.encrypt("x".getBytes())));
        assertArrayEquals(random(40), EncryptionUtils.decryptResponseForWindows(EncryptionUtils.encryptResponseForWindows(random(40))));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtils.toMD5("abc".getBytes()));
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
