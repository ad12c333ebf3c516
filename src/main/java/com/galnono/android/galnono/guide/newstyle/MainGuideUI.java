/*
 * Hosts a swipeable set of animated guide pages in a ViewPager, with dot indicators, previous and
 * next arrows and a bottom button. initViews must run once the child views exist: it builds the
 * page list, moves the first unseen page to the front and installs the adapter. Each selected page
 * goes through activateGuide, which resets the previous page, adds the page's order bit to a saved
 * mask and refreshes the indicators. Reaching the last page saves a full-played flag and shows the
 * bottom button. onStop resets the running page, and onResume reactivates the current one.
 */
package com.galnono.android.galnono.guide.newstyle;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GuidePage;
import com.galnono.android.galnono.guide.GuideStep;

import java.util.ArrayList;
import java.util.List;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class MainGuideUI extends FrameLayout implements GuideStep {

    /**
     * A raw list of pages. The adapter also casts each entry to GuideStepView, so every entry must
     * implement both GuidePage and GuideStepView.
     */
    private List guides = null;
    /**
     * The page now playing, or null when none is active; it is compared by identity in
     * activateGuide.
     */
    private GuidePage currentGuide;
    private boolean initialized = false;
    private List indicatorViews;
    private ViewPager viewPager;
    private View prevButton;
    private View nextButton;
    private View bottomButton;

    public MainGuideUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initGuides() {
        // Built only once, with two to four pages: two fixed pages plus the optional search and
        // circle pages. That matches the four indicator dots.
        if (guides == null) {
            guides = new ArrayList();
            guides.add(new AppSwitcherGuide());
            guides.add(new BackHomeGuidePage());
            if (!FooApp.hideSearchGuide)
                guides.add(new SearchResultGuidePage());
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                guides.add(new CircleResultGuide());

        }
    }

    /**
     * Locks on viewPager, so it must not run before initViews has set that field.
     */
    private void activateGuide(GuidePage toActive) {
        synchronized (viewPager) {
            try {
                if (currentGuide != null) {
                    // Activating the page that is already active toggles it off: it is reset and
                    // cleared, and the return skips the mask update and the indicator refresh.
                    if (currentGuide == toActive) {
                        currentGuide.reset();
                        currentGuide = null;
                        return;
                    }

                    currentGuide.reset();
                }

                // The mask collects one bit per page seen, so page orders act as bit flags. For
                // example, a stored mask of 1 with a page order of 2 saves 3.
                int anPlayed = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
                anPlayed = anPlayed | toActive.getOrder();
                AppSettings2.getInstance().setIntPref("guide_anim_played_flag", anPlayed);

                // Tests the last position in the list as reordered, so full-played is recorded on
                // whichever page ends up last.
                if (guides.indexOf(toActive) == guides.size() - 1) {
                    AppSettings2.getInstance().setBooleanPref("guide_full_played", true);
                    bottomButton.setVisibility(VISIBLE);
                }

                toActive.pause();

                updateIndicators(guides.indexOf(toActive));

                currentGuide = toActive;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks only the dot at index as current. The previous arrow hides on the first page and the
     * next arrow on the last; with a single page only the previous arrow hides, because the first
     * branch wins.
     */
    private void updateIndicators(int index) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            ImageView img = (ImageView) indicatorViews.get(i);
            if (i == index)
                img.setImageResource(R.drawable.viewpager_indicator_current);
            else
                img.setImageResource(R.drawable.viewpager_indicator);
        }

        prevButton.setVisibility(VISIBLE);
        nextButton.setVisibility(VISIBLE);
        if (index == 0)
            prevButton.setVisibility(INVISIBLE);
        else if (index == guides.size() - 1)
            nextButton.setVisibility(INVISIBLE);
    }

    @Override
    public boolean hasNext() {
        // Reports only whether this view is showing.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setOnNextClickListener(OnClickListener listener) {

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public void initViews() {
        // The guard turns repeat calls into no-ops, so listeners and the adapter are installed
        // once.
        if (initialized) return;
        initialized = true;

        indicatorViews = new ArrayList();
        indicatorViews.add(findViewById(R.id.v_dot1));
        indicatorViews.add(findViewById(R.id.v_dot2));
        indicatorViews.add(findViewById(R.id.v_dot3));
        indicatorViews.add(findViewById(R.id.v_dot4));

        viewPager = (ViewPager) findViewById(R.id.v_view_pager);
        prevButton = findViewById(R.id.iv_preview_pre);
        nextButton = findViewById(R.id.iv_preview_next);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() > 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() < guides.size() - 1) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
        bottomButton = findViewById(R.id.v_bottom_btn);
        initGuides();
        // The fourth dot is hidden when the list has three pages or fewer.
        if (guides.size() <= 3) {
            ImageView img = ((ImageView) indicatorViews.get(3));
            img.setVisibility(GONE);
        }

        // 判断要首先显示哪个guide
        int anPlayed = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
        // If the first page's bit is already in the mask, the first page whose bit is missing is
        // moved to the front. For example, with orders 1, 2, 4, 8 and a mask of 3, the page with
        // order 4 goes first, giving 4, 1, 2, 8. If every bit is set, the index stays 0 and the
        // order is unchanged.
        int firstShowIndx = 0;
        if ((((GuidePage) guides.get(0)).getOrder() & anPlayed) > 0) {
            for (int i = 1; i < guides.size(); i++) {
                int order = ((GuidePage) guides.get(i)).getOrder();
                if ((order & anPlayed) == 0) {
                    firstShowIndx = i;
                    break;
                }
            }

            if (firstShowIndx > 0) {
                GuidePage gp = (GuidePage) guides.remove(firstShowIndx);
                guides.add(0, gp);
            }
        }


        // The limit equals the page count, so every page stays instantiated and keeps its view
        // while the user swipes.
        viewPager.setOffscreenPageLimit(guides.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                activateGuide((GuidePage) guides.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return guides.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((GuideStepView) guides.get(position)).setScreenSize(container.getMeasuredWidth(), container.getMeasuredHeight());
                ((GuideStepView) guides.get(position)).setTopOffset(ViewDimens.dpToPx(48));
                View toView = ((GuidePage) guides.get(position)).createView(getContext(), container, false);
                ((GuideStepView) guides.get(position)).setCloseVisible(false);
                container.addView(toView);
                toView.setBackgroundColor(ResourceUtil.getColor2(R.color.transparent));
                return toView;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager rebuild every page on a data-set change instead of
                // reusing the old views.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View toView = (View) object;
                container.removeView(toView);
            }
        });

        // The first page is activated here because selecting the initial item through setAdapter
        // does not fire onPageSelected; the 300 ms delay gives the pager time to lay out.
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activateGuide(((GuidePage) guides.get(0)));
            }
        }, 300);


        // The bottom button stays hidden until the guide has once been played to its last page.
        boolean bFullPlayed = AppSettings2.getInstance().getBoolean("guide_full_played", false);
        if (!bFullPlayed)
            bottomButton.setVisibility(INVISIBLE);
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public boolean handleBack() {
        // When hidden, the view consumes the back press and does nothing else.
        if (getVisibility() != View.VISIBLE) return true;

        boolean bFullPlayed = AppSettings2.getInstance().getBoolean("guide_full_played", false);
        // Until the guide has been played in full, back advances one page and is consumed. On the
        // last page, or once fully played, back sets bit 65536 in guide_pms_flag and returns false
        // so the caller handles it.
        if (!bFullPlayed) {
            int currentIndex = viewPager.getCurrentItem();
            if (currentIndex < guides.size() - 1) {
                viewPager.setCurrentItem(currentIndex + 1, true);
                return true;
            }
        }

        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 65536);
        return false;
    }

    @Override
    public void onResume() {
        // Reactivates the current page only when none is active, for example after onStop cleared
        // it; the null checks cover a resume before initViews.
        if (currentGuide == null && viewPager != null && guides != null) {
            int currentIndex = viewPager.getCurrentItem();
            if (currentIndex < guides.size())
                activateGuide((GuidePage) guides.get(currentIndex));
        }
    }

    @Override
    public void onStop() {
        // Clearing currentGuide lets onResume start the page again instead of toggling it off in
        // activateGuide.
        if (currentGuide != null) {
            currentGuide.reset();
            currentGuide = null;
        }
    }

    @Override
    public void onDestroy() {

    }
}
