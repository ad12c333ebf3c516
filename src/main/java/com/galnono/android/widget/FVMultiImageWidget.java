/*
 * Pages horizontally through a list of image file paths, with one FVImageWidget inflated per page
 * by an inner PagerAdapter over a lockable ViewPager. Whichever page the pager makes primary
 * becomes currentWidget, and most public methods forward to it (bitmaps, edit mode, text position,
 * touch checks). The file list, scrollLocked, displayName and the listeners are shared state that
 * the adapter reads when it builds or selects pages. The child views are looked up in
 * onFinishInflate, so the setters that touch viewPager or progressView need inflation first, and
 * setFilesAndSelect and refreshPages call the callback without a null check. An auto-play timer on
 * FooApp.mainHandler and a CastMediaPlayer that loads the current image path are optional extras.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cast.CastManager2;
import app.cast.CastMediaPlayer;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import app.util2.ViewPagerHelper;
import app.view.ExitListener;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.LockableViewPager;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVMultiImageWidget extends FrameLayout implements Destroyable {
    private PagerAdapter adapter;
    public View progressView;
    private boolean active;
    private CastMediaPlayer imageEditor;
    private FVImageWidget currentWidget = null;
    /**
     * Stays -1 until the adapter first reports a primary page.
     */
    private int currentIndex = -1;

    View.OnClickListener pictureClickListener = null;

    private boolean scrollLocked = false;
    /**
     * Path of the current image when edit mode was turned on; it is compared with the path on
     * leaving edit mode to detect that a new file was produced.
     */
    private String lastImagePath = null;
    public interface MultiImageCallback {
        void onPageChanged(int index, int total, String file);
    }

    public ExitListener editModeExitListener = null;

    private Context context;
    private MultiImageCallback callback;

    /**
     * Same reference the caller passed in, so clearing it or inserting into it here changes the
     * caller's list too.
     */
    private List fileList;

    private boolean initialized = false;

    private LockableViewPager viewPager;
    private boolean autoPlaying = false;
    /**
     * Delay in milliseconds between auto-play steps; startAutoPlay overwrites it.
     */
    private long autoPlayInterval = 3000;

    public FVMultiImageWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FVMultiImageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            int current = viewPager.getCurrentItem();
            // Wraps from the last page to the first without animation, and otherwise animates one
            // step forward; with 3 pages, item 2 goes to 0 and item 0 goes to 1.
            if (current == adapter.getCount() - 1) {
                viewPager.setCurrentItem(0, false);
            } else {
                viewPager.setCurrentItem(current + 1, true);
            }
            // Reposts itself every autoPlayInterval ms, so it runs until stopAutoPlay() removes it
            // from FooApp.mainHandler.
            FooApp.mainHandler.postDelayed(autoPlayRunnable, autoPlayInterval);
        }
    };

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the container by hand, as PagerAdapter
            // requires.
            FVImageWidget iv = (FVImageWidget) ThemeLayoutInflater.from(context).inflate(R.layout.image_widget, null);
            iv.initViews(scrollLocked);
            container.addView(iv);
            iv.setImage((String) fileList.get(position));
            iv.setPictureClickListener(pictureClickListener);
            iv.setEditModeExitListener(editModeExitListener);

            return iv;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so inserts, a replaced list or a nulled list in onDestroy all show up.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages; onDestroy relies on this to tear every page down.
            if (fileList != null)
                return fileList.size();
            else
                return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Each call reapplies the current edit mode and display name to the primary page,
            // records its index and reloads it on the cast player.
            if (object instanceof FVImageWidget) {
                currentWidget = (FVImageWidget) object;
                currentWidget.setEditMode(scrollLocked);
                currentWidget.setDisplayName(displayName);
                currentIndex = position;

                startImageEdit();
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            FVImageWidget iv = (FVImageWidget) object;
            container.removeView(iv);
            // Lets the page widget release its own resources once it leaves the pager.
            iv.onDestroy();
        }
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the centre: 0 is fully shown, -1 is one page to
            // the left and 1 is one page to the right.
            int pageWidth = view.getWidth();

            if (position < -1) {
                view.setAlpha(0);

            } else if (position <= 0) {
                // Counteract the slide and fade the page in.
                view.setAlpha(1 + position);
                // Cancels the pager's own slide so the pages stack in place; at position -0.5 on a
                // 1000px page, alpha is 0.5 and translationX is 500.
                view.setTranslationX(pageWidth * -position);
            } else if (position <= 1) {
                // Fade the page out.
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
            } else {
                view.setAlpha(0);
            }
        }
    }

    private void initViews() {
        // Guard so the adapter and listener are attached only once, even if inflation callbacks
        // repeat.
        if (initialized)
            return;

        initialized = true;
        adapter = new ImagePagerAdapter();
        viewPager = (LockableViewPager) findViewById(R.id.v_view_pager);
        // Raises the minimum fling speed to 100dp, converted to pixels.
        ViewPagerHelper.setMinimumVelocity(viewPager, ViewDimens.dpToPx(100));
        progressView = findViewById(R.id.progress);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Only this path checks for a null callback; setFilesAndSelect and refreshPages do
                // not.
                if (callback != null)
                    callback.onPageChanged(i, fileList.size(), (String) fileList.get(i));
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Keeps one page on each side built, so neighbours are ready before they scroll in.
        viewPager.setOffscreenPageLimit(1);
    }

    public void setFilesAndSelect(List files, String select) {
        fileList = files;
        // Looks the path up by equals; when it is missing, the list is reduced to that one path
        // and the pager is not moved.
        int index = fileList.indexOf(select);
        if (index < 0) {
            fileList.clear();
            fileList.add(select);
        }

        setOnLoading(false);
        // The adapter is notified before setCurrentItem so the pager already knows the new page
        // count.
        adapter.notifyDataSetChanged();
        if (index >= 0)
            viewPager.setCurrentItem(index, false);
        callback.onPageChanged(viewPager.getCurrentItem(), files.size(), (String) files.get(viewPager.getCurrentItem()));
    }

    public void startAutoPlay(long interval) {
        autoPlayInterval = interval;
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Removing first means repeated calls never leave two runnables queued.
        FooApp.mainHandler.removeCallbacks(autoPlayRunnable);
        FooApp.mainHandler.postDelayed(autoPlayRunnable, autoPlayInterval);
        autoPlaying = true;
    }

    public void stopAutoPlay() {
        // Installs a transformer that resets translation and alpha, so pages left shifted or faded
        // by the depth effect look normal again.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                if (position < -1) {
                    view.setAlpha(0);

                } else if (position <= 1) {
                    view.setTranslationX(0);
                    view.setAlpha(1);
                } else {
                    view.setAlpha(0);
                }
            }
        });
        FooApp.mainHandler.removeCallbacks(autoPlayRunnable);
        autoPlaying = false;
    }

    public Bitmap getCurrentBitmap() {
        if (currentWidget != null)
            return currentWidget.getCurrentBitmap();
        return null;
    }

    public FVImageWidget getCurrentImageWidget() {
        return currentWidget;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public int getOriginRotation() {
        if (currentWidget != null) {
            return currentWidget.getBmpRotation();
        }
        return 0;
    }

    public boolean isCurrentImageEdited() {
        if (currentWidget != null) {
            return currentWidget.isContentReady();
        }

        return false;
    }

    public void startImageEdit() {
        try {
            // Casting needs all three: editing switched on, a connected cast device and a primary
            // page.
            if (active && CastManager2.getInstance().isDeviceConnected() && currentWidget != null) {
                // The player is created once and reset before it gets each new data source.
                if (imageEditor == null)
                    imageEditor = new CastMediaPlayer();
                else
                    imageEditor.reset();
                imageEditor.takeOver();
                imageEditor.setDataSourcePath(currentWidget.getImagePath());
                imageEditor.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning editing off only stops the player; it is released in onDestroy.
     */
    public void setImageEditing(boolean active) {
        this.active = active;
        if (active) {
            startImageEdit();
        } else {
            if (this.imageEditor != null)
                this.imageEditor.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the list and notifying drops the count to zero, so the pager destroys each page
        // through destroyItem.
        fileList = null;
        adapter.notifyDataSetChanged();
        if (isAutoPlaying())
            stopAutoPlay();
        if (imageEditor != null) {
            imageEditor.stop();
            imageEditor.release();
            imageEditor = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so setup is deferred to here.
        initViews();
    }

    public void setEditMode(boolean editMode) {
        // Kept so pages built or selected later pick up the same lock through the adapter.
        scrollLocked = editMode;
        if (viewPager != null)
            viewPager.setLockScroll(scrollLocked);
        if (currentWidget != null) {
            currentWidget.setEditMode(editMode);
            if (editMode) {
                lastImagePath = currentWidget.getImagePath();
            } else {
                String imagePath = currentWidget.getImagePath();
                // Nothing is inserted if either path is empty or the image path did not change
                // during editing.
                if (AndroidUtils.isEmpty(imagePath) || AndroidUtils.isEmpty(lastImagePath) || imagePath.equals(lastImagePath)) {
                    return;
                }
                if (fileList != null) {
                    // The new file goes right after the current page and is then selected; with
                    // currentIndex 2 it lands at index 3 and the pager moves there.
                    fileList.add(currentIndex + 1, imagePath);
                    setFilesAndSelect(fileList, imagePath);
                }

            }
        }
    }

    public void commitCurrentEdit() {
        if (currentWidget != null) {
            currentWidget.recycle();
        }
    }

    public Bitmap getPreviewBitmap(int[] region) {
        if (currentWidget != null) {
            return currentWidget.captureBitmap(region);
        }
        return null;
    }

    public boolean undoCurrentEdit() {
        if (currentWidget != null)
            currentWidget.handleBack();
        // Returns false whatever the page widget did with the back action.
        return false;
    }

    /**
     * Read in setPrimaryItem, so a new name reaches a page only the next time the pager makes a
     * page primary.
     */
    private String displayName = null;

    public void setDisplayName(String display) {
        displayName = display;
    }

    public void setEditModeExitListener(ExitListener l) {
        editModeExitListener = l;
    }

    public void setMultiImageWidgetCallback(MultiImageCallback multiImageWidgetCallback) {
        callback = multiImageWidgetCallback;
    }

    /**
     * INVISIBLE hides the progress view but keeps its layout space.
     */
    public void setOnLoading(boolean onLoading) {
        if (onLoading)
            progressView.setVisibility(VISIBLE);
        else
            progressView.setVisibility(INVISIBLE);
    }

    public void setPictureClickListener(View.OnClickListener l) {
        pictureClickListener = l;
    }

    public void setTextPos(int[] pos) {
        if (currentWidget != null) {
            currentWidget.setTextPos(pos);
        }
    }

    public void discardCurrentEdits() {
        if (currentWidget != null)
            currentWidget.confirmExit();
    }

    public boolean handleRegionTouch(int x1, int y1, int x2, int y2) {
        if (currentWidget != null)
            return currentWidget.isInsideContent(x1, y1, x2, y2);
        return false;
    }

    public boolean isScrollLocked() {
        return scrollLocked;
    }

    public boolean hasImageEditor() {
        return this.imageEditor != null;
    }

    public boolean isAutoPlaying() {
        return autoPlaying;
    }

    /**
     * Rebuilds all pages and reports the current one; it needs a set callback and a non-null file
     * list.
     */
    public void refreshPages() {
        adapter.notifyDataSetChanged();
        int current = viewPager.getCurrentItem();
        callback.onPageChanged(current, fileList.size(), (String) fileList.get(current));
    }
}
