/*
 * Plays one lesson object in an XWalkView, loading a container page from the local server with the
 * object's rewritten URI, under a bottom sheet that holds a ViewPager of the plan's lesson items.
 * onCreate reads the object's code, version, URI and ids from the intent extras, caches the
 * object's head SCO map once per code, and listens to the page's console, where a "success"
 * message marks the current playable completed and may store a plan-level Scorm record. Pause and
 * stop call the page's freezeWidget, resume calls unFreezeWidget, and destroy blanks the page and
 * empties the temporary download folder.
 */
package com.drabetec.bukiphone.activities;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import auth.ContextHolder;
import app.api.ScormController;
import app.config.ServerConfig;
import app.content.download.ScormControllerImpl;
import app.lesson.AppUtil;
import app.lesson.LessonSession;
import app.lesson.ui.LessonPagerAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.HeadSco;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class PlayActivity extends AppCompatActivity {
    private XWalkView webView;
    public LinearLayout bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    ImageView toggleButton;
    private DisplayMetrics displayMetrics;
    /**
     * Static, so the id of the last opened object stays readable after this activity is gone.
     */
    public static String objectId;
    public static final String logTag = PlayActivity.class.getName();

    String code;
    String objectVersion;
    String objectUri;
    String lessonPlanId;

    /**
     * Both helpers call functions that the loaded page defines on window, through a javascript:
     * URL.
     */
    private void freezeWidget() {
        webView.load("javascript:window.freezeWidget();", "");
    }

    private void unFreezeWidget() {
        webView.load("javascript:window.unFreezeWidget();", "");
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed here by returning true, so it does not reach onBackPressed and
        // its blank-page load; the flag records that the player was left by back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                LessonSession.isBackFromPlayer = true;
            } catch (Exception e) {

            }
            finish();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // Blanking the page before leaving stops the object's scripts and media.
        webView.load("about:blank", "");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        webView.load("about:blank", "");

        // Files in the temporary download folder are removed when the player closes.
        FileUtils.cleanDirectory(
                new File(
                        BukiConstants.ROOT_FILE_PATH
                                + BukiConstants.TEMP_DOWNLOAD_PATH
                                + File.separator
                )
        );
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        // Resuming lets the page run again after the freezeWidget calls from onPause or onStop.
        unFreezeWidget();
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        freezeWidget();
        super.onPause();
    }

    @Override
    protected void onStop() {
        freezeWidget();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_play);

        // Weak reference to this activity, handed to ContextHolder for the page's SCORM object.
        WeakReference contextRef = new WeakReference<>(this);

        webView = findViewById(R.id.playChromium);

        bottomSheet = findViewById(R.id.bottom_sheet);
        toggleButton = findViewById(R.id.player_open_close);
        final ViewPager viewPager = findViewById(R.id.activity_main_view_pager);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                ViewGroup.LayoutParams layoutParams = PlayActivity.this.bottomSheet.getLayoutParams();
                Display display = PlayActivity.this.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                // The sheet is two sixths of the screen width tall, with integer division first;
                // e.g. width 1080 gives 180 * 2 = 360 pixels.
                layoutParams.height = (outMetrics.widthPixels / 6) * 2;
                PlayActivity.this.bottomSheet.setLayoutParams(layoutParams);
                // An offset of exactly 0, the collapsed position, shows open_icon; any other
                // offset shows close_icon.
                if (slideOffset == 0.0F) {
                    // Context.getDrawable exists only from Lollipop on, so older devices go
                    // through Resources.getDrawable; both look the drawable up by name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toggleButton.setImageDrawable(getApplicationContext().getDrawable(getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/open_icon", null, null)));
                    } else {
                        toggleButton.setImageDrawable(getApplicationContext().getResources().getDrawable(getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/open_icon", null, null)));

                    }

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toggleButton.setImageDrawable(getApplicationContext().getDrawable(getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/close_icon", null, null)));
                    } else {
                        toggleButton.setImageDrawable(getApplicationContext().getResources().getDrawable(getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/close_icon", null, null)));
                    }

                }
            }
        });
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Two thirds of the width, used below as a negative page margin so pages overlap; e.g.
        // width 1080 gives 360 * 2 = 720, so setPageMargin(-720).
        final int margin = (displayMetrics.widthPixels / 3) * 2;
        // The web view is 90% of the screen height, e.g. 1728 pixels for 1920, set on its existing
        // layout params object.
        final int height = (int) (displayMetrics.heightPixels * 0.9);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = height;

        // The adapter gets the sheet behavior, metrics and web view so its pages can act on them;
        // it also serves as the page transformer.
        final LessonPagerAdapter pagerAdapter = new LessonPagerAdapter(this, getSupportFragmentManager(), bottomSheetBehavior, displayMetrics, webView);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageTransformer(false, pagerAdapter);

        viewPager.setCurrentItem(0);

        // ViewPager raises values below 1 to 1, so a playable count of 0 still keeps one page on
        // each side.
        viewPager.setOffscreenPageLimit(LessonSession.getPlayableCount());

        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(-margin);


        // After five seconds the sheet gets a peek of 10% of the screen height, e.g. 192 pixels
        // for 1920, and stops being hideable.
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                bottomSheetBehavior.setPeekHeight((int) (displayMetrics.heightPixels * 0.1));
                bottomSheetBehavior.setHideable(false);
                // isHideable() is false right after setHideable(false), so the else branch runs
                // and the sheet collapses to that peek.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && bottomSheetBehavior.isHideable()) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        }.start();

        if (getIntent().getExtras() != null) {
            code = getIntent().getExtras().getString("code");
            // The version is an int extra; a missing one reads as 0 and becomes "0".
            objectVersion = "" + getIntent().getExtras().getInt("objectVersion");
            objectUri = getIntent().getExtras().getString("objectUri");
            objectId = getIntent().getExtras().getString("objectId");
            lessonPlanId = getIntent().getExtras().getString("lessonPlanId");

            // The head SCO map is read from disk only once per code, then served from the cache.
            if (CacheUtil.getInstance().getContentHeadScoCache().get(code) == null) {
                // Path: repository folder, plan id, code, version, then "<code>_head.sco".
                File headScoFile = new File(BukiConstants.ROOT_FILE_PATH +
                        BukiConstants.REPOSITORY_PATH +
                        lessonPlanId +
                        File.separator +
                        code +
                        File.separator +
                        objectVersion +
                        File.separator +
                        code + "_head.sco");

                if (headScoFile.exists()) {
                    HashMap<String, HeadSco> headScoMap = FileUtils.readHeadSco(headScoFile);
                    CacheUtil.getInstance().getContentHeadScoCache().put(code, headScoMap);
                } else {
                    // Without the file nothing is cached, so the next open of the same code looks
                    // for it again.
                    Log.e("TAG", "headScoFile not found");
                }
            }
        }

        webView.setUIClient(new XWalkUIClient(webView) {

            @Override
            public boolean onConsoleMessage(XWalkView view, String message,
                                            int lineNumber, String sourceId,
                                            XWalkUIClient.ConsoleMessageType messageType) {
                Log.d(logTag, lineNumber + ":" + message + " on " + sourceId);

                // Any console message containing "success" marks the playable at the current
                // playable index as completed. Once all playables of the plan are completed, one
                // Scorm with status "completed" is stored under the plan id. resolveCompletion in
                // MainActivity looks that record up by lessonPlanFk. hasScorm keeps it from being
                // stored twice.
                if (message.contains("success")) {
                    LessonSession.getCurrentLessonPlan()
                            .getPlayables().get(LessonSession.getCurrentPlayableIndex())
                            .setScormStatus("completed");
                    if (AppUtil.allCompleted(LessonSession.getCurrentLessonPlan().getPlayables())) {
                        ScormController scormController = new ScormControllerImpl();
                        if (!scormController.hasScorm(LessonSession.getCurrentLessonPlan().getId())) {
                            Scorm scorm = new Scorm();
                            scorm.setScormId(LessonSession.getCurrentLessonPlan().getId());
                            scorm.setScormData("");
                            scorm.setScormUser(LessonSession.getUserKey());
                            scorm.setLessonStatus("completed");
                            scormController.saveScorm(scorm);
                        }
                    }
                    // Setting the same adapter again makes the ViewPager rebuild its pages, so the
                    // new completed status shows.
                    viewPager.setAdapter(pagerAdapter);
                }

                return super.onConsoleMessage(view, message, lineNumber,
                        sourceId, messageType);
            }
        });
        // Remote debugging of the page is on only in debuggable builds.
        XWalkPreferences.setValue("remote-debugging",
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        ContextHolder utility = new ContextHolder(contextRef);
        // The page reaches ContextHolder through a JavaScript object named SCORM.
        webView.addJavascriptInterface(
                utility, "SCORM");


        // point the object URI at the local copy and pass it to the container page as parameters
        String objectUriModified = objectUri.replace("BASE_URL/VIT_LO/REPOSITORY", "RICHBOOKEXPORT");

        // The object id and the numeric segment after it are swapped for plan id, code and
        // version; e.g. "obj/7/" becomes "lp/c/3/" for plan lp, code c, version 3.
        objectUriModified = objectUriModified.replaceFirst(objectId + "/(\\d+)/", lessonPlanId + "/" + code + "/" + objectVersion + "/");

        // Without a "?", the first "&" becomes one; the next step then turns every "?" into "&".
        String baseURL = objectUriModified.contains("?") ? objectUriModified : objectUriModified.replaceFirst("&", "?");

        baseURL = baseURL.replaceAll("\\?", "&");

        baseURL = "http://localhost:" + ServerConfig.port + "/container.html?params=" + baseURL;

        webView.load(baseURL, "");
    }

}
