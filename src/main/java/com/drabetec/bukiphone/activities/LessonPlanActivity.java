/*
 * Shows one category of lesson plans in a ListView under a header whose title and icon come from
 * the "header_title" intent extra. The title is mapped to a drawable name, which is resolved by
 * name at runtime. The list itself is the top of LessonSession's lesson plan stack. Back and the
 * toolbar arrow both return RESULT_OK. onResume redraws the list once after the player sets
 * LessonSession.isBackFromPlayer.
 */
package com.drabetec.bukiphone.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.lesson.DialogUtils;
import app.lesson.LessonSession;
import app.lesson.ui.LessonPlanAdapter;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;

import java.io.File;

public class LessonPlanActivity extends AppCompatActivity {
    private LessonPlanAdapter adapter;
    ListView playableList;

    /**
     * The system back key reports RESULT_OK just as the toolbar arrow does.
     */
    @Override
    public void onBackPressed() {
        this.setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lesson_plan);
        Toolbar toolbar = findViewById(R.id.playable_list_toolbar);
        TextView headerTitle = toolbar.findViewById(R.id.playable_list_header_title);
        ImageView headerIcon = toolbar.findViewById(R.id.playable_list_header_icon);
        ImageView backButton = toolbar.findViewById(R.id.back);

        // The drawable name for the header icon, chosen by the switch below.
        String path = "";
        backButton.setOnClickListener(v -> {
            LessonPlanActivity.this.setResult(RESULT_OK);
            finish();
        });

        playableList = findViewById(R.id.playableList);
        headerTitle.setText(getIntent().getStringExtra("header_title"));

        // Maps the category title to a drawable name. For example, "Renkler" gives
        // "header_renkler".
        switch (getIntent().getStringExtra("header_title")) {
            case "Sayılar":
                path = "header_sayilar";
                break;
            case "Renkler":
                path = "header_renkler";
                break;
            case "Konum - Mekan":
                path = "header_konum_mekan";
                break;
            // "Zıtlıklar" shares the default branch, so any title not listed also gets the
            // header_zitliklar icon.
            case "Zıtlıklar":
            default:
                path = "header_zitliklar";
                break;
            case "Boyut - Miktar":
                path = "header_boyut_miktar";
                break;
            case "Geometri":
                path = "header_geometri";
                break;
            case "Zaman":
                path = "header_zaman";
                break;
            case "Gezelim Görelim":
                path = "header_gezelim_gorelim";
                break;
            case "Duyu - Duygular":
                path = "header_duyu_duygular";
                break;
            case "Jimnastik":
                path = "header_jimnastik";
                break;
        }

        // Looks up the drawable by its full name "package:drawable/name", for example ending in
        // ":drawable/header_renkler". getIdentifier returns 0 when no such resource exists.
        int identifier = getResources().getIdentifier(getApplicationContext().getPackageName()
                + ":drawable/" + path, null, null);
        // Context.getDrawable exists only from Lollipop on. Older devices use the older
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            headerIcon.setImageDrawable(getApplicationContext().getDrawable(identifier));

        } else {
            headerIcon.setImageDrawable(getResources().getDrawable(identifier));
        }

        // peek() leaves the top plan list on the stack, so a recreation shows the same list again.
        // An empty stack is treated as data that could not be loaded: the content directory is
        // cleaned and a reset dialog is shown.
        if (LessonSession.getLessonPlanStack().size() > 0) {
            // The adapter also gets this activity as a separate argument.
            adapter = new LessonPlanAdapter(this, LessonSession.getLessonPlanStack().peek(), this);
            playableList.setAdapter(adapter);
        } else {
            FileUtils.cleanDirectory(new File(BukiConstants.ROOT_FILE_PATH));
            DialogUtils.showResetDialog(LessonPlanActivity.this, getApplicationContext().getString(R.string.warning_data_couldnt_be_loaded), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isBackFromPlayer is a one-shot signal: the list is redrawn once and the flag is cleared.
        if (LessonSession.isBackFromPlayer) {
            // notifyDataSetChanged makes the ListView rebind its rows from the adapter's current
            // data.
            adapter.notifyDataSetChanged();
            LessonSession.isBackFromPlayer = false;
        }
    }
}
