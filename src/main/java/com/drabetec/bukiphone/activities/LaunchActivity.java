/*
 * Splash screen that checks connectivity and then loads remote settings from Firebase before
 * moving on. onCreate refreshes BukiConstants.IS_ONLINE. When online it turns on Firebase
 * Messaging auto-init and calls fetchRemoteConfig; when offline it shows an error dialog. Only a
 * successful fetch copies the three URL settings into BukiConstants and opens WelcomeActivity. A
 * failed fetch shows a toast and the screen stays open.
 */
package com.drabetec.bukiphone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.lesson.AppUtil;
import app.lesson.DialogUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.util.BukiConstants;

public class LaunchActivity extends AppCompatActivity {
    public void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Sets a minimum gap of 3600 seconds (one hour) between fetches; a fetch within that
        // window may return the values already cached.
        configSettings.setMinimumFetchIntervalInSeconds(3600L);

        remoteConfig.setConfigSettings(configSettings.build());
        // Registering with this activity ties the listener to its lifecycle, so the callback is
        // dropped if the activity is destroyed.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                // These static URLs are written before WelcomeActivity starts, so the screens
                // after it read the fetched values.
                BukiConstants.CONTENT_BASE_URL = remoteConfig.getString("content_base_url");

                BukiConstants.CONTENT_THUMBNAIL_URL = remoteConfig.getString("content_thumbnail_url");

                BukiConstants.OAUTH_BASE_URL = remoteConfig.getString("oauth_base_url");

                Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
                LaunchActivity.this.startActivity(i);
                // finish() removes the splash from the back stack, so back from WelcomeActivity
                // does not return here.
                finish();
            } else {
                // Nothing retries the fetch, and the user stays on this screen.
                Toast.makeText(getApplicationContext(), "Fetch Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launch);
        // Must run before the IS_ONLINE check below, since it refreshes that flag.
        AppUtil.updateOnlineStatus();

        if (BukiConstants.IS_ONLINE) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            fetchRemoteConfig();
        } else {
            DialogUtils.showErrorDialog(LaunchActivity.this, getApplicationContext().getString(R.string.check_internet_connection), true);
        }

    }
}
