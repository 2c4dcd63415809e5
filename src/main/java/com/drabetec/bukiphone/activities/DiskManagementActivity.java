/*
 * Shows storage usage and the downloaded lesson plans, and runs a selection mode for deleting
 * them. onCreate binds the views, writes the storage figures once and builds a
 * DiskManagementAdapter over LessonSession.getLessonPlans(). A long click, the select-all toggle,
 * the close and back buttons and the delete dialog all write the static LessonSession flags
 * (isMultiSelection, isAllSelected, isSingleSelection, selectedIndex). Each of them then calls
 * notifyDataSetChanged so the list is redrawn after the flags change. Deleting calls
 * adapter.removeSelected and then recomputes both storage texts.
 */
package com.drabetec.bukiphone.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lesson.AppUtil;
import app.lesson.LessonSession;
import app.lesson.ui.DiskManagementAdapter;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;

/**
 * Shows device and app storage use and lists downloaded lesson plans. A long click on a row enters
 * a multi-selection mode whose state lives in LessonSession's flags; isMultiSelection is true
 * while the selection bar is shown.
 */
public class DiskManagementActivity extends AppCompatActivity implements DiskManagementAdapter.ItemLongClickListener {
    /**
     * The two storage texts: the phone's used space over its total, and the app folder's size over
     * the same total.
     */
    TextView phoneMemoryUsageText, appMemoryUsageText;
    ImageView deleteAllButton, selectAllButton, closeMultiSelectionButton, backButton;
    TextView selectAllText;
    /**
     * Built in onCreate and used by every handler below, so no handler may run before onCreate has
     * set it.
     */
    private DiskManagementAdapter adapter;
    private ConstraintLayout multiSelectionLayout;

    /**
     * While selection mode is on, back only leaves the mode and the screen stays open. It clears
     * all three flags, swaps the close icon back to the back arrow and redraws the list. Otherwise
     * it behaves as a normal back press.
     */
    @Override
    public void onBackPressed() {
        if (LessonSession.isMultiSelection) {
            multiSelectionLayout.setVisibility(View.GONE);
            LessonSession.isMultiSelection = false;
            LessonSession.isAllSelected = false;
            LessonSession.isSingleSelection = false;
            this.backButton.setVisibility(View.VISIBLE);
            this.closeMultiSelectionButton.setVisibility(View.GONE);
            // The redraw comes after the flags are cleared, so the rows are drawn with selection
            // off.
            this.adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_disk_management);
        Toolbar toolbar = findViewById(R.id.playable_list_toolbar);
        phoneMemoryUsageText = findViewById(R.id.tv_phone_memory_usage);
        appMemoryUsageText = findViewById(R.id.tv_app_memory_usage);
        multiSelectionLayout = findViewById(R.id.cl_multi_selection);
        deleteAllButton = findViewById(R.id.iv_delete_all);
        selectAllButton = findViewById(R.id.iv_select_all);
        selectAllText = findViewById(R.id.tv_select_all);
        closeMultiSelectionButton = findViewById(R.id.iv_close_multi_selection);
        backButton = findViewById(R.id.iv_back);
        // The arrow is hidden while selection mode is on, so this finish() can only run outside
        // that mode.
        backButton.setOnClickListener(v -> finish());

        // The storage figures are read once here. Phone figures are byte counts passed through
        // AppUtil.formatBytes, while FileUtils.dirSize already returns a display string for the
        // app folder.
        final String phoneTotalMemoryStr = AppUtil.formatBytes(AppUtil.getTotalStorage()),
                phoneFreeMemoryStr = AppUtil.formatBytes(AppUtil.getFreeStorage()),
                phoneUsedMemoryStr = AppUtil.formatBytes(AppUtil.getUsedStorage()),
                appMemoryStr = FileUtils.dirSize(BukiConstants.ROOT_FILE_PATH);

        // Each text has the form "used / total". The app line divides the app folder's size by the
        // phone's total storage, not by its free space.
        phoneMemoryUsageText.setText(phoneUsedMemoryStr + " / " + phoneTotalMemoryStr);
        appMemoryUsageText.setText(appMemoryStr + " / " + phoneTotalMemoryStr);

        RecyclerView recyclerView = findViewById(R.id.rv_downloaded_content_list);
        // Rows do not change the RecyclerView's own size, so it can skip a full layout pass when
        // items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the session's lesson plan list, and removeSelected later works on that
        // list.
        adapter = new DiskManagementAdapter(this, LessonSession.getLessonPlans());
        recyclerView.setAdapter(adapter);
        final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this,
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);
        // Long clicks on rows are sent to onItemLongClick below.
        adapter.setItemLongClickListener(this);

        // Deleting always asks for confirmation first. Only the positive button changes anything.
        deleteAllButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.warning_sure_delete));
            // On confirm, selection mode is closed the same way as in onBackPressed. The selected
            // items are then removed.
            builder.setPositiveButton(getString(R.string.positive_button), (dialog, which) -> {
                multiSelectionLayout.setVisibility(View.GONE);
                LessonSession.isMultiSelection = false;
                LessonSession.isAllSelected = false;
                LessonSession.isSingleSelection = false;
                DiskManagementActivity.this.backButton.setVisibility(View.VISIBLE);
                DiskManagementActivity.this.closeMultiSelectionButton.setVisibility(View.GONE);
                this.adapter.removeSelected();
                // Both texts are recomputed only after removeSelected returns, so they show the
                // storage state after the removal.
                appMemoryUsageText.setText(FileUtils.dirSize(BukiConstants.ROOT_FILE_PATH) + " / " + AppUtil.formatBytes(AppUtil.getTotalStorage()));
                phoneMemoryUsageText.setText(AppUtil.formatBytes(AppUtil.getUsedStorage()) + " / " + AppUtil.formatBytes(AppUtil.getTotalStorage()));
            });
            // The negative button has an empty handler, so the dialog just closes and the
            // selection stays as it was.
            builder.setNegativeButton(getString(R.string.negative_button), (dialog, which) -> { });
            builder.show();
        });
        selectAllButton.setOnClickListener(v -> {
            // Select-all toggles LessonSession.isAllSelected. Entering sets selectedIndex to -1, and
            // leaving it does not restore the row picked by the long click.
            if (!LessonSession.isAllSelected) {
                this.selectAllButton.setImageDrawable(DiskManagementAdapter.getDrawableCompat(getApplicationContext(), R.drawable.ic_selected));
                selectAllText.setText(getString(R.string.remove_all));
                LessonSession.isAllSelected = true;
                LessonSession.selectedIndex = -1;
            } else {
                this.selectAllButton.setImageDrawable(DiskManagementAdapter.getDrawableCompat(getApplicationContext(), R.drawable.ic_select_all));
                selectAllText.setText(getString(R.string.select_all));
                LessonSession.isAllSelected = false;
            }
            // Both branches clear isSingleSelection, dropping the single-row selection made by the
            // long click.
            LessonSession.isSingleSelection = false;
            this.adapter.notifyDataSetChanged();
        });

        // The close icon leaves selection mode exactly as back does: all three flags are cleared,
        // the icons are swapped and the list is redrawn.
        closeMultiSelectionButton.setOnClickListener(v -> {
            multiSelectionLayout.setVisibility(View.GONE);
            LessonSession.isMultiSelection = false;
            LessonSession.isAllSelected = false;
            LessonSession.isSingleSelection = false;
            DiskManagementActivity.this.backButton.setVisibility(View.VISIBLE);
            DiskManagementActivity.this.closeMultiSelectionButton.setVisibility(View.GONE);
            this.adapter.notifyDataSetChanged();
        });
    }

    /**
     * Called by the adapter through ItemLongClickListener with the adapter position of the row.
     */
    @Override
    public void onItemLongClick(int position, View v) {
        // The long-clicked position becomes selectedIndex with isSingleSelection, and the select-all
        // control is reset to its unselected look. All flags are set before the adapter redraws the
        // list.
        LessonSession.isMultiSelection = true;
        this.backButton.setVisibility(View.GONE);
        multiSelectionLayout.setVisibility(View.VISIBLE);
        this.closeMultiSelectionButton.setVisibility(View.VISIBLE);
        this.selectAllButton.setImageDrawable(DiskManagementAdapter.getDrawableCompat(getApplicationContext(), R.drawable.ic_select_all));
        selectAllText.setText(getString(R.string.select_all));
        LessonSession.selectedIndex = position;
        LessonSession.isSingleSelection = true;
        this.adapter.notifyDataSetChanged();
    }

}
