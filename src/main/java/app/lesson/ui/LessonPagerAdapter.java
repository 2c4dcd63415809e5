/*
 * Supplies the carousel's pages, one fragment per playable in the current lesson session, and
 * scales each page by its scroll offset so the centred page is the largest. The activity, bottom
 * sheet, display metrics and web view are only passed on to each fragment it creates.
 */
package app.lesson.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ui.carousel.CarouselFragment;
import app.lesson.LessonSession;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.view.CustomLinearLayout;

import org.xwalk.core.XWalkView;

/**
 * Pager adapter for the carousel view; also scales the pages while they scroll.
 */
public class LessonPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.PageTransformer {

    private Activity activity;
    private BottomSheetBehavior bottomSheetBehavior;
    private DisplayMetrics displayMetrics;
    private XWalkView xwalkView;
    private float pageScale;

    public LessonPagerAdapter(Activity activity, FragmentManager fm, BottomSheetBehavior
            bottomSheetBehavior, DisplayMetrics displayMetrics, XWalkView xwalkView) {
        super(fm);
        this.activity = activity;
        this.bottomSheetBehavior = bottomSheetBehavior;
        this.displayMetrics = displayMetrics;
        this.xwalkView = xwalkView;
    }

    @Override
    public int getCount() {
        // The page count is the session's playable count; PlaybackEventListener sets it to the
        // number of playables.
        return LessonSession.getPlayableCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Only the first page starts enlarged at 1.2, and every other page starts at 0.5.
        // pageScale is overwritten on each call, so it holds only the latest value.
        if (position == 0)
            pageScale = 1.2f;
        else
            pageScale = 0.5f;
        return CarouselFragment.newInstance(activity, position, pageScale, bottomSheetBehavior,
                displayMetrics, xwalkView);
    }

    @Override
    public void transformPage(View view, float scrollPosition) {
        // Every page view must contain item_root, or the scale call below runs on a null widget.
        CustomLinearLayout widget = view.findViewById(R.id.item_root);
        // Both branches give 1.2 minus 0.7 times the absolute offset. Offset 0 gives 1.2, offset
        // ±1 gives about 0.5 (the same as getItem's start scale), and offset ±2 gives -0.2, which
        // is clamped to 0.
        float scale = (scrollPosition > 0) ? 1.2f -
                scrollPosition * 0.70000005f :
                1.2f + scrollPosition * 0.70000005f;
        widget.setScaleBoth(scale < 0 ? 0 : scale);
    }
}
