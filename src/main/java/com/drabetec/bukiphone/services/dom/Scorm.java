/*
 * Record type and schema for SCORM tracking data stored locally in a table named Scorm. Each row
 * is keyed by ScormId and holds the user, the raw SCORM data string, the lesson status, an update
 * date and a synchronisation flag and date. The create script and ALL_COLUMNS list the same seven
 * columns in the same order. Instances mirror those columns as strings plus an Integer sync flag
 * set through the setters.
 */
package com.drabetec.bukiphone.services.dom;

public class Scorm {

    public static final String TABLE_NAME = "Scorm";
    public static final String SCORM_ID = "ScormId";
    public static final String SCORM_USER_ID= "ScormUserId";
    public static final String SCORM_DATA = "ScormData";
    public static final String LESSON_STATUS = "LessonStatus";
    public static final String UPDATE_DATE = "UpdateDate";
    public static final String SYNCHRONIZE_STATUS = "IsSyncronized";
    public static final String SYNCHRONIZE_DATE = "SynchronizeDate";
    public static final int SELECTED_BLOCK_SIZE_TO_SCORM = 10;

    /**
     * Placeholders fill in order: ScormId is the text primary key, the next three columns are NOT
     * NULL text, so inserting a row without user, data or lesson status fails, and the last three
     * columns may be null.
     */
    private static final String DB_CREATE_SCRIPT_TEMPLATE = "CREATE TABLE %s ( "
            + "%s TEXT PRIMARY KEY NOT NULL, "
            + "%s TEXT NOT NULL, "
            + "%s TEXT NOT NULL, "
            + "%s TEXT NOT NULL, "
            + "%s DATETIME, "
            + "%s INTEGER, "
            + "%s DATETIME "
            + ") ";

    public static final String DB_CREATE_SCRIPT = String.format(DB_CREATE_SCRIPT_TEMPLATE,
            TABLE_NAME, SCORM_ID, SCORM_USER_ID, SCORM_DATA, LESSON_STATUS, UPDATE_DATE, SYNCHRONIZE_STATUS,
            SYNCHRONIZE_DATE);

    public static final String[] ALL_COLUMNS = { SCORM_ID, SCORM_USER_ID, SCORM_DATA, LESSON_STATUS,
            UPDATE_DATE, SYNCHRONIZE_STATUS, SYNCHRONIZE_DATE };

    private String scormId;
    private String scormUser;
    private String lessonStatus;
    private String scormData;
    private String objectId;
    private String updateDate;
    private String synchronizeDate;
    /**
     * Boxed, so it stays null until setIsSynchronized is called and getIsSynchronized can return
     * null; unboxing that null into an int throws NullPointerException.
     */
    private Integer isSynchronized;

    public void setLessonStatus(String lessonStatus) {
        this.lessonStatus = lessonStatus;
    }

    public void setScormData(String scormData) {
        this.scormData = scormData;
    }

    public void setScormId(String scormId) {
        this.scormId = scormId;
    }

    public String getScormId() {
        return scormId;
    }

    public String getScormUser() {
        return scormUser;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public Integer getIsSynchronized() {
        return isSynchronized;
    }

    public String getLessonStatus() {
        return lessonStatus;
    }

    public String getScormData() {
        return scormData;
    }

    public void setScormUser(String scormUser) {
        this.scormUser = scormUser;
    }

    public void setSynchronizeDate(String synchronizeDate) {
        this.synchronizeDate = synchronizeDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setIsSynchronized(Integer isSynchronized) {
        this.isSynchronized = isSynchronized;
    }
}
