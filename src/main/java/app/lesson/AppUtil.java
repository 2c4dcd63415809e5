/*
 * Static helpers for the lesson screens. They map a title to a raw sound resource id and summarise
 * a list of Playable items by download and SCORM status. They also check required files and
 * storage space, format byte counts and keep the user key in the "user_data" preferences. No
 * method keeps state of its own; results go to BukiConstants.IS_ONLINE or LessonSession where
 * noted, and several methods log failures instead of throwing.
 */
package app.lesson;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.List;

public class AppUtil {

    /**
     * Builds a raw resource name from a title and returns its id, or 0 when any step throws.
     * Example: "Boyut - Miktar" contains a hyphen, so its spaces are dropped to give
     * "Boyut-Miktar", which ends as "boyut_miktar"; "Gezelim Görelim" has no hyphen, so spaces
     * become hyphens and the result is "gezelim_gorelim".
     */
    public static int getRawResourceId(String input, Context context) {
        try {
            String resourceName = "";
            String pattern = "\\s+";

            if (input.contains("-")) {
                resourceName = input.replaceAll(pattern, "");
            } else {
                resourceName = input.replaceAll(pattern, "-");
            }

            // NFD splits accented letters into a base letter plus combining marks, and the \p{M}
            // pattern below strips those marks, so ö becomes o and ş becomes s.
            resourceName = Normalizer.normalize(resourceName, Normalizer.Form.NFD).toUpperCase();
            String pattern1 = "\\p{M}";
            resourceName = resourceName.replaceAll(pattern1, "");
            resourceName = resourceName.replaceAll("-", "_");
            // clearTurkishChars then maps letters that have no decomposed form, such as the
            // dotless ı, to ASCII.
            resourceName = clearTurkishChars(resourceName.toLowerCase());

            // getIdentifier also returns 0 when no raw resource has this name, so a missing sound
            // and a failure give the same result.
            return context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        } catch (Exception ex) {
            Log.e("Util - getSoundId", ex.getMessage());
        }

        return 0;
    }

    public static void updateOnlineStatus() {
        // The flag is true when either the Wi-Fi or the mobile connection reports connected; it
        // changes only when this method is called.
        BukiConstants.IS_ONLINE = Utils.getConnectionStatus(ConnectivityManager.TYPE_WIFI) || Utils.getConnectionStatus(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Replaces each listed Turkish letter with its ASCII counterpart, one letter per pass, and
     * returns an empty string instead of the input if anything throws.
     */
    private static String clearTurkishChars(String input) {
        try {
            char[] source = {'ı', 'İ', 'ü', 'Ü', 'ö', 'Ö', 'ş', 'Ş', 'ç', 'Ç', 'ğ', 'Ğ'};
            char[] result = {'i', 'I', 'u', 'U', 'o', 'O', 's', 'S', 'c', 'C', 'g', 'G'};

            for (int i = 0; i < source.length; i++) {
                input = input.replaceAll(new String(new char[]{source[i]}), new String(new char[]{result[i]}));
            }
        } catch (Exception ex) {
            Log.e("Util - clearTurkishChar", ex.getMessage());
            return "";
        }

        return input;
    }

    /**
     * Returns true at the first downloaded entry; an empty list gives false.
     */
    public static boolean hasDownloaded(List<Playable> playables) {
        for (int i = 0; i < playables.size(); i++)
            if (playables.get(i).isDownloaded())
                return true;

        return false;
    }

    /**
     * Returns the last entry's SCORM status, but returns an empty string as soon as any entry's
     * status is empty. For example, statuses completed, incomplete give "incomplete", while
     * completed, "" give "". An empty list also gives "".
     */
    public static String getLastItemValue(List<Playable> playables) {
        String lastItemValue = "";

        for (int i = 0; i < playables.size(); i++) {
            if (playables.get(i).getScormStatus().isEmpty())
                return "";
            else
                lastItemValue = playables.get(i).getScormStatus();
        }

        return lastItemValue;
    }

    /**
     * Compares each status with "completed", ignoring case, and stops at the first mismatch; an
     * empty list counts as all completed.
     */
    public static boolean allCompleted(List<Playable> playables) {
        boolean flag = true;

        for (int i = 0; i < playables.size(); i++) {
            if (!playables.get(i).getScormStatus().equalsIgnoreCase("completed")) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * The paths are joined by plain concatenation, so each constant must carry its own separators;
     * the result is true only if all three exist.
     */
    public static boolean hasRequiredFiles() {
        String licenseKeyPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.LICENSE_KEY_FILE_NAME;
        String playerPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH;
        String curriculumDbPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.CURRICULUM_DB_PATH;

        File licenseKeyFile = new File(licenseKeyPath);
        File playerPathFile = new File(playerPath);
        File curriculumDbPathFile = new File(curriculumDbPath);

        if ((licenseKeyFile.exists()) && (playerPathFile.exists()) && curriculumDbPathFile.exists())
            return true;

        return false;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeStorage() {
        // Measures the external storage root, not ROOT_FILE_PATH; bytes are available blocks times
        // block size, both longs.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        return bytesAvailable;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();

        return bytesTotal;
    }

    @SuppressWarnings("deprecation")
    public static long getUsedStorage() {
        // Unlike the two methods above, this measures the file system that holds ROOT_FILE_PATH;
        // used is total minus available, so blocks held back from apps count as used.
        StatFs stat = new StatFs(BukiConstants.ROOT_FILE_PATH);
        long bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        return bytesTotal - bytesAvailable;
    }

    private static String formatNumber(double amount) {
        // The "#.##" pattern prints at most two decimals and drops trailing zeros, so 1.5 gives
        // "1.5" and 2.0 gives "2".
        return new DecimalFormat("#.##").format(amount);
    }

    /**
     * Picks the unit by powers of 1024 and divides as a double. For example, 1536 falls in the Kb
     * band and gives "1.5 Kb", and 5 gives "5 byte"; negative values land in the first branch.
     */
    public static String formatBytes(long value) {
        // less than 1 KB (byte)
        if (value < 1024) {
            return formatNumber(value) + " byte";
        }

        // less than 1 MB (Kilobyte)
        if (value >= 1024 && value < 1048576L) {
            return formatNumber((double) value / 1024L) + " Kb";
        }

        // less than 1 GB (Megabyte)
        if (value >= 1048576 && value < 1073741824L) {
            return formatNumber((double) value / 1048576L) + " Mb";
        }

        // less than 1 TB (Gigabyte)
        if (value >= 1073741824 && value < 1099511627776L) {
            return formatNumber((double) value / 1073741824L) + " Gb";
        }

        // less than 1 PB (Terabyte)
        if (value >= 1099511627776L && value < 1125899906842624L) {
            return formatNumber((double) value / 1099511627776L) + " Tb";
        }

        // less than 1 EB (Petabyte)
        if (value >= 1125899906842624L && value < 1152921504606846976L) {
            return formatNumber((double) value / 1125899906842624L) + " Pb";
        }

        // 1 EB (Exabyte) or more
        if (value >= 1152921504606846976L) {
            return formatNumber((double) value / 1152921504606846976L) + " Eb";
        }

        return "???";
    }

    public static void loadUserKey(Context context) {
        // Reads the same "user_data" file that savePreference writes, so a value saved under
        // "tckn" is what reaches LessonSession; a missing key gives an empty string.
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        LessonSession.setUserKey(prefs.getString("tckn", ""));
    }

    public static Bitmap drawableToBitmap(Context context, int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId);

        Canvas canvas = new Canvas();
        // The bitmap takes the drawable's intrinsic size, and createBitmap rejects sizes that are
        // not positive, so the drawable must report a real width and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static void savePreference(Context context, String key, String value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following loadUserKey already sees the value.
            editor.apply();
        } catch (Exception ex) {
            Log.d("Util - savePreferences", ex.getMessage());
        }
    }

    public static void deleteLessonPlanFiles(LessonPlan plan) {
        try {
            // Deletes the plan's whole folder, named by its id under the repository path; any
            // failure is only logged.
            String objectPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + plan.getId();
            FileUtils.deleteDir(new File(objectPath));
        } catch (Exception ex) {
            Log.e("Util - deleteObject", ex.getMessage());
        }
    }

    /**
     * Maps positions 0 to 8 to fixed raw resources; any other index, including a negative one,
     * keeps the default zitliklar.
     */
    public static int getRawResourceByIndex(int index, Context context) {
        int resource = R.raw.zitliklar;

        switch (index) {
            case 0:
                resource = R.raw.boyut_miktar;
                break;
            case 1:
                resource = R.raw.duyu_duygular;
                break;
            case 2:
                resource = R.raw.geometri;
                break;
            case 3:
                resource = R.raw.gezelim_gorelim;
                break;
            case 4:
                resource = R.raw.jimnastik;
                break;
            case 5:
                resource = R.raw.konum_mekan;
                break;
            case 6:
                resource = R.raw.renkler;
                break;
            case 7:
                resource = R.raw.sayilar;
                break;
            case 8:
                resource = R.raw.zaman;
                break;
        }

        return resource;
    }



}
