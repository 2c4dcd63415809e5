// Plain stand-in for Firebase Remote Config. Values come from a java.util.Properties file: the
// system property "firebase.settings" names it, default "firebase.properties" in the working
// directory. Every fetch reads the file again. Not Firebase's code.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private volatile Properties values = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Fetches and activates: true once the file is read, an exception when it can't be. */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        final File file = new File(System.getProperty("firebase.settings", "firebase.properties"));
        new Thread(() -> {
            Properties read = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                read.load(in);
                values = read;
                result.setResult(true);
            } catch (IOException | IllegalArgumentException e) {
                result.setException(new IOException("Cannot read remote config " + file, e));
            }
        }, "remote-config-fetch").start();
        return result.getTask();
    }

    /** The activated value, "" when absent. */
    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
