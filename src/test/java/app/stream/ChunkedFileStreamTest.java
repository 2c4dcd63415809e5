package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkedFileStreamTest {
    private static final int MIB = 1048576;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shuffledChunksReadInOrderAcrossChunkBorders() throws Exception {
        // a clip of two full chunks and a part, stored as chunks 2, 1, 3 after 100 other bytes
        byte[] clip = new byte[2 * MIB + MIB / 2];
        new Random(7).nextBytes(clip);
        File data = tmp.newFile("v_data.sco");
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(new byte[100]);
            out.write(clip, MIB, MIB);
            out.write(clip, 0, MIB);
            out.write(clip, 2 * MIB, MIB / 2);
        }
        int[] chunks = {2, 1, 3};

        // the whole clip, in the reads a response makes
        InputStream whole = new ChunkedFileStream(data, chunks, 100, clip.length, 0);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = whole.read(buffer)) != -1; ) {
            read.write(buffer, 0, n);
        }
        assertArrayEquals(clip, read.toByteArray());

        // a range request starting 1000 bytes before the first border, read in one go
        byte[] range = new byte[3000];
        InputStream ranged = new ChunkedFileStream(data, chunks, 100, clip.length, MIB - 1000);
        assertEquals(3000, ranged.read(range, 0, 3000));
        assertArrayEquals(Arrays.copyOfRange(clip, MIB - 1000, MIB + 2000), range);

        // across the second border, into the last part chunk
        new DataInputStream(new ChunkedFileStream(data, chunks, 100, clip.length, 2 * MIB - 10)).readFully(range);
        assertArrayEquals(Arrays.copyOfRange(clip, 2 * MIB - 10, 2 * MIB + 2990), range);
    }
}
