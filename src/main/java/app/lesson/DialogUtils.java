/*
 * Shows a warning dialog with one confirm button. With kill set, confirming finishes every
 * activity in the task and stops the process; the reset variant first erases the app's stored
 * data.
 */
package app.lesson;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.drabetec.bukiphone.R;

public class DialogUtils {

    public static void showErrorDialog(Activity activity, String text, boolean kill) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        mBuilder.setTitle(activity.getString(R.string.warning));
        mBuilder.setMessage(text);
        mBuilder.setPositiveButton(activity.getString(R.string.positive_button), (dialogInterface, i) -> {
            if (kill) {
                activity.finishAffinity();
                System.exit(0);
            }
        });

        Dialog errorDialog = mBuilder.create();
        // With kill set, taps outside the dialog are ignored, so the dialog stays up until the
        // button is pressed.
        if (kill) {
            errorDialog.setCanceledOnTouchOutside(false);
        }
        errorDialog.show();
    }

    public static void showResetDialog(Activity activity, String text, boolean kill) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        mBuilder.setTitle(activity.getString(R.string.warning));
        mBuilder.setMessage(text);
        mBuilder.setPositiveButton(activity.getString(R.string.positive_button), (dialogInterface, i) -> {
            if (kill) {
                ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Erases this app's stored data, including the "user_data" preferences and the
                // buki.db database, before the task is closed.
                am.clearApplicationUserData();

                activity.finishAffinity();
                System.exit(0);
            }
        });

        Dialog errorDialog = mBuilder.create();
        if (kill) {
            errorDialog.setCanceledOnTouchOutside(false);
        }
        errorDialog.show();
    }
}
