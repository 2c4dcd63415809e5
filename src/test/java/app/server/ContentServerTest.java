package app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.http.service.BukiIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** The local content server on 8091, started by its service as the splash screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
    /**
     * One mebibyte, the size of each full video chunk.
     */
    private static final int MIB = 1048576;
    /**
     * URL path under which the server finds the files of object c1, stored in the plan's
     * repository folder under c1/1.
     */
    private static final String OBJECT = "/RICHBOOKEXPORT/" + TestSupport.PLAN_ID + "/c1/1/";

    private ServiceController<BukiIntentService> service;
    private byte[] page;
    private byte[] audio;
    private byte[] video;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.behindLicence();
        // A constant seed makes the audio and video bytes the same on every run.
        Random random = new Random(7);
        StringBuilder html = new StringBuilder("<html><body>");
        // 300 paragraphs make the page several kilobytes, and the non-ASCII text checks that the
        // bytes come back unchanged as UTF-8.
        for (int i = 0; i < 300; i++) {
            html.append("<p>Kırmızı ").append(i).append("</p>");
        }
        page = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        audio = new byte[5000];
        random.nextBytes(audio);
        // 2 * 1048576 + 524288 = 2621440 bytes: two full chunks and a short last chunk of 524288
        // bytes.
        video = new byte[2 * MIB + MIB / 2];
        random.nextBytes(video);
        writeObject(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID + "/c1/1"));
        TestSupport.writeFramework(TestSupport.root(BukiConstants.PLAYER_PATH), 3);
        // secret.txt lies in the root, outside the player folder, as the target of the path escape
        // test.
        TestSupport.write(TestSupport.root("secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BukiIntentService.class);
        // startCommand runs onStartCommand, which starts the server. Because the server lives in a
        // static field, tearDown's destroy is what frees the port for the next test.
        service = Robolectric.buildService(BukiIntentService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the service itself.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The object c1 as a packager writes it: the page and the clip encrypted, the video stored plain
     * in 1 MiB chunks in the slot order 2,1,3 (the short last chunk in the last slot), and its chunk
     * list under the video's path without extension.
     */
    private void writeObject(File dir) throws Exception {
        String prefix = "REPOSITORY/c1/1/";
        Map<String, byte[]> data = new LinkedHashMap<>();
        // The map keeps insertion order, which decides the offsets in the data file: the encrypted
        // page at 0, then the clip, the chunk list and the chunks.
        data.put(prefix + "index.html", TestSupport.encrypt(page));
        data.put(prefix + "sound.mp3", TestSupport.encrypt(audio));
        data.put(prefix + "video", "2,1,3,".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // Slot 0 gets bytes 1048576 to 2097151, slot 1 gets bytes 0 to 1048575, and slot 2 gets
        // the last 524288 bytes.
        chunks.write(video, MIB, MIB);
        chunks.write(video, 0, MIB);
        chunks.write(video, 2 * MIB, video.length - 2 * MIB);
        data.put(prefix + "video.mp4", chunks.toByteArray());

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
            // Each head line is path,offset,length, where the offset is all.size() before the
            // entry is appended; the page line is REPOSITORY/c1/1/index.html,0 followed by the
            // encrypted page's length.
            head.append(entry.getKey()).append(',').append(all.size()).append(',')
                    .append(entry.getValue().length).append('\n');
            all.write(entry.getValue());
        }
        // The data file is a plain concatenation of the entries, while the head is encrypted as a
        // whole.
        TestSupport.write(new File(dir, "c1_data.sco"), all.toByteArray());
        TestSupport.write(new File(dir, "c1_head.sco"), TestSupport.encrypt(head.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only prepares the request; getResponseCode or getInputStream sends it. The timeouts stop a
     * hung server from blocking the test.
     */
    private static HttpURLConnection get(String path, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8091" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /**
     * HttpURLConnection throws from getInputStream on an error status, so this is used only where
     * success is expected.
     */
    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String text(String path) throws IOException {
        return new String(body(get(path, null)), StandardCharsets.UTF_8);
    }

    /**
     * Both ends are included, as in a Range header: videoPart(0, 9) gives 10 bytes, hence to + 1.
     */
    private byte[] videoPart(int from, int to) {
        return Arrays.copyOfRange(video, from, to + 1);
    }

    @Test
    public void serviceRunsTheServerUntilDestroyed() throws Exception {
        // While the server runs, the root path answers with a plain status text.
        assertEquals("SERVICE RUNNING", text("/"));

        service.destroy();
        service = null;
        // After destroy the port no longer accepts connections, so sending fails with
        // ConnectException rather than returning a status.
        try {
            get("/", null).getResponseCode();
            fail("the server still answers");
        } catch (ConnectException expected) {
            // the port is closed with the service
        }
    }

    @Test
    public void servesEncryptedPageDecryptedThroughThePipe() throws Exception {
        HttpURLConnection connection = get(OBJECT + "index.html", null);

        assertEquals(200, connection.getResponseCode());
        // The page comes back chunked and equal byte for byte to the plain page.
        assertEquals("chunked", connection.getHeaderField("Transfer-Encoding"));
        assertEquals("text/html", connection.getContentType());
        assertArrayEquals(page, body(connection));
    }

    @Test
    public void servesAudioDecryptedToTempWithAndWithoutRange() throws Exception {
        HttpURLConnection whole = get(OBJECT + "sound.mp3", null);
        assertEquals("audio/mpeg", whole.getContentType());
        assertArrayEquals(audio, body(whole));
        // The whole-file request leaves one decrypted copy in the temp folder, equal to the plain
        // audio.
        File[] temp = TestSupport.root(BukiConstants.TEMP_DOWNLOAD_PATH).listFiles();
        assertEquals(1, temp.length);
        assertArrayEquals(audio, java.nio.file.Files.readAllBytes(temp[0].toPath()));

        // The open range from 4000 of a 5000-byte clip gives 206, Content-Range 4000-4999/5000 and
        // the last 1000 bytes.
        HttpURLConnection tail = get(OBJECT + "sound.mp3", "bytes=4000-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 4000-4999/5000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 4000, 5000), body(tail));

        // A closed range of 100-199 returns 100 bytes, with both ends included.
        HttpURLConnection part = get(OBJECT + "sound.mp3", "bytes=100-199");
        assertEquals("bytes 100-199/5000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 100, 200), body(part));
    }

    @Test
    public void servesVideoRangesFromShuffledChunks() throws Exception {
        int size = video.length;
        // across the end of chunk 1 (slot 1) into chunk 2 (slot 0)
        HttpURLConnection across = get(OBJECT + "video.mp4", "bytes=1048000-1049999");
        assertEquals(206, across.getResponseCode());
        assertEquals("video/mp4", across.getContentType());
        assertEquals("bytes 1048000-1049999/" + size, across.getHeaderField("Content-Range"));
        // Chunk 1 ends at byte 1048575, so the first 576 bytes come from slot 1 and the other 1424
        // from slot 0, joined in order.
        assertArrayEquals(videoPart(1048000, 1049999), body(across));

        // from chunk 2 into the short last chunk, to the end
        int from = 2 * MIB - 300;
        // from is 2097152 - 300 = 2096852, so 300 bytes come from chunk 2 and 524288 from the
        // short chunk, and the open range ends at size - 1 = 2621439.
        HttpURLConnection tail = get(OBJECT + "video.mp4", "bytes=" + from + "-");
        assertEquals("bytes " + from + "-" + (size - 1) + "/" + size, tail.getHeaderField("Content-Range"));
        assertArrayEquals(videoPart(from, size - 1), body(tail));
    }

    @Test
    public void servesTheFourFrameworksDecrypted() throws Exception {
        // a second version beside the first, with its own head file
        TestSupport.writeFramework(TestSupport.root(BukiConstants.PLAYER_PATH), 4);
        // Each decrypted main.js names its framework. EXTERNALWIDGETFRAMEWORK answers both with
        // and without /PAGES, and PAGEFRAMEWORK sits directly under /PAGES.
        assertEquals("// FRAMEWORKFILES/WIDGETFRAMEWORK/", text("/PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK/3/main.js"));
        assertEquals("// FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/",
                text("/PAGES/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/3/main.js"));
        assertEquals("// FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/", text("/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/3/main.js"));
        assertEquals("// FRAMEWORKFILES/PAGEFRAMEWORK/", text("/PAGES/PAGEFRAMEWORK/3/main.js"));
        HttpURLConnection qa = get("/PAGES/FRAMEWORKFILES/QAFRAMEWORK/3/main.js", null);
        assertEquals("application/javascript", qa.getContentType());
        assertEquals("// FRAMEWORKFILES/QAFRAMEWORK/", new String(body(qa), StandardCharsets.UTF_8));
        for (String framework : new String[] {"/PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK/", "/PAGES/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/",
                "/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/", "/PAGES/PAGEFRAMEWORK/", "/PAGES/FRAMEWORKFILES/QAFRAMEWORK/"}) {
            // Every prefix also serves version 4, so the number in the path chooses which
            // version's files are read.
            assertTrue(framework, text(framework + "4/main.js").startsWith("// FRAMEWORKFILES/"));
        }
    }

    @Test
    public void missingResourceOrDataFileEndsTheRequest() throws Exception {
        // A path the head does not list gives 404, for an object and for a framework alike.
        assertEquals(404, get(OBJECT + "missing.html", null).getResponseCode());
        assertEquals(404, get("/PAGES/PAGEFRAMEWORK/3/missing.js", null).getResponseCode());
        // the head lists the page but its data file is gone: the answer ends instead of waiting
        assertTrue(new File(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID + "/c1/1"), "c1_data.sco").delete());
        // The head still lists index.html, so the status is not 404, but the body is empty.
        assertEquals(0, body(get(OBJECT + "index.html", null)).length);
    }

    @Test
    public void servesPlainFrameworkFilesOnlyInsideThePlayerFolder() throws Exception {
        // Plain files such as version.js and version.json are sent as they are stored in the
        // player folder.
        assertEquals("var version = 3;", text("/PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK/version.js"));
        assertTrue(text("/FRAMEWORKFILES/version.json").contains("\"QAFrameworkVersion\":\"3\""));

        // Dot-dot segments reaching secret.txt in the root get 404, both right after the prefix
        // and after a file name.
        assertEquals(404, get("/FRAMEWORKFILES/../../secret.txt", null).getResponseCode());
        assertEquals(404, get("/PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK/version.js/../../../../secret.txt", null)
                .getResponseCode());
    }

    @Test
    public void servesContainerPageAndScormApiFromAssets() throws Exception {
        // The query string plays no part in the lookup; the body is the container.html asset byte
        // for byte.
        HttpURLConnection container = get("/container.html?params=RICHBOOKEXPORT/lp1/c1/1/index.html&a=1", null);
        assertEquals("text/html", container.getContentType());
        assertArrayEquals(asset("container.html"), body(container));

        HttpURLConnection api = get("/js/API-12.js", null);
        assertEquals("application/javascript", api.getContentType());
        assertArrayEquals(asset("js/API-12.js"), body(api));
    }

    /**
     * Reads an asset of the test application to compare with what the server sent.
     */
    private static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
