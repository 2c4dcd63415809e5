/*
 * Waits for a player to reach its end and then, if the downloaded file exists, makes this lesson
 * plan current in the session and opens the play screen on its first playable. The adapter's
 * overlay is hidden in both cases; when the file is missing, only a log line is written.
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

class PlaybackEventListener implements Player.EventListener {

    final LessonPlanAdapter owner;
    final File file;
    final LessonPlan lessonPlan;
    final int index;

    PlaybackEventListener(LessonPlanAdapter owner, File file, LessonPlan lessonPlan, int index) {
        this.owner = owner;
        this.file = file;
        this.lessonPlan = lessonPlan;
        this.index = index;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only the ended state acts; playWhenReady and every other state are ignored.
        if (playbackState == Player.STATE_ENDED) {
            Log.e(LessonPlanAdapter.TAG, "afs");
            if (file.exists()) {
                owner.overlay.setVisibility(View.GONE);
                // The session is filled before the activity starts: the plan, the playable count
                // that sizes the carousel pager, the lesson index, and playable index 0, which
                // matches the first playable sent in the extras.
                LessonSession.setCurrentLessonPlan(lessonPlan);
                LessonSession.setPlayableCount(lessonPlan.getPlayables().size());
                LessonSession.onLessonIndexChanged(index);
                LessonSession.setCurrentPlayableIndex(0);
                Intent intent = new Intent(owner.context, PlayActivity.class);
                // get(0) needs at least one playable; an empty list throws here.
                intent.putExtra("code", lessonPlan.getPlayables().get(0).getItemNum());
                intent.putExtra("objectVersion", lessonPlan.getPlayables().get(0).getVersion());
                intent.putExtra("objectUri", lessonPlan.getPlayables().get(0).getLaunchUrl());
                intent.putExtra("objectId", lessonPlan.getPlayables().get(0).getId());
                intent.putExtra("lessonPlanId", lessonPlan.getId());
                // Starting an activity from a context that is not an Activity requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                owner.context.startActivity(intent);
            } else {
                Log.d(LessonPlanAdapter.TAG, "İçerik yok");
                owner.overlay.setVisibility(View.GONE);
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
