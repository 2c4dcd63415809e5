/*
 * Mutable model for a lesson plan. It holds the plan's id, title, size text, object count,
 * thumbnail, SCORM status and the list of Playable items it groups. It also holds state flags
 * (downloaded, downloading, cancelled, selected) and progress values. Callers fill it one field at
 * a time through setters after the no-argument constructor. Nothing here validates or links the
 * values, so keeping flags such as downloading and downloaded consistent is up to the caller.
 */
package com.drabetec.bukiphone.services.dom;

import java.util.List;

public class LessonPlan {
    private String id;
    private String title;
    private String size;
    private int objectCount;
    private int progress;
    /**
     * Percentage is kept as text beside the integer progress; neither is derived from the other
     * here, so callers update both.
     */
    private String percentage;
    private String scormStatus;
    private boolean downloaded;
    private boolean downloading;
    private boolean cancelled = false;
    /**
     * Null until setPlayables is called; the setter keeps the caller's list reference rather than
     * a copy, so changes to that list are visible here.
     */
    private List<Playable> playables;
    private boolean isSelected;

    private String thumbnailUrl;

    public LessonPlan() {
    }

    public String getId() {
        return id;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public String getPercentage() {
        return percentage;
    }

    public List<Playable> getPlayables() {
        return playables;
    }

    public int getProgress() {
        return progress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getScormStatus() {
        return scormStatus;
    }

    public void setPlayables(List<Playable> selectedPlayables) {
        this.playables = selectedPlayables;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setScormStatus(String scormStatus) {
        this.scormStatus = scormStatus;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
