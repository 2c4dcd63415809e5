/*
 * Collects name, surname and birth date for the identity number passed in the "tc" extra and
 * starts a login with them. The identity number is shown but cannot be edited; tapping it only
 * shows a warning. The birth date can only be set through a DatePickerDialog, which stores the
 * day, month and year as strings that are kept across recreation. On login the fields are checked
 * for content and connectivity is checked. The data is then packed into a JSONObject and handed to
 * TcknLoginHandler.loginWithUserInfo.
 */
package com.drabetec.bukiphone.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.framework.sync.TcknLoginHandler;
import app.lesson.DialogUtils;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.util.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getName();
    /**
     * Filled only by the date picker callback. The month is stored one-based, for example "3" for
     * March.
     */
    private String birthDay, birthMonth, birthYear;
    private DatePickerDialog datePickerDialog;

    /**
     * Back does not simply close this screen. It starts WelcomeActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which drops any activities above an existing WelcomeActivity in the
     * task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent selectionIntent = new Intent(this, WelcomeActivity.class);
        selectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(selectionIntent);
        finish();
    }

    /**
     * Saves the picked date parts under the same keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("birthDay", birthDay);
        outState.putString("birthMonth", birthMonth);
        outState.putString("birthYear", birthYear);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // The birthday field's text comes back with a recreation, so the picked values must too.
        if (savedInstanceState != null) {
            birthDay = savedInstanceState.getString("birthDay");
            birthMonth = savedInstanceState.getString("birthMonth");
            birthYear = savedInstanceState.getString("birthYear");
        }

        TextView textView = findViewById(R.id.text2);
        SpannableString content = new SpannableString(getApplicationContext().getString(R.string.your_string_here));
        // Underlines the whole string so it looks like a link. A tap shows the message explaining
        // the identity number.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
        textView.setOnClickListener(v -> DialogUtils.showErrorDialog(LoginActivity.this,
                getApplicationContext().getString(R.string.tc_no_message), false));
        Button loginButton = findViewById(R.id.login_btn);
        EditText tc = findViewById(R.id.edit_txt_tc);
        EditText name = findViewById(R.id.edit_txt_ad);
        EditText surname = findViewById(R.id.edit_txt_soyad);
        EditText birthday = findViewById(R.id.edit_txt_date);

        // The identity number comes only from the intent. It is shown but not focusable, so it
        // cannot be edited here.
        final String identityNumber = getIntent().getStringExtra("tc");
        tc.setText(identityNumber);
        tc.setFocusable(false);
        tc.setClickable(true);
        tc.setOnClickListener(v -> DialogUtils.showErrorDialog(LoginActivity.this,
                getApplicationContext().getString(R.string.edit_tc_no_warning), false));

        // TYPE_NULL keeps the soft keyboard closed, so only the picker below can fill this field.
        birthday.setInputType(InputType.TYPE_NULL);
        birthday.setOnClickListener(v -> {
            // The picker opens on today's date.
            final Calendar c = Calendar.getInstance();
            final int mDay = c.get(Calendar.DAY_OF_MONTH);
            final int mMonth = c.get(Calendar.MONTH);
            final int mYear = c.get(Calendar.YEAR);

            datePickerDialog = new DatePickerDialog(LoginActivity.this,
                    (view, year, monthOfYear, dayOfMonth) -> {
                        // The picker's month is zero-based, so one is added. Picking 5 March 2015
                        // passes monthOfYear 2 and gives "5/3/2015" with birthMonth "3".
                        birthday.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                        birthDay = String.valueOf(dayOfMonth);
                        birthMonth = String.valueOf(monthOfYear + 1);
                        birthYear = String.valueOf(year);
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        });
        loginButton.setOnClickListener(v -> {
            // A non-empty birthday field stands in for a picked date, because only the picker
            // callback writes it here. That callback also sets birthDay, birthMonth and birthYear,
            // which are parsed below; a recreation restores them with the field's text.
            if (name.length() > 0 && surname.length() > 0 && birthday.length() > 0) {
                // Either a Wi-Fi or a mobile connection is enough to try the login.
                if (Utils.getConnectionStatus(ConnectivityManager.TYPE_WIFI) || Utils.getConnectionStatus(ConnectivityManager.TYPE_MOBILE)){
                    try {
                        JSONObject authObject = new JSONObject();
                        authObject.put("name", name.getText());
                        authObject.put("surname", surname.getText());
                        // The stored strings are turned back into numbers, so the JSON holds
                        // integers such as birthmonth 3.
                        authObject.put("birthday", Integer.parseInt(birthDay));
                        authObject.put("birthmonth", Integer.parseInt(birthMonth));
                        authObject.put("birthyear", Integer.parseInt(birthYear));
                        // The login request and its result are handled by TcknLoginHandler, which
                        // gets this activity and the identity number from the intent.
                        new TcknLoginHandler().loginWithUserInfo(LoginActivity.this, identityNumber, authObject);
                    } catch (JSONException e) {
                        // A JSON error is only logged, and no dialog tells the user.
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    // The true flag passed here differs from the false used for the field warnings
                    // below.
                    DialogUtils.showErrorDialog(LoginActivity.this, getApplicationContext().getString(R.string.check_internet_connection), true);
                }
            } else
            DialogUtils.showErrorDialog(LoginActivity.this, getApplicationContext().getString(R.string.login_warning), false);
        });
    }
}
