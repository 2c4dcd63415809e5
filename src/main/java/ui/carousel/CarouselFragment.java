/*
 * Builds one page of a lesson carousel for the playable at the given position in the current
 * LessonSession plan. The page shows the title, a 1-based index, a thumbnail read from local
 * storage, a completion marker and a type icon. Tapping it collapses the shared bottom sheet,
 * records the choice in PlayActivity and LessonSession, and loads the playable through the local
 * server into the web view. newInstance must run before the page's view is created, because the
 * click path reads the static sheet, metrics and web view it sets.
 */
package ui.carousel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.ServerConfig;
import app.lesson.AppUtil;
import app.lesson.LessonSession;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.activities.PlayActivity;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.view.CustomLinearLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;

import org.xwalk.core.XWalkView;

/**
 * Shared by every instance: each newInstance call overwrites these, so all fragments use the
 * values from the latest call. They are not in the Bundle and are not restored with the arguments.
 * The sheet and the web view are held weakly, so they do not keep a destroyed activity alive.
 */
public class CarouselFragment extends Fragment {
    private static WeakReference<BottomSheetBehavior> sheetBehavior;
    private static DisplayMetrics displayMetrics;
    private static WeakReference<XWalkView> webView;

    public static Fragment newInstance(Activity context, int pos,
                                       float scale, BottomSheetBehavior bottomSheetBehavior,
                                       DisplayMetrics metrics,XWalkView xWalkView) {
        Bundle b = new Bundle();
        b.putInt("position", pos);
        b.putFloat("scale", scale);
        sheetBehavior = new WeakReference<>(bottomSheetBehavior);
        displayMetrics = metrics;
        webView = new WeakReference<>(xWalkView);

        return Fragment.instantiate(context, CarouselFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and the fragment has no UI.
        if (container == null) {
            return null;
        }


        LinearLayout itemLayout = (LinearLayout)inflater
                .inflate(R.layout.item_carousel, container, false);
        LessonPlan lessonPlan = LessonSession.getCurrentLessonPlan();
        // Position indexes the current plan's playable list, so it must be valid for the plan that
        // is current when the view is built.
        int position = getArguments().getInt("position");
        TextView tvTitle = itemLayout.findViewById(R.id.item_text);
        tvTitle.setText(lessonPlan.getPlayables().get(position).getTitle());
        TextView tvObjectIndex = itemLayout.findViewById(R.id.tv_object_index);
        ImageView ivScorm=itemLayout.findViewById(R.id.iv_scorm);
        ImageView ivPlayerThumbnail=itemLayout.findViewById(R.id.iv_player_thumbnail);
        ImageView ivThumbnail=itemLayout.findViewById(R.id.iv_thumbnail);
        RelativeLayout playLayout=itemLayout.findViewById(R.id.playLayout);

        // Path is ROOT_FILE_PATH + REPOSITORY_PATH + planId/itemNum/ plus only the file name of
        // the thumbnail URL. decodeFile returns null for a missing or unreadable file, which
        // leaves the image empty.
        Bitmap bmpImage = BitmapFactory.decodeFile(BukiConstants.ROOT_FILE_PATH+BukiConstants.REPOSITORY_PATH+lessonPlan.getId()+File.separator+ lessonPlan.getPlayables().get(position).getItemNum()+ File.separator+ new File(lessonPlan.getPlayables().get(position).getThumbnailUrl()).getName());
        ivPlayerThumbnail.setImageBitmap(bmpImage);

        // Shown 1-based: position 0 displays "1".
        tvObjectIndex.setText(String.valueOf((position+1)));

        // The completion check ignores case. requireNonNull throws if the fragment is no longer
        // attached.
        if(lessonPlan.getPlayables().get(position).getScormStatus().equalsIgnoreCase("completed")){
            ivScorm.setImageBitmap(AppUtil.drawableToBitmap(Objects.requireNonNull(getContext()), R.drawable.img_bos_sari_daire));

        }

        // Type "2" gets the mouse icon and "3" the play icon. Other types keep the layout's
        // default image.
        if (lessonPlan.getPlayables().get(position).getType().equals("2")) {
            ivThumbnail.setImageBitmap(AppUtil.drawableToBitmap(Objects.requireNonNull(this.getContext()), R.drawable.ic_mouse));
        } else if(lessonPlan.getPlayables().get(position).getType().equals("3")){
            ivThumbnail.setImageBitmap(AppUtil.drawableToBitmap(Objects.requireNonNull(this.getContext()), R.drawable.ic_play));
        }

        playLayout.setOnClickListener(v -> {

            BottomSheetBehavior sheetBehavior = CarouselFragment.sheetBehavior.get();
            // Peek height is 10% of the screen height, e.g. 1920 px gives 192.
            sheetBehavior.setPeekHeight((int) (displayMetrics.heightPixels * 0.1));
            sheetBehavior.setHideable(false);
            // Hideable was just set to false, so this branch is not taken here and the sheet ends
            // collapsed.
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && sheetBehavior.isHideable()) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            // Read again from the session at click time, so it reflects the plan current when
            // tapped.
            Playable playable = LessonSession.getCurrentLessonPlan().getPlayables().get(position);
            PlayActivity.objectId = playable.getId();
            LessonSession.setCurrentPlayableIndex(position);

            // The base path prefix is swapped, then the first "<playableId>/<digits>/" becomes
            // "<planId>/<itemNum>/<version>/". Example: id 55, ".../55/3/index.html", plan 9, item
            // 2, version 4 gives ".../9/2/4/index.html".
            String url = playable.getLaunchUrl().replace("BASE_URL/VIT_LO/REPOSITORY","RICHBOOKEXPORT")
                    .replaceFirst(playable.getId()+"/(\\d+)/",LessonSession.getCurrentLessonPlan().getId()+"/"+playable.getItemNum()+"/"+playable.getVersion()+"/");
            if (!url.contains("?") && url.contains("&")){
                url = url.replaceFirst("&","?");
            }

            // Every "?" becomes "&", so the playable's own query turns into sibling parameters of
            // container.html. Example: "index.html?x=1&y=2" yields
            // "container.html?params=index.html&x=1&y=2".
            url = url.replaceAll("\\?","&");
            url = "http://localhost:" + ServerConfig.port + "/container.html?params="+url;
            webView.get().load(url,"");
        });

        final CustomLinearLayout root = itemLayout.findViewById(R.id.item_root);

        // Applies the scale passed through the arguments to the page's root view.
        root.setScaleBoth(getArguments().getFloat("scale"));

        return itemLayout;
    }
}
