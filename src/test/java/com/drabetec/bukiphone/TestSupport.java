package com.drabetec.bukiphone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.content.download.CurriculumRepositoryImpl;
import app.data.dao.ContentDao;
import app.database.ContentDatabaseHelper;
import app.lesson.LessonSession;

import com.drabetec.bukiphone.activities.LessonPlanActivity;
import com.drabetec.bukiphone.activities.MainActivity;
import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;
import com.drabetec.common.crypto.symmetric.AES;

import contentbackend.ContentBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test data and waiting shared by the tests: a curriculum database, the backend stand-in's data
 * folder, encrypted .sco files, and the state a run behind the licence has.
 */
public final class TestSupport {
    /** Content keys, as a licence key file would give them (the keys stay fixed per process). */
    public static final String AO_IV = "Tq3vX8nL2mR5wK9z";
    public static final String AO_KEY = "Jd7pF4sH1cV6bN0y";
    public static final String CLIENT_ID = "test-client";
    public static final String CLIENT_SECRET = "test-secret";
    public static final String GRADE = "anasinifi";
    /** Topic names in the order of the home screen's tags 0..9. */
    public static final String[] TOPICS = {"Boyut - Miktar", "Duyu - Duygular", "Geometri",
            "Gezelim Görelim", "Jimnastik", "Konum - Mekan", "Renkler", "Sayılar", "Zaman", "Zıtlıklar"};
    public static final String PLAN_ID = "lp1";
    public static final String KNOWN_TC = "12345678901";

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The message of the dialog shown last, null when none is showing. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Clears the process-wide state a test may have left, and the app's files. */
    public static void reset() {
        BukiConstants.IS_ONLINE = true;
        BukiConstants.ACCESS_TOKEN = null;
        BukiConstants.REFRESH_TOKEN = null;
        BukiConstants.CLIENT_ID = null;
        BukiConstants.CLIENT_SECRET = null;
        BukiConstants.CONTENT_BASE_URL = "http://localhost:8092/content";
        BukiConstants.CONTENT_THUMBNAIL_URL = "http://localhost:8092/cdn";
        BukiConstants.OAUTH_BASE_URL = "http://localhost:8092/auth";
        CacheUtil.clearAllCache();
        LessonSession.clearLessonPlanStack();
        LessonSession.setLessonPlans(new java.util.ArrayList<>());
        LessonSession.setCurriculumNodes(new java.util.ArrayList<>());
        LessonSession.isMultiSelection = false;
        LessonSession.isAllSelected = false;
        LessonSession.isSingleSelection = false;
        LessonSession.selectedIndex = -1;
        LessonSession.isBackFromPlayer = false;
        FileUtils.deleteDir(new File(BukiConstants.ROOT_FILE_PATH));
    }

    /** The fields FileUtils.readKey sets from a licence key file: tests begin behind the licence. */
    public static void behindLicence() {
        BukiConstants.CLIENT_ID = CLIENT_ID;
        BukiConstants.CLIENT_SECRET = CLIENT_SECRET;
        BukiConstants.AO_IV = AO_IV;
        BukiConstants.AO_KEY = AO_KEY;
    }

    public static File root(String relative) {
        return new File(BukiConstants.ROOT_FILE_PATH + relative);
    }

    /**
     * A curriculum database: the top node "1" with the ten topics, each with one lesson plan; the
     * topic "Renkler" holds the lesson plan "Renkler" (node PLAN_ID, with a child node "Renkler") of
     * the playables p1 and p2.
     */
    public static void writeCurriculumDb(File file) {
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE CM_CURRICULUM (id TEXT, soid TEXT, name TEXT, parent_id TEXT,"
                + " sort_order INTEGER, topnode_id TEXT, is_leaf INTEGER, path_list TEXT)");
        db.execSQL("CREATE TABLE CM_PLAYABLE (id TEXT, title TEXT, description TEXT, item_num TEXT,"
                + " launch_url TEXT, keywords TEXT, course TEXT, androidversion INTEGER, thumbnail_url TEXT,"
                + " type TEXT, tech_type TEXT, edu_type TEXT, size INTEGER, thumbnail_type TEXT)");
        db.execSQL("CREATE TABLE CM_CURRICULUM_PLAYABLE (curriculum_fk TEXT, playable_fk TEXT)");
        String insertNode = "INSERT INTO CM_CURRICULUM VALUES (?, ?, ?, ?, ?, '1', ?, ?)";
        db.execSQL(insertNode, new Object[] {"1", "s1", "Okul Öncesi", "0", 0, 0, ",1,"});
        for (int i = 0; i < TOPICS.length; i++) {
            db.execSQL(insertNode, new Object[] {"t" + i, "s", TOPICS[i], "1", i, 0, ",1,t" + i + ","});
            db.execSQL(insertNode, new Object[] {"u" + i, "s", TOPICS[i], "t" + i, 0, 0, ",1,t" + i + ",u" + i + ","});
            if (i != 6) {
                db.execSQL(insertNode, new Object[] {"p" + i, "s", "Plan", "u" + i, 0, 0, ",1,t" + i + ",u" + i + ",p" + i + ","});
            }
        }
        db.execSQL(insertNode, new Object[] {PLAN_ID, "s", "Plan", "u6", 0, 0, ",1,t6,u6," + PLAN_ID + ","});
        db.execSQL(insertNode, new Object[] {"lp1n", "s", "Renkler", PLAN_ID, 0, 1, ",1,t6,u6," + PLAN_ID + ",lp1n,"});
        String insertPlayable = "INSERT INTO CM_PLAYABLE VALUES (?, ?, '', ?, ?, '', '', 1, ?, ?, '', 'LO', 1024, 'png')";
        db.execSQL(insertPlayable, new Object[] {"p1", "Kırmızı", "c1",
                "BASE_URL/VIT_LO/REPOSITORY/p1/1/index.html?lang=tr", "thumbs/c1", "2"});
        db.execSQL(insertPlayable, new Object[] {"p2", "Mavi", "c2",
                "BASE_URL/VIT_LO/REPOSITORY/p2/1/index.html", "thumbs/c2", "3"});
        db.execSQL("INSERT INTO CM_CURRICULUM_PLAYABLE VALUES (?, 'p1')", new Object[] {PLAN_ID});
        db.execSQL("INSERT INTO CM_CURRICULUM_PLAYABLE VALUES (?, 'p2')", new Object[] {PLAN_ID});
        db.close();
    }

    /** Puts a curriculum database for every grade where the app reads it. */
    public static void installCurriculum() {
        for (String grade : BukiConstants.GRADE_LEVELS) {
            writeCurriculumDb(root(BukiConstants.CURRICULUM_DB_PATH + grade + ".db"));
        }
    }

    public static byte[] encrypt(byte[] plain) throws Exception {
        return new AES(AO_IV, AO_KEY, BukiConstants.PADDING_NO).encryptByte(plain, true);
    }

    /**
     * Writes dir/name_head.sco and dir/name_data.sco holding the given resources, each encrypted on
     * its own and listed in the head under its relative path.
     */
    public static void writeSco(File dir, String name, Map<String, byte[]> resources) throws Exception {
        dir.mkdirs();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
            byte[] encrypted = encrypt(resource.getValue());
            head.append(resource.getKey()).append(',').append(data.size()).append(',')
                    .append(encrypted.length).append('\n');
            data.write(encrypted);
        }
        write(new File(dir, name + "_data.sco"), data.toByteArray());
        write(new File(dir, name + "_head.sco"), encrypt(head.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** One learning object of the lesson plan package: plan/code/1/ with its widget info and page. */
    public static void writeLearningObject(File planDir, String code, String html) throws Exception {
        File dir = new File(planDir, code + "/1");
        Map<String, byte[]> resources = new LinkedHashMap<>();
        resources.put("REPOSITORY/" + code + "/1/index.html", html.getBytes(StandardCharsets.UTF_8));
        writeSco(dir, code, resources);
        write(new File(dir, "widgetinfo.json"), ("{\"id\":\"" + code + "\",\"itemNum\":\"" + code
                + "\",\"version\":1}").getBytes(StandardCharsets.UTF_8));
    }

    /** The framework package: version.json, version.js, and the four frameworks' .sco files. */
    public static void writeFramework(File playerDir, int version) throws Exception {
        File files = new File(playerDir, "FRAMEWORKFILES");
        write(new File(files, "version.json"), ("{\"ExternalWidgetFrameworkVersion\":\"" + version
                + "\",\"WidgetFrameworkVersion\":\"" + version + "\",\"PageFrameworkVersion\":\"" + version
                + "\",\"QAFrameworkVersion\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        write(new File(files, "WIDGETFRAMEWORK/version.js"), ("var version = " + version + ";").getBytes(StandardCharsets.UTF_8));
        String[] paths = {BukiConstants.WIDGET_FRAMEWORK_PATH, BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH,
                BukiConstants.PAGE_FRAMEWORK_PATH, BukiConstants.QA_FRAMEWORK_PATH};
        for (String path : paths) {
            Map<String, byte[]> resources = new LinkedHashMap<>();
            resources.put(path + version + "/main.js", ("// " + path).getBytes(StandardCharsets.UTF_8));
            writeSco(new File(playerDir, path), String.valueOf(version), resources);
        }
    }

    /** The backend stand-in's data folder, with the app's clients, one known user and all packages. */
    public static File backendData(File dir) throws Exception {
        write(new File(dir, "clients.properties"), ("buki-android=5d1c7e0a9b\n" + CLIENT_ID + "="
                + CLIENT_SECRET + "\n").getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "users.txt"), (KNOWN_TC + ",Ali,Yılmaz,5,3,2016\n").getBytes(StandardCharsets.UTF_8));
        for (String grade : BukiConstants.GRADE_LEVELS) {
            writeCurriculumDb(new File(dir, "curriculum/" + grade + ".db"));
        }
        writeFramework(new File(dir, "framework"), 3);
        File plan = new File(dir, "lessonplans/" + PLAN_ID);
        writeLearningObject(plan, "c1", "<html><body>Kırmızı</body></html>");
        writeLearningObject(plan, "c2", "<html><body>Mavi</body></html>");
        return dir;
    }

    /** Starts the backend stand-in on its port (8092) and writes the remote config settings. */
    public static ContentBackend startBackend(File dir) throws Exception {
        File settings = new File(dir, "firebase.properties");
        write(settings, ("content_base_url=http://localhost:8092/content\n"
                + "content_thumbnail_url=http://localhost:8092/cdn\n"
                + "oauth_base_url=http://localhost:8092/auth\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.settings", settings.getPath());
        return ContentBackend.start(backendData(dir), 8092);
    }

    /** Lesson plan PLAN_ID as a finished download leaves it: its objects on disk, their versions in the content DB. */
    public static void downloadedPlan() throws Exception {
        File plan = root(BukiConstants.REPOSITORY_PATH + PLAN_ID);
        writeLearningObject(plan, "c1", "<html><body>Kırmızı</body></html>");
        writeLearningObject(plan, "c2", "<html><body>Mavi</body></html>");
        ContentDao contentDao = new ContentDao(new ContentDatabaseHelper(App.getAppContext()));
        for (String code : new String[] {"1", "2"}) {
            Playable playable = new Playable();
            playable.setId("p" + code);
            playable.setItemNum("c" + code);
            playable.setVersion(1);
            contentDao.save(playable);
        }
    }

    /** The home screen as the splash leaves it; its topic "Renkler" plays its clip, then lists its plans. */
    public static LessonPlanActivity openPlanList() {
        LessonSession.setCurriculumNodes(new CurriculumRepositoryImpl().getCurriculumNodes(
                BukiConstants.GRADE_LEVELS[0], BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("6").performClick();
        waitFor("lesson plan list", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LessonPlanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Lays out a list (as the next frame would) and gives its row at index. */
    public static View row(ViewGroup list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(index);
    }

    public static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
