package app.lesson.ui;

import android.view.View;

import com.drabetec.bukiphone.services.dom.LessonPlan;

/**
 * Forwards a click on a lesson row to startDownload with the clicked view. Position and icons
 * are fixed at construction, so a holder bound to another row needs a new listener or the download
 * targets the old row.
 */
public final class LessonClickListener implements View.OnClickListener {

    private final LessonPlanAdapter adapter;
    private final LessonPlanAdapter.ViewHolder holder;
    private final int playlistIcon;
    private final int position;
    private final LessonPlan lessonPlan;
    private final int playlistPlayIcon;

    public LessonClickListener(LessonPlanAdapter adapter, LessonPlanAdapter.ViewHolder holder, int playlistIcon, int position, LessonPlan lessonPlan, int playlistPlayIcon) {
        this.adapter = adapter;
        this.holder = holder;
        this.playlistIcon = playlistIcon;
        this.position = position;
        this.lessonPlan = lessonPlan;
        this.playlistPlayIcon = playlistPlayIcon;
    }

    @Override
    public final void onClick(View v) {
        adapter.startDownload(holder, playlistIcon, position, lessonPlan, playlistPlayIcon, v);
    }
}
