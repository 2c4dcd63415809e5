/*
 * Serves as the entry screen. A user with a stored key is sent straight to SplashActivity; anyone
 * else can log in with an 11-character code. AppUtil loads the key and LessonSession is then read.
 * Login goes to a TcknLoginHandler behind the AuthCallback type, and only when
 * BukiConstants.IS_ONLINE is true. In every other case an error dialog is shown.
 */
package com.drabetec.bukiphone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import auth.AuthCallback;
import app.framework.sync.TcknLoginHandler;
import app.lesson.AppUtil;
import app.lesson.DialogUtils;
import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.util.BukiConstants;

public class WelcomeActivity extends AppCompatActivity {

    AuthCallback loginService;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_welcome);

        loginService = new TcknLoginHandler();

        AppUtil.loadUserKey(getApplicationContext());

        String userKey = LessonSession.getUserKey();
        // A non-empty key opens SplashActivity and finishes this screen. onCreate still runs to
        // its end, so the views below are set up anyway.
        if (!userKey.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(intent);
            finish();
        }

        TextView textView = findViewById(R.id.text2);

        SpannableString mSpannableString = new SpannableString(getApplicationContext().getString(R.string.your_string_here));
        // Underlines the whole text, from index 0 to its length; tapping it shows only an
        // information dialog.
        mSpannableString.setSpan(new UnderlineSpan(), 0, mSpannableString.length(), 0);
        textView.setText(mSpannableString);

        textView.setOnClickListener(v -> {
                DialogUtils.showErrorDialog(WelcomeActivity.this, getApplicationContext().getString(R.string.tc_no_message), false);
        });

        Button button = findViewById(R.id.login_btn);

        final EditText editText = findViewById(R.id.edit_txt);

        button.setOnClickListener(view -> {
            String tCode = editText.getText().toString();

            // Only the length is checked. For example, a 10-character entry shows error 1003 and
            // stops, and an 11-character one goes on.
            if (tCode.length() != 11) {
                DialogUtils.showErrorDialog(WelcomeActivity.this, getApplicationContext().getString(R.string.login_error_code_1003), false);
                return;
            }

            // When IS_ONLINE is false, no login is attempted and the connection dialog is shown
            // instead.
            if (BukiConstants.IS_ONLINE) {
                loginService.login(WelcomeActivity.this, tCode);
            } else {
                DialogUtils.showErrorDialog(WelcomeActivity.this, getApplicationContext().getString(R.string.check_internet_connection), true);
            }
        });
    }
}
