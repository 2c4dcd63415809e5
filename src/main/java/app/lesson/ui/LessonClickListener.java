package app.lesson.ui;

import android.view.View;

import com.drabetec.bukiphone.services.dom.LessonPlan;

/**
 * Forwards a click on a lesson row to startDownload with the clicked view. Position and indices
 * are fixed at construction, so a holder bound to another row needs a new listener or the download
 * targets the old row.
 */
public final class LessonClickListener implements View.OnClickListener {

    private final LessonPlanAdapter adapter;
    private final LessonPlanAdapter.ViewHolder holder;
    private final int position;
    private final int lessonIndex;
    private final LessonPlan lessonPlan;
    private final int itemIndex;

    public LessonClickListener(LessonPlanAdapter adapter, LessonPlanAdapter.ViewHolder holder, int position, int lessonIndex, LessonPlan lessonPlan, int itemIndex) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.lessonIndex = lessonIndex;
        this.lessonPlan = lessonPlan;
        this.itemIndex = itemIndex;
    }

    @Override
    public final void onClick(View v) {
        adapter.startDownload(holder, position, lessonIndex, lessonPlan, itemIndex, v);
    }
}
