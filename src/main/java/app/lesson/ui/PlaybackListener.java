/*
 * Waits for the intro media started from a DiskManagementAdapter row to finish, then opens the
 * lesson plan. On the ended state it hides the adapter's overlay; if the version file exists it
 * stores the plan in LessonSession and starts PlayActivity with the first playable's details,
 * otherwise it only logs.
 */
package app.lesson.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import app.lesson.LessonSession;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.drabetec.bukiphone.activities.PlayActivity;
import com.drabetec.bukiphone.services.dom.LessonPlan;

import java.io.File;

class PlaybackListener implements Player.EventListener {
    /**
     * Reads the adapter's overlay, context and TAG, so the overlay must be set before the player
     * starts, as the adapter's click handler does.
     */
    final DiskManagementAdapter owner;
    final File file;
    final LessonPlan lessonPlan;

    PlaybackListener(DiskManagementAdapter owner, File file, LessonPlan lessonPlan) {
        this.owner = owner;
        this.file = file;
        this.lessonPlan = lessonPlan;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only STATE_ENDED acts; the playWhenReady argument is ignored.
        if (playbackState == Player.STATE_ENDED) {
            if (file.exists()) {
                this.owner.overlay.setVisibility(View.GONE);
                LessonSession.setCurrentLessonPlan(lessonPlan);
                LessonSession.setPlayableCount(lessonPlan.getPlayables().size());
                Intent intent = new Intent(owner.context, PlayActivity.class);
                // All extras come from the first playable, so the plan needs at least one
                // playable.
                intent.putExtra("code", lessonPlan.getPlayables().get(0).getItemNum());
                intent.putExtra("objectVersion", lessonPlan.getPlayables().get(0).getVersion());
                intent.putExtra("objectUri", lessonPlan.getPlayables().get(0).getLaunchUrl());
                intent.putExtra("objectId", lessonPlan.getPlayables().get(0).getId());
                intent.putExtra("lessonPlanId", lessonPlan.getId());
                // Needed because owner.context is the application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                owner.context.startActivity(intent);
            } else {
                owner.overlay.setVisibility(View.GONE);
                Log.d(owner.TAG, "İçerik yok");
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

}
