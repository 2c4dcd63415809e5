/*
 * Shows the home screen of curriculum areas and marks each finished area with its badge icon. A
 * tap on an area reads its index from the view's tag and plays a raw-resource clip with ExoPlayer.
 * When the clip ends, LessonPlanLoadTask builds lesson plans for that area's child nodes, pushes
 * them onto the LessonSession stack and opens LessonPlanActivity for a result; an OK result makes
 * each area's completion be recomputed from its children and stored Scorm records. The
 * disk-management icon runs DiskScanTask, which builds plans for the lesson folders found on
 * storage and opens DiskManagementActivity. Both tasks share the static activityRef and plan
 * lists, and each resets its own list in onPreExecute before filling it.
 */
package com.drabetec.bukiphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.CurriculumRepository;
import app.content.download.CurriculumRepositoryImpl;
import app.content.download.ScormControllerImpl;
import app.lesson.AppUtil;
import app.lesson.LessonSession;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Opens the disk scan when tapped; the ten icons below are completion badges, one per
     * curriculum area, made visible once that area's node counts as completed.
     */
    ImageView diskManagementIcon;
    ImageView boyutMiktarIcon;
    ImageView duyuDuygularIcon;
    ImageView geometriIcon;
    ImageView gezelimGorelimIcon;
    ImageView sayilarIcon;
    ImageView jimnastikIcon;
    ImageView konumMekanIcon;
    ImageView renklerIcon;
    ImageView zitliklarIcon;
    ImageView zamanIcon;
    
    /**
     * Child nodes of the area being loaded, filled by LessonPlanLoadTask on its background thread.
     */
    static List<CurriculumNode> currentNodes = null;
    /**
     * Scratch results of the latest repository query, overwritten on each loop pass of either
     * task.
     */
    static  List<Playable> playables;
    static List<CurriculumNode> curriculumNodes;
    /**
     * Plans built by LessonPlanLoadTask for the tapped area; replaced with a new list in
     * onPreExecute so plans from an earlier tap do not pile up in the pushed list.
     */
    static List<LessonPlan> lessonPlans = new ArrayList<>();
    /**
     * Plans built by DiskScanTask from storage and handed to LessonSession.setLessonPlans;
     * replaced in that task's onPreExecute.
     */
    static List<LessonPlan> repositoryPlans = new ArrayList<>();
    /**
     * Shared by both tasks and onClick; each task constructor and each tap overwrite it with the
     * current activity, and being weak it does not keep a destroyed activity alive.
     */
    private static WeakReference<MainActivity> activityRef;

    /**
     * Request code for LessonPlanActivity; onActivityResult recomputes badges only for this code
     * together with RESULT_OK.
     */
    private static int lessonPlanRequestCode = 0;

    private static final String logTag = MainActivity.class.getName();

    private SimpleExoPlayer player;
    private boolean playWhenReady = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the area index to a raw clip through AppUtil.getRawResourceByIndex and plays it at
     * once, since playWhenReady is true; the clip's end is what starts lesson plan loading for the
     * same index. If opening the raw resource throws, the message is logged and nothing plays.
     */
    private void playContent(final int lessonIndex) {
        RawResourceDataSource dataSource = new RawResourceDataSource(this.getApplicationContext());
        DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(AppUtil.getRawResourceByIndex(lessonIndex, this.getApplicationContext())));

        try {
            // Opened here so the source's resolved URI can be read back below for the media
            // source.
            dataSource.open(dataSpec);

            // the opened raw resource source is handed out as the media source's data source
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(() -> dataSource)
                    .createMediaSource(dataSource.getUri());

            // The player of an earlier tap is released before a new one replaces it.
            if (player != null) {
                player.release();
            }
            player = ExoPlayerFactory.newSimpleInstance(MainActivity.this);
            player.setPlayWhenReady(playWhenReady);
            player.prepare(mediaSource, false, false);

            player.addListener(new Player.EventListener() {
                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Only the ended state acts: plans load after the clip has played through, not
                    // on pauses or buffering.
                    if (playbackState == Player.STATE_ENDED) {

                        Log.e(logTag, "afs");
                        // The index captured from the tap selects which curriculum node's children
                        // become plans.
                        new LessonPlanLoadTask(MainActivity.this).execute(lessonIndex);
                    }
                }
            });

        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Builds one LessonPlan per child of the selected curriculum node that has playables, pushes
     * the list onto the lesson plan stack and opens LessonPlanActivity for a result.
     */
    private static class LessonPlanLoadTask extends AsyncTask<Integer, Integer, Void> {

        /**
         * Pointing the shared activityRef at the caller lets doInBackground start
         * LessonPlanActivity and onPostExecute hide the overlay on this activity.
         */
        LessonPlanLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected Void doInBackground(Integer... sParam) {

            try {
                // sParam[0] is the area index from the tap; an index outside LessonSession's node
                // list throws, which is caught below and only logged, so nothing opens.
                currentNodes = (LessonSession.getCurriculumNodes().get(sParam[0])).getChildNodes();
                String headerTitle = LessonSession.getCurriculumNodes().get(sParam[0]).getName();

                for (int i = 0; i < currentNodes.size(); i++) {
                    // Playables are queried with the first grade level and the child's
                    // lessonPlanFk.
                    playables = new CurriculumRepositoryImpl()
                            .getPlayables(BukiConstants.GRADE_LEVELS[0], currentNodes.get(i).getLessonPlanFk());
                    // A plan without playables has nothing to show or play, so it is left out.
                    if (playables.isEmpty()) {
                        continue;
                    }

                    LessonPlan lessonPlan = new LessonPlan();
                    lessonPlan.setId(currentNodes.get(i).getLessonPlanFk());
                    lessonPlan.setDownloaded(AppUtil.hasDownloaded(playables));
                    lessonPlan.setTitle(currentNodes.get(i).getName());
                    lessonPlan.setObjectCount(currentNodes.get(i).getObjectCount());
                    // The thumbnail comes from the first playable; empty lists were skipped above.
                    lessonPlan.setThumbnailUrl(BukiConstants.CONTENT_THUMBNAIL_URL + "/EXTERNAL/" + playables.get(0).getThumbnailUrl() + "." + playables.get(0).getThumbnailType() + "?x=-1&y=270");
                    lessonPlan.setPlayables(playables);
                    long totalSize = 0;
                    for (int j = 0; j < playables.size(); j++) {
                        totalSize += playables.get(j).getSize();
                    }

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");

                    // The summed sizes are divided by 1024.0 and shown with two decimals; e.g.
                    // sizes 1024 and 512 sum to 1536, then 1.5, shown as "1.50 MB".
                    lessonPlan.setSize(decimalFormat.format(totalSize / 1024.0) + " MB");
                    lessonPlan.setScormStatus(AppUtil.getLastItemValue(playables));

                    lessonPlans.add(lessonPlan);
                }

                // The whole list becomes one stack entry, which LessonPlanActivity finds on top.
                LessonSession.getLessonPlanStack().push(lessonPlans);

                Intent intent = new Intent(activityRef.get(), LessonPlanActivity.class);
                // The area's name becomes the next screen's header.
                intent.putExtra("header_title", headerTitle);
                // The request code lets onActivityResult tell that the user came back from these
                // plans.
                activityRef.get().startActivityForResult(intent, lessonPlanRequestCode);
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Starting from an empty stack, the push in doInBackground leaves this area's plans as
            // the only entry.
            LessonSession.clearLessonPlanStack();
            lessonPlans = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Activity curActivity = activityRef.get();
            // The overlay shown by onClick is hidden only while the activity is still alive and
            // not finishing.
            if (curActivity != null && !curActivity.isFinishing()) {
                activityRef.get().findViewById(R.id.main_overlay).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one downloaded LessonPlan for each lesson plan id found under the repository folder
     * on storage, stores the list in LessonSession and opens DiskManagementActivity, with the main
     * overlay shown while it runs.
     */
    private static class DiskScanTask extends AsyncTask<Integer, Integer, Void> {
        DiskScanTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected Void doInBackground(Integer... sParam) {

            try {
                // Each name returned for the repository directory is taken as a lesson plan id.
                List<String> lessonPlanIds = FileUtils.getFiles(BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH);

                CurriculumRepository curriculumRepository = new CurriculumRepositoryImpl();

                for (int i = 0; i < lessonPlanIds.size(); i++) {

                    playables = curriculumRepository.getPlayables(BukiConstants.GRADE_LEVELS[0], lessonPlanIds.get(i));
                    curriculumNodes = curriculumRepository.getCurriculumNodes(BukiConstants.GRADE_LEVELS[0], lessonPlanIds.get(i));

                    LessonPlan lessonPlan = new LessonPlan();

                    // The first curriculum node for the id supplies the plan id, as its parent id,
                    // and the title; an id with no nodes or no playables throws on get(0) and ends
                    // the whole scan in the catch below, so DiskManagementActivity does not open.
                    lessonPlan.setId(curriculumNodes.get(0).getParentId());
                    // Everything found on disk counts as downloaded, and the object count is the
                    // number of playables rather than a stored count.
                    lessonPlan.setDownloaded(true);
                    lessonPlan.setTitle(curriculumNodes.get(0).getName());
                    lessonPlan.setObjectCount(playables.size());
                    lessonPlan.setPlayables(playables);
                    lessonPlan.setScormStatus(AppUtil.getLastItemValue(playables));
                    // Size is measured from the plan's folder on disk by FileUtils.dirSize.
                    lessonPlan.setSize(FileUtils.dirSize(BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + lessonPlan.getId()));
                    // The thumbnail is a local path: repository folder, plan id, the first
                    // playable's itemNum, then the file name of its thumbnailUrl plus its type;
                    // e.g. itemNum 3, thumbnailUrl "a/b/pic" and type "png" end in
                    // "<id>/3/pic.png".
                    lessonPlan.setThumbnailUrl(BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + lessonPlan.getId() + File.separator +
                            lessonPlan.getPlayables().get(0).getItemNum() + File.separator + new File(lessonPlan.getPlayables().get(0).getThumbnailUrl()).getName() + "." + lessonPlan.getPlayables().get(0).getThumbnailType());

                    repositoryPlans.add(lessonPlan);
                }

                // The list is handed over through LessonSession; the intent below carries no
                // extras.
                LessonSession.setLessonPlans(repositoryPlans);

                Intent intent = new Intent(activityRef.get(), DiskManagementActivity.class);
                activityRef.get().startActivity(intent);

            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Clearing both the session list and the static list keeps plans from an earlier scan
            // out of this one.
            LessonSession.clearLessonPlans();
            repositoryPlans = new ArrayList<>();
            // Shown on the UI thread before the scan starts and hidden again in onPostExecute.
            activityRef.get().findViewById(R.id.main_overlay).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            Activity curActivity = activityRef.get();
            if (curActivity != null && !curActivity.isFinishing()) {
                activityRef.get().findViewById(R.id.main_overlay).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A clip still playing ends unheard, and loads no plans for a screen that is gone.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from LessonPlanActivity recomputes status; any other return leaves the
        // badges as they are.
        if (requestCode == lessonPlanRequestCode && resultCode == RESULT_OK) {
            List<CurriculumNode> curriculumNodes = LessonSession.getCurriculumNodes();
            for (int i = 0; i < curriculumNodes.size(); i++) {
                // Each area's status is rewritten from its children, to "completed" or an empty
                // string, before the badge check.
                curriculumNodes.get(i).setScormStatus(resolveCompletion(curriculumNodes.get(i).getChildNodes()));
                if (curriculumNodes.get(i).getScormStatus().equalsIgnoreCase("completed")) {
                    if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.boyut_miktar))) {
                        boyutMiktarIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.duyu_duygular))) {
                        duyuDuygularIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.geometri))) {
                        geometriIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.gezelim_gorelim))) {
                        gezelimGorelimIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.sayilar))) {
                        sayilarIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.jimnastik))) {
                        jimnastikIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.konum_mekan))) {
                        konumMekanIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.renkler))) {
                        renklerIcon.setVisibility(View.VISIBLE);
                    } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.zitliklar))) {
                        zitliklarIcon.setVisibility(View.VISIBLE);
                    } else {
                        // A completed area whose name matches none of the nine names above shows
                        // the zaman badge.
                        zamanIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each area view carries its index as a String tag; a tag that is not a number makes
        // parseInt throw.
        final int lessonIndex = Integer.parseInt((String) view.getTag());
        LessonSession.onLessonCountChanged(lessonIndex);

        // The static ref is pointed at this instance before the overlay is shown, as a task may
        // have left it on an earlier one.
        activityRef = new WeakReference<>(MainActivity.this);
        // The overlay stays up through the clip and plan loading; LessonPlanLoadTask's
        // onPostExecute hides it.
        activityRef.get().findViewById(R.id.main_overlay).setVisibility(View.VISIBLE);
        playContent(lessonIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        diskManagementIcon = findViewById(R.id.iv_disk_management);
        boyutMiktarIcon = findViewById(R.id.boyutMiktarScormIcon);
        duyuDuygularIcon = findViewById(R.id.duyuDuygularScormIcon);
        geometriIcon = findViewById(R.id.geometriScormIcon);
        gezelimGorelimIcon = findViewById(R.id.gezelimGorelimScormIcon);
        sayilarIcon = findViewById(R.id.sayilarScormIcon);
        jimnastikIcon = findViewById(R.id.jimnastikScormIcon);
        konumMekanIcon = findViewById(R.id.konumMekanScormIcon);
        renklerIcon = findViewById(R.id.renklerScormIcon);
        zitliklarIcon = findViewById(R.id.zitliklarScormIcon);
        zamanIcon = findViewById(R.id.zamanScormIcon);

        // Each tap starts a new scan task.
        diskManagementIcon.setOnClickListener(v -> new DiskScanTask(MainActivity.this).execute());

        // Badges come from the statuses already held in LessonSession, without the recomputation
        // that onActivityResult does.
        List<CurriculumNode> curriculumNodes = LessonSession.getCurriculumNodes();
        for (int i = 0; i < curriculumNodes.size(); i++) {
            if (curriculumNodes.get(i).getScormStatus().equalsIgnoreCase("completed")) {
                if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.boyut_miktar))) {
                    boyutMiktarIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.duyu_duygular))) {
                    duyuDuygularIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.geometri))) {
                    geometriIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.gezelim_gorelim))) {
                    gezelimGorelimIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.sayilar))) {
                    sayilarIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.jimnastik))) {
                    jimnastikIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.konum_mekan))) {
                    konumMekanIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.renkler))) {
                    renklerIcon.setVisibility(View.VISIBLE);
                } else if (curriculumNodes.get(i).getName().equalsIgnoreCase(getString(R.string.zitliklar))) {
                    zitliklarIcon.setVisibility(View.VISIBLE);
                } else {
                    // As in onActivityResult, a completed area matching none of the nine names
                    // shows the zaman badge.
                    zamanIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns "completed" when every child is completed, either by its own status or by a stored
     * Scorm with lesson status "completed" under its lessonPlanFk; the first child failing both
     * returns "". An empty child list returns "completed". E.g. children with statuses "completed"
     * and "incomplete", the second without a Scorm record, give "".
     */
    private String resolveCompletion(List<CurriculumNode> childNodes) {
        for (int i = 0; i < childNodes.size(); i++) {
            if (!childNodes.get(i).getScormStatus().equalsIgnoreCase("completed")) {
                ScormControllerImpl scormController = new ScormControllerImpl();
                Scorm scorm = scormController.getScorm(childNodes.get(i).getLessonPlanFk());
                if (scorm != null) {
                    if (!scorm.getLessonStatus().equalsIgnoreCase("completed")) {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }
        return "completed";
    }
}
