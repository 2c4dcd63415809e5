/*
 * Describes one playable content item and the SQLite schema around it. The constants name the
 * CM_PLAYABLE table and a curriculum-to-playable link table. They also name a separate
 * downloaded_content.db, whose CM_DOWNLOADED_CONTENT table records ID, ITEM_NUM and VERSION for
 * content on the device, and they supply the create and drop scripts for that table. Instances
 * carry a row's metadata together with download, sending, progress and SCORM status state that
 * callers set through the setters.
 */
package com.drabetec.bukiphone.services.dom;

public class Playable {

    public static final String DOWNLOADED_DB_NAME = "downloaded_content.db";
    public static final String TABLE_NAME = "CM_PLAYABLE";
    public static final String TABLE_NAME_CURRICULUM_PLAYABLE = "CM_CURRICULUM_PLAYABLE";
    public static final String DOWNLOADED_CONTENT_TABLE_NAME = "CM_DOWNLOADED_CONTENT";
    public static final String ID = "ID";
    public static final String TITLE = "TITLE";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ITEM_NUM = "ITEM_NUM";
    public static final String LAUNCH_URL = "LAUNCH_URL";
    public static final String KEYWORDS = "KEYWORDS";
    public static final String COURSE = "COURSE";
    public static final String VERSION = "VERSION";
    public static final String THUMBNAIL_URL = "THUMBNAIL_URL";
    public static final String TYPE = "TYPE";
    public static final String TECH_TYPE = "TECH_TYPE";
    public static final String EDU_TYPE = "EDU_TYPE";
    public static final String SIZE = "SIZE";
    public static final String THUMBNAIL_TYPE = "THUMBNAIL_TYPE";

    /**
     * Lists all fourteen column constants in the same order as the metadata fields below, from ID
     * to THUMBNAIL_TYPE.
     */
    public static final String[] ALL_COLUMNS =
            {   ID,
                    TITLE,
                    DESCRIPTION,
                    ITEM_NUM,
                    LAUNCH_URL,
                    KEYWORDS,
                    COURSE,
                    VERSION,
                    THUMBNAIL_URL,
                    TYPE,
                    TECH_TYPE,
                    EDU_TYPE,
                    SIZE,
                    THUMBNAIL_TYPE
            };

    /**
     * Only the three columns that the downloaded-content table defines; CM_PLAYABLE columns such
     * as TITLE do not exist there.
     */
    public static final String[] DOWNLOADED_CONTENT_ALL_COLUMNS =
            {   ID,
                    ITEM_NUM,
                    VERSION
            };

    /**
     * The three %s after the table name are filled in order, so ID becomes the text primary key,
     * ITEM_NUM plain text and VERSION an integer.
     */
    private static final String DOWNLOADED_DB_CREATE_SCRIPT_TEMPLATE =
            "CREATE TABLE %s ( "
                    + "%s TEXT PRIMARY KEY NOT NULL, "
                    + "%s TEXT, "
                    + "%s INTEGER "
                    + ") ";

    /**
     * DROP TABLE IF EXISTS succeeds even when the table is absent, so running it before
     * DOWNLOADED_DB_CREATE_SCRIPT rebuilds the table without failing on a fresh database; the
     * CREATE alone fails if the table already exists.
     */
    public static final String DOWNLOADED_DB_DROP_SCRIPT = "DROP TABLE IF EXISTS " + DOWNLOADED_CONTENT_TABLE_NAME;

    /**
     * Built once at class initialisation; the result reads "CREATE TABLE CM_DOWNLOADED_CONTENT (
     * ID TEXT PRIMARY KEY NOT NULL, ITEM_NUM TEXT, VERSION INTEGER ) ", allowing one row per ID.
     */
    public static final String DOWNLOADED_DB_CREATE_SCRIPT =
            String.format(
                    DOWNLOADED_DB_CREATE_SCRIPT_TEMPLATE,
                    DOWNLOADED_CONTENT_TABLE_NAME,
                    ID,
                    ITEM_NUM,
                    VERSION
            );

    String id;
    String title;
    String description;
    String itemNum;
    String launchUrl;
    String keywords;
    String course;
    /**
     * Stored as int, matching the INTEGER type that VERSION gets in the downloaded-content table.
     */
    int version;
    String thumbnailUrl;
    String type;
    String techType;
    String eduType;
    int size;
    String thumbnailType;

    /**
     * This state lives only on the object and has no column in any script here; a newly built
     * Playable is not downloaded, not sending and not cancelled.
     */
    boolean downloaded;
    boolean sending;

    private String scormStatus;
    boolean downloading;
    boolean cancelled = false;

    int progress;
    String percentage;

    public void setSize(int size) {
        this.size = size;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSize() {
        return size;
    }

    public String getThumbnailType() {
        return thumbnailType;
    }

    public void setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setThumbnailType(String thumbnailType) {
        this.thumbnailType = thumbnailType;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getItemNum() {
        return itemNum;
    }

    public void setEduType(String eduType) {
        this.eduType = eduType;
    }

    public String getScormStatus() {
        return scormStatus;
    }

    public void setItemNum(String itemNum) {
        this.itemNum = itemNum;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setScormStatus(String scormStatus) {
        this.scormStatus = scormStatus;
    }

    public void setTechType(String techType) {
        this.techType = techType;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
