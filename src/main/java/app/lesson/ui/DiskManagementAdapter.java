package app.lesson.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.lesson.AppUtil;
import app.lesson.LessonSession;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.util.BukiConstants;

import java.io.File;
import java.util.List;

/**
 * RecyclerView adapter over downloaded lesson plans, with multi-select for deletion. Whether the
 * select box is shown follows the LessonSession flags.
 */
public class DiskManagementAdapter extends RecyclerView.Adapter<DiskManagementAdapter.ItemViewHolder> {

    private List<LessonPlan> lessonPlans;
    Context context;
    private Activity activity;
    LinearLayout overlay;
    private SimpleExoPlayer player;
    private boolean playWhenReady = true;
    static final String TAG = DiskManagementAdapter.class.getCanonicalName();
    private ItemLongClickListener listener;
    // The LessonSession selection flags the plans' selection was last set for; null outside the
    // selection mode.
    private String selectionMode;
    /**
     * The list adapter is instantiated through this constructor created for lesson plans.
     *
     * @param activity    activity need to show the lesson plans.
     * @param lessonPlans the lesson plans values will b displayed through the list and its
     *                    supplements.
     */
    public DiskManagementAdapter(Activity activity, List<LessonPlan> lessonPlans) {
        this.lessonPlans = lessonPlans;
        // The application context is kept, not the activity. Activities started from it need
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = activity.getApplicationContext();
        this.activity = activity;
    }

    /**
     * Deletes the files of each selected plan and removes it from the list. The i-- re-checks the
     * index the next item shifted into: with items 2 and 3 selected, removing 2 moves 3 to index
     * 2, which is checked again.
     */
    public void removeSelected(){
        for(int i = 0; i < lessonPlans.size(); i++){
            if(lessonPlans.get(i).isSelected()){
                AppUtil.deleteLessonPlanFiles(lessonPlans.get(i));
                lessonPlans.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The interface accepts a method for long click event overrides.
     */
    public interface ItemLongClickListener {

        void onItemLongClick(int position, View v);
    }

    /**
     * The {@link #setItemLongClickListener} method sets the listener and its listening method.
     *
     * @param listener that passing into the class.
     */
    public void setItemLongClickListener(ItemLongClickListener listener) {
        this.listener = listener;
    }

    /**
     * Instance of the class consolidates all the view in the screen.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener{
        TextView title;
        TextView count;
        TextView size;
        ImageView thumbnail;
        ImageView scormIcon;
        RelativeLayout playLayout;
        ConstraintLayout selectedContainer;
        ImageView selectedIcon;

        @Override
        public boolean onLongClick(View v) {
            // The listener is called without a null check, so it must be set before any long
            // click. Returning false leaves the long click unconsumed.
            listener.onItemLongClick(getAdapterPosition(), v);
            return false;
        }

        private ItemViewHolder(View view) {
            super(view);
            playLayout = view.findViewById(R.id.rl_play);
            title = view.findViewById(R.id.tv_object_title);
            count = view.findViewById(R.id.tv_object_count);
            size = view.findViewById(R.id.tv_object_size);
            thumbnail = view.findViewById(R.id.iv_object_thumbnail);
            scormIcon = view.findViewById(R.id.playableScormIcon);
            selectedContainer = view.findViewById(R.id.cl_selected_item);
            selectedIcon = view.findViewById(R.id.iv_selected_item);
            view.setOnLongClickListener(this);
        }
    }

    /**
     * The {@link RecyclerView} method called when a view holder gets created to display creates item view holder.
     *
     * @param viewGroup is used to create new lesson plans view holder.
     * @param viewType the view type of the new item view.
     * @return new view holder showing lesson plans and their contains.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.disk_management_item, viewGroup, false);
        return new ItemViewHolder(view);
    }

    /**
     * API 21 and later take the first path. Older versions use the deprecated
     * Resources.getDrawable.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableCompat(Context context, int res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return androidx.core.content.ContextCompat.getDrawable(context, res);
        } else {
            return context.getResources().getDrawable(res);
        }
    }

    /**
     * The {@link RecyclerView} method responsible for iterating and setting each view in the screen.
     * Operations such as setting text were performed on a list of texts.
     * @param holder instance of class holding the view
     * @param position is the position of the item within the adapter's data set of the item whose view we want.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {


        LessonPlan lessonPlan = lessonPlans.get(position);
        holder.title.setText(Html.fromHtml(lessonPlan.getTitle()));
        holder.count.setText(String.valueOf(lessonPlan.getObjectCount()));

        // The thumbnail is read from disk only, so every plan here needs at least one playable. A
        // missing file gives a null bitmap and an empty image.
        String thumbnailPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + lessonPlan.getId() + File.separator + lessonPlan.getPlayables().get(0).getItemNum() + File.separator + new File(lessonPlan.getPlayables().get(0).getThumbnailUrl()).getName();
        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(thumbnailPath);
        holder.thumbnail.setImageBitmap(thumbnailBitmap);

        holder.size.setText(lessonPlan.getSize());
        // getScormStatus must not be null. INVISIBLE keeps the icon's space in the row.
        if(lessonPlan.getScormStatus().equalsIgnoreCase("completed")){
            holder.scormIcon.setVisibility(View.VISIBLE);
        } else {
            holder.scormIcon.setVisibility(View.INVISIBLE);
        }
        // Same play flow as LessonPlanAdapter, but with dManagement_overlay and PlaybackListener.
        holder.playLayout.setOnClickListener(v -> {
            try {
                String versionPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH + BukiConstants.WIDGET_FRAMEWORK_PATH + "version.js";
                File versionFile = new File(versionPath);
                overlay = activity.findViewById(R.id.dManagement_overlay);
                overlay.setVisibility(View.VISIBLE);
                RawResourceDataSource dataSource = new RawResourceDataSource(context);
                DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(AppUtil.getRawResourceId(lessonPlan.getTitle(), context)));
                try {
                    dataSource.open(dataSpec);
                    final PlayerSourceProvider dataSourceFactory = new PlayerSourceProvider( dataSource );
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(dataSource.getUri());
                    player = ExoPlayerFactory.newSimpleInstance(context);
                    player.setPlayWhenReady(playWhenReady);
                    player.prepare(mediaSource, false, false);
                    player.addListener(new PlaybackListener(this, versionFile, lessonPlan));

                } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                    overlay.setVisibility(View.GONE);
                    Log.e(TAG, e.getMessage());
                }
            } catch (Exception e) {
                overlay.setVisibility(View.GONE);
                Log.e(TAG, e.getMessage());
            }
        });

        // Toggles selection for the position captured at bind time and swaps the icon to match.
        holder.selectedContainer.setOnClickListener(v -> {
            if(lessonPlan.isSelected()){
                holder.selectedIcon.setImageDrawable(getDrawableCompat(context, R.drawable.ic_select_all));
                lessonPlans.get(position).setSelected(false);
            } else {
                holder.selectedIcon.setImageDrawable(getDrawableCompat(context, R.drawable.ic_selected));
                lessonPlans.get(position).setSelected(true);
            }
        });

        // The select box shows only while LessonSession.isMultiSelection. When it is hidden, each
        // bound row is deselected.
        if(LessonSession.isMultiSelection){
            holder.selectedContainer.setVisibility(View.VISIBLE);
            // The first bind after the flags change sets every plan: isAllSelected selects all,
            // otherwise only the row at selectedIndex is selected. Later binds (scrolling) keep
            // what the user ticked, and each row's icon follows its plan.
            String mode = LessonSession.isAllSelected + "," + LessonSession.selectedIndex + "," + LessonSession.isSingleSelection;
            if(!mode.equals(selectionMode)){
                selectionMode = mode;
                for(int i =0; i<lessonPlans.size(); i++){
                    lessonPlans.get(i).setSelected(LessonSession.isAllSelected || i == LessonSession.selectedIndex);
                }
            }
            holder.selectedIcon.setImageDrawable(getDrawableCompat(context, lessonPlan.isSelected() ? R.drawable.ic_selected : R.drawable.ic_select_all));
        } else {
            holder.selectedContainer.setVisibility(View.GONE);
            lessonPlans.get(position).setSelected(false);
            selectionMode = null;
        }
    }

    /**
     *The {@link #getItemCount()} method returns the size of the lesson plans list from adapter.
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return lessonPlans == null ? 0 : lessonPlans.size();
    }
    
}
