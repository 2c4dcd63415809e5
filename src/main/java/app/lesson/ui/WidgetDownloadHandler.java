/*
 * Receives the result of a widget download for one lesson row and keeps the row's views and the
 * adapter's lesson-plan entry at the given position in step. Progress callbacks switch the row
 * into a downloading state and store the percentage. Success copies the returned versions onto
 * matching playables, saves them and marks the plan downloaded. Failure shows an error dialog.
 * Success, its exception path and failure all hide the adapter's overlay, and progress and success
 * call notifyDataSetChanged so the list redraws from the stored plan state.
 */
package app.lesson.ui;

import android.os.Build;
import android.util.Log;
import android.view.View;

import app.api.RemoteApi;
import app.lesson.DialogUtils;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.WidgetInfo;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.util.List;

/**
 * Drives one lesson row through a widget download. Progress shows cancel and percentage, success
 * shows delete and play, and failure restores the download button with the plain playlist icon.
 */
class WidgetDownloadHandler implements ResponseHandler<List<WidgetInfo>> {

    final LessonPlanAdapter adapter;
    final LessonPlan lessonPlan;
    final RemoteApi updater;
    /**
     * Index into adapter.lessonPlans that every callback reads. The list must keep this plan at
     * this index while the download runs, or another plan is updated or get throws.
     */
    final int position;
    final LessonPlanAdapter.ViewHolder holder;
    final int playlistPlayIcon;
    final int playlistIcon;

    WidgetDownloadHandler(LessonPlanAdapter adapter, LessonPlan lessonPlan, RemoteApi updater, int position, LessonPlanAdapter.ViewHolder holder, int playlistPlayIcon, int playlistIcon) {
        this.adapter = adapter;
        this.lessonPlan = lessonPlan;
        this.updater = updater;
        this.position = position;
        this.holder = holder;
        this.playlistPlayIcon = playlistPlayIcon;
        this.playlistIcon = playlistIcon;
    }

    @Override
    public void onSuccess(List<WidgetInfo> widgetInfoList) {
        try {
            // Every playable whose item number equals a returned item number gets that version and
            // is saved, once per match. For example, results [A v3] with playables [A, B] save A
            // with version 3 and leave B untouched.
            for (WidgetInfo widgetInfo : widgetInfoList) {

                for (Playable playable : lessonPlan.getPlayables()) {
                    if (playable.getItemNum().equals(widgetInfo.getItemNum())) {
                        playable.setVersion(widgetInfo.getVersion());
                        updater.savePlayable(playable);
                    }
                }
            }

            // The row switches to the downloaded state: the plan flags are updated, the spinner
            // and percentage are hidden, and the delete button and play area are shown.
            adapter.overlay.setVisibility(View.GONE);
            adapter.lessonPlans.get(position).setDownloaded(true);
            adapter.lessonPlans.get(position).setDownloading(false);
            holder.progressBar.setVisibility(View.GONE);
            holder.selected = false;
            holder.percentage.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.playLayout.setVisibility(View.VISIBLE);

            // Context.getDrawable(int) exists only from Lollipop on, so older versions load the
            // icon through Resources instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.playImage.setImageDrawable(adapter.context.getDrawable(playlistPlayIcon));
            } else {
                holder.playImage.setImageDrawable(adapter.context.getResources().getDrawable(playlistPlayIcon));
            }
            // The stored percentage is reset to "%0 " so a later rebind does not show the last
            // progress value.
            adapter.lessonPlans.get(position).setPercentage("%" + 0 + " ");
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception above lands here, including one from a null item number in the loop,
            // and returns the row to its download button with the plain icon; no dialog is shown.
            Log.d(LessonPlanAdapter.TAG, "Hata oluştu (" + e.getMessage() + ")");
            holder.selected = false;
            adapter.overlay.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.percentage.setVisibility(View.GONE);
            holder.playLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.playImage.setImageDrawable(adapter.context.getDrawable(playlistIcon));
            } else {
                holder.playImage.setImageDrawable(adapter.context.getResources().getDrawable(playlistIcon));
            }
        }
    }

    @Override
    public void onFailure(int statusCode, String message) {
        Log.d(LessonPlanAdapter.TAG, "Hata oluştu (" + message + ")");
        holder.selected = false;
        // Only the downloading flag is cleared; the plan's stored progress and percentage stay as
        // they were.
        adapter.lessonPlans.get(position).setDownloading(false);

        // A status of 0 is treated as no connection: the shared online flag is cleared and the
        // internet message is shown. Any other status shows the content download error. Both need
        // contextRef to still hold a context.
        if (statusCode == 0) {
            BukiConstants.IS_ONLINE = false;
            DialogUtils.showErrorDialog(adapter.activity,
                    adapter.contextRef.get().getString(R.string.check_internet_connection), false);
        } else {
            DialogUtils.showErrorDialog(adapter.activity,
                    adapter.contextRef.get().getString(R.string.error_content_download), false);
        }

        adapter.overlay.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.percentage.setVisibility(View.GONE);
        holder.playLayout.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.playImage.setImageDrawable(adapter.context.getDrawable(playlistIcon));
        } else {
            holder.playImage.setImageDrawable(adapter.context.getResources().getDrawable(playlistIcon));
        }
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        // Callbacks with a total below 0 change nothing.
        if (totalSize > -1) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.progressBar.setIndeterminate(false);
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.playLayout.setVisibility(View.GONE);

            // The plain playlist icon stays during the download and is replaced by
            // playlistPlayIcon only in onSuccess.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.playImage.setImageDrawable(adapter.context.getDrawable(playlistIcon));
            } else {
                holder.playImage.setImageDrawable(adapter.context.getResources().getDrawable(playlistIcon));
            }

            // Float division keeps the fraction. 512 of 2048 bytes gives 0.25 × 100 = 25, shown as
            // "%25 ", while 1023 of 2048 gives 49.95, truncated to 49.
            holder.progressBar.setProgress((int) ((float) bytesWritten / totalSize * 100));
            adapter.lessonPlans.get(position).setProgress((int) ((float) bytesWritten / totalSize * 100));
            adapter.lessonPlans.get(position).setPercentage("%" + (int) ((float) bytesWritten / totalSize * 100) + " ");
            holder.percentage.setText("%" + (int) ((float) bytesWritten / totalSize * 100) + " ");
            // selected marks the row as busy. progress keeps the raw byte count, unlike the plan's
            // progress, which holds the percentage.
            holder.selected = true;
            holder.progress = bytesWritten;
            adapter.notifyDataSetChanged();
        }
    }
}
