/*
 * Walks the app's screens from launch with no one touching them. The backend runs on port 8092
 * from an empty folder, and system property firebase.settings points the app at it. start() builds
 * each activity from the intent the previous one started, then show() prints the visible texts and
 * saves a PNG of the window. The walk ends when a screen starts nothing within 10 seconds.
 */
package com.drabetec.bukiphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import contentbackend.ContentBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (the manifest's App and launcher activity) with the backend
 * stand-in on loopback and an empty data folder, follows each started activity until none comes,
 * and prints and saves (target/screen-N-Name.png) every screen it reaches. Not a test: run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        File settings = tmp.newFile("firebase.properties");
        Files.write(settings.toPath(), ("content_base_url=http://localhost:8092/content\n"
                + "content_thumbnail_url=http://localhost:8092/cdn\n"
                + "oauth_base_url=http://localhost:8092/auth\n").getBytes(StandardCharsets.UTF_8));
        // Set before the app is launched so the app reads these URLs.
        System.setProperty("firebase.settings", settings.getPath());
        ContentBackend backend = ContentBackend.start(tmp.newFolder("backend"), 8092);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // n numbers the screens from 1; the loop ends when nextStarted returns null.
            for (int n = 1; intent != null; n++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() runs the activity through create, start and resume so it is visible
                // before it is drawn.
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                show(activity, n);
                intent = nextStarted(activity);
            }
        } finally {
            // Stops the backend even when a screen throws.
            backend.stop();
        }
    }

    /** The activity the screen starts within 10 seconds, or null when it waits for a person. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // Idles the main looper every 10 ms so posted work and timers run, and returns the first
        // intent started within the 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + n + ": " + activity.getClass().getName() + " " + texts);
        // The bitmap matches the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The second screen, if it is MainActivity, is saved as target/screen-2-MainActivity.png.
        File png = new File("target", "screen-" + n + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is reported by its hint, which may be null, so the check below
            // handles null.
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in child order, so texts appear in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
