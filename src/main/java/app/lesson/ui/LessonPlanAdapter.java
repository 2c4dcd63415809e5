/*
 * Binds lesson plans into list rows and moves each row through three looks: not downloaded
 * (download button), downloading (progress bar, percentage and cancel button) and downloaded
 * (delete button and play area). getView picks the look from the plan's downloaded, downloading
 * and cancelled flags. startDownload and the delete and cancel handlers change those flags on the
 * entries of lessonPlans, then call notifyDataSetChanged so the rows rebind. Download results go
 * to WidgetDownloadHandler. Playing a downloaded plan first plays a raw media resource through
 * ExoPlayer behind an overlay, and a PlaybackEventListener gets the adapter, version file, plan
 * and position.
 */
package app.lesson.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.RemoteApi;
import app.content.download.ContentDownloadCtrl;
import app.content.download.ScormControllerImpl;
import app.lesson.AppUtil;
import app.lesson.DialogUtils;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestHandle;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class LessonPlanAdapter extends ArrayAdapter<LessonPlan> {

    /**
     * The same list is handed to ArrayAdapter; handlers index it with the position captured when
     * the row was bound.
     */
    List<LessonPlan> lessonPlans;
    Context context;
    Activity activity;
    WeakReference<Context> contextRef;
    static final String TAG = LessonPlanAdapter.class.getName();
    /**
     * Looked up from the activity on each play or download tap and shown while media prepares or a
     * download starts; the catch blocks hide it again.
     */
    LinearLayout overlay;
    /**
     * Replaced by a new instance on every tap of a play area.
     */
    private SimpleExoPlayer player;
    /**
     * Never changed here, so each prepared player starts playing at once.
     */
    private boolean playWhenReady = true;

    /**
     * context serves inflation, strings and drawables; activity serves the overlay lookup and the
     * dialogs, which need an activity window.
     */
    public LessonPlanAdapter(Context context, List<LessonPlan> lessonPlans, Activity activity) {
        super(context, R.layout.lesson_plan_item, lessonPlans);
        this.lessonPlans = lessonPlans;
        this.context = context;
        this.activity = activity;
        contextRef = new WeakReference<>(this.context);
    }

    /**
     * Rebinds every part of the row on each call, because a recycled convertView still shows the
     * previous plan's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder viewHolder;
        // A new row caches its view lookups in a ViewHolder kept as the row's tag, so recycled
        // rows skip findViewById.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.lesson_plan_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = rowView.findViewById(R.id.learningObjectTitle);
            viewHolder.count = rowView.findViewById(R.id.playableCount);
            viewHolder.percentage = rowView.findViewById(R.id.percentage);
            viewHolder.thumbnail = rowView.findViewById(R.id.learningObjectThumbnail);
            viewHolder.downloadButton = rowView.findViewById(R.id.downloadLearningObjectButton);
            viewHolder.deleteButton = rowView.findViewById(R.id.btn_delete);
            viewHolder.cancelButton = rowView.findViewById(R.id.cancelButton);
            viewHolder.progressBar = rowView.findViewById(R.id.downloadObjectProgressBar);
            viewHolder.playLayout = rowView.findViewById(R.id.playLayout);
            viewHolder.playImage = rowView.findViewById(R.id.learningObjectPlayImage);
            viewHolder.scormIcon = rowView.findViewById(R.id.playableScormIcon);
            viewHolder.size = rowView.findViewById(R.id.lessonPlanSize);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Both icons are found by name at each bind; playlistIcon marks a plan that cannot be
        // played yet and playlistPlayIcon a downloaded one.
        final int playlistIcon = context.getResources().getIdentifier(context.getPackageName() + ":drawable/playlist", null, null);
        final int playlistPlayIcon = context.getResources().getIdentifier(context.getPackageName() + ":drawable/playlist_play_icon", null, null);
        final LessonPlan lessonPlan = lessonPlans.get(position);
        // A stored SCORM record overrides the plan's status; without one the plan keeps its own
        // status, which must not be null for the check below.
        Scorm lesson = new ScormControllerImpl().getScorm(lessonPlan.getId());
        if (lesson != null) {
            lessonPlan.setScormStatus(lesson.getLessonStatus());
        }
        // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift between
        // completed and other plans.
        if (lessonPlan.getScormStatus().equalsIgnoreCase("completed")) {
            viewHolder.scormIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scormIcon.setVisibility(View.INVISIBLE);
        }
        // A size string of exactly "0" hides the size label entirely.
        if (!lessonPlan.getSize().equalsIgnoreCase("0")) {
            viewHolder.size.setVisibility(View.VISIBLE);
            viewHolder.size.setText(lessonPlan.getSize());
        } else {
            viewHolder.size.setVisibility(View.GONE);
        }

        if (lessonPlan.isDownloaded()) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.percentage.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.playLayout.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.playImage.setImageDrawable(context.getDrawable(playlistPlayIcon));
            } else {
                viewHolder.playImage.setImageDrawable(context.getResources().getDrawable(playlistPlayIcon));
            }
            final ViewHolder finalViewHolder = viewHolder;
            // Deletion is confirmed first; on yes the flags are cleared and the row is switched to
            // the not-downloaded look before the directory is removed.
            viewHolder.deleteButton.setOnClickListener(v -> {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
                alertDialog.setTitle(context.getString(R.string.warning));
                alertDialog.setMessage(context.getString(R.string.warning_sure_delete));
                alertDialog.setPositiveButton(context.getString(R.string.positive_button), (dialog, which) -> {
                    try {
                        // The plan's whole directory under the repository path, named by its id,
                        // is deleted.
                        String deleteLessonPlanFilePath = BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + lessonPlan.getId();
                        File currentObjectFile = new File(deleteLessonPlanFilePath);
                        lessonPlans.get(position).setDownloaded(false);
                        lessonPlans.get(position).setDownloading(false);
                        finalViewHolder.downloadButton.setVisibility(View.VISIBLE);
                        finalViewHolder.deleteButton.setVisibility(View.GONE);
                        finalViewHolder.cancelButton.setVisibility(View.GONE);
                        finalViewHolder.progressBar.setVisibility(View.GONE);
                        finalViewHolder.percentage.setVisibility(View.GONE);
                        finalViewHolder.playLayout.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            finalViewHolder.playImage.setImageDrawable(context.getDrawable(playlistIcon));
                        } else {
                            finalViewHolder.playImage.setImageDrawable(context.getResources().getDrawable(playlistIcon));
                        }
                        notifyDataSetChanged();
                        FileUtils.deleteDir(currentObjectFile);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    // Runs again after the try, so the list rebinds even when deletion threw.
                    notifyDataSetChanged();
                });
                // The negative button only closes the dialog, leaving files and flags as they are.
                alertDialog.setNegativeButton(context.getString(R.string.negative_button), (dialog, which) -> {

                });
                alertDialog.show();
            });

            // Shows the overlay, resolves a raw resource from the plan's title through
            // AppUtil.getRawResourceId, and plays it through a new player built on that source.
            viewHolder.playLayout.setOnClickListener(v -> {
                try {
                    String versionPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH + BukiConstants.WIDGET_FRAMEWORK_PATH + "version.js";
                    File versionFile = new File(versionPath);
                    overlay = activity.findViewById(R.id.lp_overlay);
                    overlay.setVisibility(View.VISIBLE);
                    RawResourceDataSource dataSource = new RawResourceDataSource(context);
                    DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(AppUtil.getRawResourceId(lessonPlan.getTitle(), context)));
                    try {
                        // The source is opened first because getUri below returns the URI that
                        // open recorded.
                        dataSource.open(dataSpec);
                        final PlayerSourceFactory dataSourceFactory = new PlayerSourceFactory( dataSource );
                        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(dataSource.getUri());
                        player = ExoPlayerFactory.newSimpleInstance(context);
                        player.setPlayWhenReady(playWhenReady);
                        // Prepares without resetting position or state; with playWhenReady true it
                        // starts as soon as it is ready.
                        player.prepare(mediaSource, false, false);
                        player.addListener(new PlaybackEventListener(this, versionFile, lessonPlan, position));

                    } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                        overlay.setVisibility(View.GONE);
                        Log.e(TAG, e.getMessage());
                    }
                } catch (Exception e) {
                    overlay.setVisibility(View.GONE);
                    Log.e(TAG, e.getMessage());
                }
            });
        } else if (lessonPlan.isDownloading()) {
            // A cancelled plan that is still flagged as downloading is shown like one that was
            // never downloaded.
            if (lessonPlan.isCancelled()) {
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.percentage.setVisibility(View.GONE);
                viewHolder.playLayout.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.playImage.setImageDrawable(context.getDrawable(playlistIcon));
                } else {
                    viewHolder.playImage.setImageDrawable(context.getResources().getDrawable(playlistIcon));
                }
            } else {
                final ViewHolder finalViewHolder = viewHolder;
                // The update is posted to the looper of the thread running getView, so it runs
                // after getView returns, and it reads progress and percentage from the list at
                // that later moment.
                Handler handler = new Handler();
                handler.post(() -> {
                    finalViewHolder.percentage.setVisibility(View.VISIBLE);
                    finalViewHolder.progressBar.setVisibility(View.VISIBLE);
                    finalViewHolder.downloadButton.setVisibility(View.GONE);
                    finalViewHolder.deleteButton.setVisibility(View.GONE);
                    finalViewHolder.cancelButton.setVisibility(View.VISIBLE);
                    finalViewHolder.progressBar.setProgress(lessonPlans.get(position).getProgress());
                    finalViewHolder.percentage.setText(lessonPlans.get(position).getPercentage());
                    finalViewHolder.playLayout.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finalViewHolder.playImage.setImageDrawable(context.getDrawable(playlistIcon));
                    } else {
                        finalViewHolder.playImage.setImageDrawable(context.getResources().getDrawable(playlistIcon));
                    }
                });
            }
        } else {
            // Not downloaded: the download button gets a LessonClickListener carrying the holder,
            // both icons, position and plan.
            viewHolder.downloadButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.percentage.setVisibility(View.GONE);
            viewHolder.playLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.playImage.setImageDrawable(context.getDrawable(playlistIcon));
            } else {
                viewHolder.playImage.setImageDrawable(context.getResources().getDrawable(playlistIcon));
            }
            viewHolder.downloadButton.setOnClickListener(new LessonClickListener(this,viewHolder,playlistIcon,position,lessonPlan,playlistPlayIcon));
        }
        // With a Wi-Fi or mobile connection the thumbnail loads from its URL; offline, a
        // downloaded plan uses its local copy and any other plan a bundled drawable.
        if (Utils.getConnectionStatus(ConnectivityManager.TYPE_WIFI) || Utils.getConnectionStatus(ConnectivityManager.TYPE_MOBILE)) {
            Glide.with(context).load(lessonPlan.getThumbnailUrl()).into(viewHolder.thumbnail);
        } else if (lessonPlan.isDownloaded()) {
            // Path is repository/planId/itemNum/fileName from the first playable, e.g. id 12,
            // itemNum 7 and URL ".../img/a.png" give ROOT_FILE_PATH + REPOSITORY_PATH +
            // "12/7/a.png"; decodeFile returns null for a missing file, which clears the image.
            String thumbnailPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + lessonPlan.getId() + File.separator + lessonPlan.getPlayables().get(0).getItemNum() + File.separator + new File(lessonPlan.getPlayables().get(0).getThumbnailUrl()).getName();
            Bitmap thumbnailBitmap = BitmapFactory.decodeFile(thumbnailPath);
            viewHolder.thumbnail.setImageBitmap(thumbnailBitmap);
        } else {
            int thumbnailImage = context.getResources().getIdentifier(context.getPackageName() + ":drawable/thumbnail", null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.thumbnail.setImageDrawable(context.getDrawable(thumbnailImage));
            } else {
                viewHolder.thumbnail.setImageDrawable(context.getResources().getDrawable(thumbnailImage));
            }
        }
        // Titles are parsed as HTML, so markup in them renders instead of showing as text.
        viewHolder.title.setText(Html.fromHtml(lessonPlan.getTitle()));
        viewHolder.count.setText("" + lessonPlan.getObjectCount());
        return rowView;
    }

    /**
     * Runs only when BukiConstants.IS_ONLINE; otherwise it only shows an error dialog. It switches
     * the row to an indeterminate progress bar, marks the plan downloading at "%0 " and 0
     * progress, and starts the request whose handle the cancel button uses.
     */
    public void startDownload(final ViewHolder viewHolder, final int playlistIcon, final int position, final LessonPlan lessonPlan, final int playlistPlayIcon, View v) {
        if (BukiConstants.IS_ONLINE) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.percentage.setVisibility(View.VISIBLE);
            viewHolder.playLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.playImage.setImageDrawable(context.getDrawable(playlistIcon));
            } else {
                viewHolder.playImage.setImageDrawable(context.getResources().getDrawable(playlistIcon));
            }
            // Flags are set before notifyDataSetChanged so the rebind takes the downloading
            // branch.
            lessonPlans.get(position).setDownloading(true);
            viewHolder.progressBar.setIndeterminate(true);
            lessonPlans.get(position).setPercentage("%0 ");
            lessonPlan.setProgress(0);
            notifyDataSetChanged();
            final RemoteApi fileDownloadTask = new ContentDownloadCtrl();
            // The request names the plan by id and asks for encrypted, scrambled content for the
            // android product, with the session access token.
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("id", lessonPlan.getId());
            requestParams.put("encrypt", String.valueOf(true));
            requestParams.put("accessToken", BukiConstants.ACCESS_TOKEN);
            requestParams.put("product", "android");
            requestParams.put("scramble", "true");
            overlay = activity.findViewById(R.id.lp_overlay);
            overlay.setVisibility(View.VISIBLE);
            // WidgetDownloadHandler gets the adapter, plan, task, position, holder and both icons.
            final RequestHandle requestHandle = fileDownloadTask.fetchWidgets(requestParams, new WidgetDownloadHandler(this, lessonPlan, fileDownloadTask, position, viewHolder, playlistPlayIcon, playlistIcon));
            // This runs once per click on the button.
            viewHolder.cancelButton.setOnClickListener(v1 -> {
                // Cancelling stops the request, clears the downloading flag so the rebind shows
                // the download button again, then deletes the partial zip, named after the plan
                // id, from the temporary download path.
                String downloadFilePath = BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH + lessonPlan.getId() + ".zip";
                File downloadLessonPlanFile = new File(downloadFilePath);
                lessonPlans.get(position).setDownloading(false);
                requestHandle.cancel(true);
                notifyDataSetChanged();
                FileUtils.deleteFile(downloadLessonPlanFile);
            });
        } else {
            DialogUtils.showErrorDialog(activity, context.getString(R.string.check_internet_connection), true);
        }
    }

    /**
     * Instance of the class consolidates all the view in the screen.
     */
    static class ViewHolder {
        TextView title;
        TextView count;
        TextView percentage;
        ImageView thumbnail;
        Button downloadButton;
        Button cancelButton;
        Button deleteButton;
        ProgressBar progressBar;
        RelativeLayout playLayout;
        ImageView playImage;
        ImageView scormIcon;
        TextView size;
        @SuppressWarnings("checkstyle:VisibilityModifier")
        boolean selected;
        @SuppressWarnings("checkstyle:VisibilityModifier")
        int progress;

        private ViewHolder() {}
    }


}
