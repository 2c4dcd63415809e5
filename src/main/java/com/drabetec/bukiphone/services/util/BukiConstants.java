/*
 * Holds app-wide keys and settings, most read from string, integer and array resources through
 * App.getAppContext() when the class is first initialized. Static initializers run in textual
 * order on first use, so the application Context must already be available before any member is
 * touched; if getAppContext() returned null, initialization would fail with an
 * ExceptionInInitializerError and later uses with NoClassDefFoundError. The members fall into
 * compile-time literals (argument keys, request codes, timeouts), resource-backed values, and
 * non-final statics such as tokens, URLs and client credentials that this class never assigns.
 */
package com.drabetec.bukiphone.services.util;

import android.content.Context;
import android.os.Environment;

import app.res.GradeLevelRes;
import app.res.SyncFrequencyRes;
import app.res.StringResources;

import com.drabetec.bukiphone.services.application.App;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class BukiConstants {

    /**
     * The WeakReference is built and read in the same expression and never stored, so each field
     * does its own Context lookup once, during class initialization; the same pattern repeats for
     * the resource-backed fields below.
     */
    public static final String APP_NAME = ((Context) new WeakReference<>(App.getAppContext()).get()).getString(StringResources.app_name);
    public static final String REMOTE_CONF_CONTENT_BASE_URL = "content_base_url";
    public static final String REMOTE_CONF_CONTENT_THUMBNAIL_URL = "content_thumbnail_url";
    public static final String REMOTE_CONF_OAUTH_BASE_URL = "oauth_base_url";
    public static final String ARG_LESSON_PLAN_ID = "lessonPlanId";
    public static final String ARG_OBJECT_URI = "objectUri";
    public static final String ARG_OBJECT_ID = "objectId";
    public static final String ARG_OBJECT_CODE = "code";
    public static final String ARG_OBJECT_VERSION = "objectVersion";
    public static final String CONTENT_ROOT = "RICHBOOKEXPORT";
    public static final String CONTENT_ROOT_HOLDER = "REPOSITORY";

    /**
     * These six statics have no initializer and are never assigned here, so each stays null until
     * code outside this class sets it.
     */
    public static String CONTENT_BASE_URL;
    public static String CONTENT_THUMBNAIL_URL;
    public static String OAUTH_BASE_URL;
    public static String ACCESS_TOKEN;
    public static String REFRESH_TOKEN;
    public static String DEVICE_KEY;

    /**
     * Not final, so this literal and IS_ONLINE can be reassigned at run time, and readers see
     * whatever value was set last.
     */
    public static String LICENSE_RESULT_SUCCESS = "100";
    public static boolean IS_ONLINE = true;

    /**
     * No separator is inserted between the external storage path and the resource string, so the
     * resource value must supply its own leading slash; the storage directory is resolved once, at
     * class initialization.
     */
    public static final String ROOT_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.license_key_file_path);
    public static final String CURRICULUM_DB_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.curriculum_db_path);

    public static final String LICENSE_KEY_FILE_NAME = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.license_key_file_name);
    public static final String REPOSITORY_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.repository_path);
    public static final String TEMP_DOWNLOAD_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.temp_download_path);
    public static final String PLAYER_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.player_path);
    public static final String FRAMEWORK_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.framework_path);

    /**
     * Calls App.getAppContext() directly without the WeakReference wrapper; the string lookup is
     * otherwise the same.
     */
    public static final String LOG_BASE = App.getAppContext().getString(StringResources.logs_file_path);

    /**
     * EncryptionUtils passes PADDING_PKCS7 to Cipher.getInstance as a full transformation string
     * and PADDING_NO to AESThreadSafe, so these resource values must be in the form those calls
     * accept.
     */
    public static final String COMMON_IV = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.license_common_iv);
    public static final String COMMON_KEY = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.license_common_key);
    public static final String DEVICE_IV = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.license_device_iv);
    public static final String PADDING_PKCS7 = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.padding_pkcs_7);
    public static final String PADDING_NO = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.padding_none);

    /**
     * Used as the AES IV and key by EncryptionUtils' static helpers through String.getBytes() in
     * the default charset, so the byte lengths must suit AES (keys of 16, 24 or 32 bytes);
     * otherwise Cipher.init throws and those helpers return null.
     */
    public static final String WINDOWS_IV = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.windows_comm_iv);
    public static final String WINDOWS_KEY = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.windows_comm_key);

    public static final String EXTERNAL_WIDGET_FRAMEWORK_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.external_widget_framework_path);
    public static final String QA_FRAMEWORK_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.qa_framework_path);
    public static final String PAGE_FRAMEWORK_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.page_framework_path);
    public static final String WIDGET_FRAMEWORK_PATH = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.widget_framework_path);

    /**
     * Both are 100000, which is 100 seconds if read as milliseconds.
     */
    public static final int HTTP_CLIENT_CONNECT_TIMEOUT_DURATION = 100000;
    public static final int HTTP_CLIENT_RESPONSE_TIMEOUT_DURATION = 100000;
    public static final String TCKN = "tckn";
    /**
     * Request codes 100, 101 and the PERMISSION_REQUEST_CODE of 200 below are all different, so a
     * result callback can tell which request it answers.
     */
    public static final int STORAGE_PERMISSION_CODE = 100;
    public static final int ACCESS_WIFI_STATE = 101;
    public static final String CONTENT_LICENSE_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_manager_license_url);
    public static final String CONTENT_LICENSE_KEY_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_manager_license_key_url);
    public static final String CONTENT_OAUTH_TOKEN_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_manager_oauth_token_url);
    public static final String CONTENT_EXPORT_PLAYER_VERSION = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_manager_export_player_version);
    public static final String CONTENT_REFRESH_TOKEN_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_refresh_token_url);
    public static final String CONTENT_EXPORT_FRAMEWORK_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_manager_export_framework);
    public static final String CONTENT_EXPORT_LESSON_PLAN_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.content_manager_export_lesson_plan);

    public static final String OAUTH_ACCESS_TOKEN_END_POINT = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.oauth_access_token_end_point);

    public static final String PARAM_OS_NAME = "Android";
    public static final String PARAM_GRANT_TYPE = "tc_no";
    /**
     * AO_KEY and AO_IV, like CLIENT_ID and CLIENT_SECRET below, have no initializer and remain
     * null until assigned elsewhere.
     */
    public static String AO_KEY;

    public static String AO_IV;
    public static final int TC_NO_CHAR_LENGTH = 11;

    public static final String AUTHORITY_BUKI = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.authority);
    public static final String ACCOUNT_TYPE_BUKI = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.account_type);
    public static final String ACCOUNT_BUKI = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.account);
    /**
     * Read with getResources().getInteger, so the resource must be an integer resource; its unit
     * is not stated in this class.
     */
    public static final int SYNC_FREQUENCY = App.getAppContext().getResources().getInteger(SyncFrequencyRes.sync_frequency);

    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static final int PERMISSION_REQUEST_CODE = 200;

    public static final String SYNC_SCORM_DATA_BASE_URL = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.sync_scorm_data_base_url);
    public static final String CONTENT_CURRICULUM_URL = new WeakReference<>(App.getAppContext()).get().getString(StringResources.content_manager_curriculum_url);
    /**
     * Non-final even though it is loaded from resources, so the resource value is only the
     * starting value and can be replaced at run time; the same applies to OAUTH_CLIENT_ID and
     * OAUTH_CLIENT_SECRET.
     */
    public static String CONTENT_CURRICULUM_TOPNODE_ID = new WeakReference<>(App.getAppContext()).get().getString(StringResources.content_curriculum_topnode_id);

    /**
     * final fixes only the array reference; the elements of this public array can still be changed
     * by any caller.
     */
    public static final String[] GRADE_LEVELS = new WeakReference<>(App.getAppContext()).get().getResources().getStringArray(GradeLevelRes.grade_levels);

    public static final Boolean USE_SCHOOL_SERVER_AS_FAILSAFE = true;

    public static final String CONTENT_EDU_TYPE_VIDEOSOLVEDEXAMPLE = new WeakReference<>(App.getAppContext()).get().getString(StringResources.content_type_videosolvedexample);

    public static String OAUTH_CLIENT_ID = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.oauth_client_id);
    public static String OAUTH_CLIENT_SECRET = (new WeakReference<>(App.getAppContext()).get()).getString(StringResources.oauth_client_secret);

    public static final int BUFFER_SIZE = 4096;

    /**
     * SimpleDateFormat is not synchronized and keeps mutable state while parsing and formatting,
     * so threads sharing this single instance must synchronize externally; it uses the resource
     * pattern with the default locale.
     */
    public static final SimpleDateFormat DATE_FORMAT_PATTERN = new SimpleDateFormat((new WeakReference<>(App.getAppContext()).get()).getString(StringResources.date_format_pattern));

    public static final int EBA_CONTENTS = 1;
}
