package com.drabetec.bukiphone.services.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.drabetec.bukiphone.services.application.App;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * True when the network of the given ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...)
     * exists and is connected.
     */
    public static boolean getConnectionStatus(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The MD5 hex of the name, used as the file name of decrypted temporary files.
     */
    public static String hashFileName(String fileName) {
        return EncryptionUtils.toMD5(fileName.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ANDROID_ID of the device.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The MAC address Wi-Fi reports.
     */
    public static String getMacAddress() {
        WifiManager wifiManager = (WifiManager) App.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * The lower-case MD5 hex of the file's content, or null when the file cannot be read.
     */
    public static String getMD5String(String path) {
        try {
            return EncryptionUtils.toMD5(FileUtils.readFile(new FileInputStream(path)));
        } catch (IOException e) {
            Log.e(TAG, "MD5 of " + path + " could not be computed", e);
            return null;
        }
    }

    /**
     * Manufacturer and model, for example "samsung SM-A505F".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The versionName of the app's package, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "App version could not be read", e);
            return "";
        }
    }
}
