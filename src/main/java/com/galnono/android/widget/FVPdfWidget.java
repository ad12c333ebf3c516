/*
 * Displays a PDF one page at a time in a vertical pager, rendering each page to a bitmap on a
 * worker handler and showing it in an image widget on the main thread. Every renderer call is
 * serialized on one static lock, because the renderer is used both by the worker render tasks and
 * by the calls that open and close it. A companion scroll view with a fast-scroller bar mirrors
 * the pager position as a virtual scroll offset, and dragging that bar picks a page. The current
 * page index and zoom are kept per file in a small progress file, saved before another file is
 * opened and on destroy. The expected order is inflation (which builds the views), then
 * setPdfFile, then onDestroy.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.document.DocumentRWUtil;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.LogUtil;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.RoundCornerFrameLayout;
import com.galnono.android.fooclasses.VerticalViewPager;
import com.galnono.android.widget.imgwidget.FVImageWidget;
import com.galnono.android.widget.textwidget.TextSegmentManager;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.ScrollViewFastScrollerHelper;

import java.io.File;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVPdfWidget extends FrameLayout implements Destroyable {
    private Context context;
    PdfRenderer renderer;
    /**
     * Static, so it is shared by every instance of this widget, not only by this one's renderer.
     */
    static Object lock = new Object();
    private VerticalViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * Zero-based index of the page shown by the pager; restored from and saved to the progress
     * file.
     */
    int currentPageIndex = 0;
    FVPdfWidgetScrollView scrollView;
    FastScrollerBar fastScroller;
    float xDpi, yDpi;
    private boolean initialized;
    private String filePath;
    private TextView progressText;
    private RoundCornerFrameLayout progressContainer;
    View scrollChild;
    /**
     * Zoom factor shared by all pages; 1 means unzoomed, and the render tasks apply any other
     * value to each newly shown page.
     */
    float scale = 1;

    /**
     * Makes one scroll-view page as tall as this widget and sizes the scroll child to the whole
     * virtual range, so the scrollbar thumb reflects page position; e.g. a 2000-pixel-high widget
     * with 50 pages gives a 100000-pixel child and, on page 10, an offset of 20000.
     */
    private void updateScrollLayout(int h) {
        int pageHeight = h;
        scrollView.setPageHeight(pageHeight);
        scrollView.setCurrentPage(currentPageIndex);
        LayoutParams lp = (LayoutParams) scrollChild.getLayoutParams();
        lp.height = scrollView.computeVerticalScrollRange();
        scrollChild.setLayoutParams(lp);

        // The offset is read now but applied in a later main-thread message, after the new child
        // height has been requested, so the scroll is not limited by the old height.
        int pos = scrollView.computeVerticalScrollOffset();
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, pos);
            }
        });
    }

    /**
     * Set when the page or zoom changes; saveProgress writes nothing while it is false.
     */
    boolean dirty = false;
    /**
     * Reads the progress for filePath; if the file is absent the page and zoom go back to 0 and 1,
     * and if it cannot be parsed the previous values are left as they were.
     */
    private void loadProgress() {
        File pFile = new File(TextSegmentManager.segmentDirAlt + "/" + TextSegmentManager.escapePath(filePath) + ".info");
        if (pFile.exists()) {
            byte[] buffer = FileUtils.readFileBytes(pFile.getAbsolutePath());
            try {
                BinaryBundle progress = BinaryBundle.parse(buffer);
                currentPageIndex = (int)progress.get("currentPage", 0);
                scale = (float)progress.get("scale", 0f);
                LogUtil.logError("EEE", "load progress:" + currentPageIndex + ",scale:" + scale);
                dirty = false;
            }catch (Exception e) {
            }
        } else {
            currentPageIndex = 0;
            scale = 1;
            dirty = false;
        }
    }

    /**
     * Writes the page index and zoom for the current filePath, creating the progress directory
     * first; write errors are ignored and the flag is cleared either way.
     */
    private void saveProgress() {
        if(!dirty)
            return;

        File pFile = new File(TextSegmentManager.segmentDirAlt);
        if (!pFile.exists())
            pFile.mkdirs();
        pFile = new File(TextSegmentManager.segmentDirAlt + "/" + TextSegmentManager.escapePath(filePath) + ".info");
        BinaryBundle progress = new BinaryBundle();
        progress.putInt("currentPage", currentPageIndex);
        progress.putFloat("scale",scale);
        try {
            FileUtils.writeBytes(pFile, progress.toBytes());
        } catch (Exception e) {}
        dirty = false;
    }

    /**
     * One-based, for display; the pager and progress file use the zero-based index.
     */
    public int getCurrentPage() {
        return currentPageIndex+1;
    }

    public int getTotalPage() {
        return adapter.getCount();
    }

    /**
     * Delegates to the page the pager last made primary; returns null before any page has become
     * primary.
     */
    public Bitmap getPageBitmap(int[] pageOut) {
        if(primaryItem != null) {
            return primaryItem.captureBitmap(pageOut);
        }
        return null;
    }

    /**
     * Asks the primary page whether the touch falls on its content; false when no page is primary.
     */
    public boolean forwardTouch(int x, int y, int touchX, int touchY) {
        if(primaryItem != null) {
            return primaryItem.isInsideContent(x, y, touchX, touchY);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Progress is saved before the renderer is released; notifying the adapter afterwards
        // makes getCount return 0, and because getItemPosition always answers POSITION_NONE the
        // pager destroys every page widget.
        saveProgress();
        synchronized (lock) {
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public FVPdfWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FVPdfWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * The widget's height becomes the page height used by the scroll view's virtual range.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScrollLayout(h);
    }

    private FVMultiImageWidget.MultiImageCallback multiImageCallback;

    /**
     * Builds the pager, scroll view and fast scroller from the inflated children; the flag makes
     * repeat calls do nothing, and it must run before setPdfFile or any getter that uses the
     * adapter.
     */
    public void initViews() {
        if(initialized)
            return;
        initialized = true;

        renderer = null;
        adapter = new PageAdapter();
        viewPager = (VerticalViewPager) findViewById(R.id.v_view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only a real page change marks progress as dirty, so reselecting the same page
                // does not cause a write.
                if (currentPageIndex != position) {
                    dirty = true;
                }
                currentPageIndex = position;
                if(multiImageCallback != null)
                    multiImageCallback.onPageChanged(position,getTotalPage(),null);

                // Keeps the scroll view's virtual offset in step with the pager; the scrollbar
                // stays hidden until a page is tapped.
                scrollView.hideScrollbar();
                scrollView.setCurrentPage(position);
                int pos = scrollView.computeVerticalScrollOffset();
                scrollView.scrollTo(0, pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // One page kept on each side, so at most three page widgets exist; the zoom propagation
        // only looks at the immediate neighbours.
        viewPager.setOffscreenPageLimit(1);
        xDpi = getResources().getDisplayMetrics().xdpi;
        yDpi = getResources().getDisplayMetrics().ydpi;
        scrollView = (FVPdfWidgetScrollView) findViewById(R.id.pdf_widget_scrollview);
        scrollChild = findViewById(R.id.pdf_widget_scroll_child);
        fastScroller = (FastScrollerBar) findViewById(R.id.pdf_widget_fast_scroller);
        fastScroller.setDraggingOnActionDown(true);
        // Dragging the bar records a fraction from 0 to 1; only on release is it turned into a
        // page and the pager moved, so pages are not rendered for every intermediate position.
        ScrollViewFastScrollerHelper helper = new ScrollViewFastScrollerHelper(scrollView, fastScroller);
        helper.setOnFastScrollListener(new ScrollViewFastScrollerHelper.OnFastScrollListener() {
            @Override
            public void onFastScrollStop() {
                progressContainer.setVisibility(View.GONE);
                int totalPage = getTotalPage();
                // Truncates the fraction to a page and clamps it to the last one, e.g. 120 pages
                // at 0.5 gives index 60, and at 1.0 gives 120, clamped to 119.
                int targetPage = (int)(totalPage * fraction);
                if(targetPage >= totalPage)
                    targetPage = totalPage - 1;
                viewPager.setCurrentItem(targetPage);
                scrollView.setCurrentPage(targetPage);
            }

            @Override
            public void onFastScrollStart() {
                progressContainer.setVisibility(View.VISIBLE);
            }

            // Last progress value, kept between callbacks for onFastScrollStop.
            float fraction = 0;

            @Override
            public void onFastScroll(float progress) {
                fraction = progress;
                // The label only changes while the progress box is shown, between drag start and stop.
                if(progressContainer.getVisibility() == View.VISIBLE) {
                    int totalPage = getTotalPage();
                    int targetPage = (int)(totalPage * progress);
                    if(targetPage >= totalPage)
                        targetPage = totalPage - 1;
                    progressText.setText((targetPage + 1) + "/" + totalPage);
                }
            }
        });
        helper.setScrollMode(FastScrollerHelper.ScrollMode.FLING);
        fastScroller.setFastScrollerHelper(helper);
        progressText = (TextView) findViewById(R.id.pdf_widget_progress_txt);
        progressContainer = (RoundCornerFrameLayout) findViewById(R.id.pdf_widget_progress_container);
        // The page-number box starts hidden and is only shown while a drag is in progress.
        progressContainer.setVisibility(View.GONE);
    }

    public void setMultiImageWidgetCallback(FVMultiImageWidget.MultiImageCallback multiImageCallback){
        this.multiImageCallback = multiImageCallback;
    }

    /**
     * Switches to another PDF: progress for the old file is saved while filePath still names it,
     * the renderer is replaced under the lock, then the new file's progress is loaded and the
     * pager reset to its page.
     */
    public void setPdfFile(String file) {
        int pageCount = -1;
        saveProgress();
        synchronized (lock) {
            if (renderer != null) {
                renderer.close();
            }
            renderer = null;

            filePath = file;
            ParcelFileDescriptor pfd = null;
            try {
                // Document paths go through the document helper; any other path is opened
                // read-only as a plain file.
                if (PathUtils2.isDocumentPath(file))
                    pfd = DocumentRWUtil.openParcelFileDescriptor(filePath);
                else
                    pfd = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(pfd);
            } catch (Exception e) {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (Exception e1) {
                    }
                }
            }
            if (renderer != null) {
                pageCount = renderer.getPageCount();
            }
        }
        loadProgress();

        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPageIndex);

        // The scroll view's page total is left unchanged when the file could not be opened.
        if (pageCount >= 0) {
            scrollView.setTotalPage(pageCount);
        }

        // Deferred to a later main-thread message so it uses the widget height at that time.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateScrollLayout(getHeight());
            }
        });
    }

    /**
     * The page widget and position the pager last reported as primary; used by getPageBitmap and
     * forwardTouch.
     */
    private FVImageWidget primaryItem = null;
    private int primaryPosition = -1;
    /**
     * Shared by every page: forwards the tap to the external listener, read at click time, then
     * reveals the scrollbar.
     */
    View.OnClickListener pageClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(pictureClickListener!=null)
                pictureClickListener.onClick(v);
            scrollView.showScrollbar();
        }
    };

    /**
     * Creates one image widget per page and starts its rendering; widgets are remembered by
     * position so a zoom change can reach the pages next to the current one.
     */
    class PageAdapter extends PagerAdapter {
        SparseArray viewCache = new SparseArray();

        /**
         * Forgetting the position first keeps zoom propagation from reaching a widget that is
         * being torn down.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            synchronized (viewCache) {
                viewCache.remove(position);
            }
            FVImageWidget pageView = (FVImageWidget) object;
            container.removeView(pageView);
            pageView.onDestroy();
        }

        @Override
        public int getCount() {
            // No renderer means no pages, which is how a failed open or a destroyed widget empties
            // the pager.
            if(renderer==null)
                return 0;
            synchronized (lock) {
                return renderer.getPageCount();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FVImageWidget pageView = (FVImageWidget) ThemeLayoutInflater.from(context).inflate(R.layout.image_widget, null);
            pageView.setBackground(null);
            pageView.initViews(false);
            pageView.setZoomLocked(true);
            container.addView(pageView);
            // The spinner is shown only when there is a renderer; the display task hides it when
            // the bitmap arrives.
            if(renderer!=null)
                pageView.setProgressVisible(true);
            FooApp.workHandler.post(new PageRenderTask(position, pageView));
            pageView.setOnMatrixChangedListener(new FVImageWidget.MatrixChangeListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    // Only the current page's zoom is followed; changes under 0.001 are ignored,
                    // and a new zoom is stored, marked for saving and copied to both neighbours,
                    // with the boolean true for the page after the current one, as in the display
                    // task.
                    if (currentPageIndex != position)
                        return;

                    float s = pageView.getScale();
                    if(Math.abs(s - scale) < 0.001)
                        return;

                    scale = s;
                    dirty = true;

                    synchronized (viewCache){
                        FVImageWidget lastItem = (FVImageWidget) viewCache.get(position - 1);
                        if(lastItem != null)
                            lastItem.setScaleValue(scale, false);
                        FVImageWidget nextItem = (FVImageWidget) viewCache.get(position + 1);
                        if(nextItem != null)
                            nextItem.setScaleValue(scale, true);
                    }
                }
            });
            synchronized (viewCache) {
                viewCache.put(position, pageView);
            }
            return pageView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof FVImageWidget) {
                primaryItem = (FVImageWidget) object;
                primaryPosition = position;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Forces every page to be rebuilt on each notifyDataSetChanged, so a new file or a closed
         * renderer leaves no stale bitmaps.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Renders one page on the worker handler and hands the bitmap to the main thread, holding
         * the lock while the page is open.
         */
        class PageRenderTask implements Runnable {
            final int position;
            final FVImageWidget widget;

            PageRenderTask(int position, FVImageWidget widget) {
                this.position = position;
                this.widget = widget;
            }

            @Override
            public void run() {
                // Returns without rendering when the renderer was closed before the task ran.
                if (renderer == null) {
                    return;
                }

                PdfRenderer.Page page = null;
                try {
                    // Use `openPage` to open a specific page in PDF.
                    synchronized (lock) {
                        page = renderer.openPage(position);
                        // Important: the destination bitmap must be ARGB (not RGB).
                        int w = (int) (page.getWidth() * xDpi / 72 );
                        // Page sizes are in points, 72 per inch, so both dimensions are scaled by
                        // the screen density: an A4 page of 595 by 842 points at 420 dpi becomes
                        // 3470 by 4911 pixels.
                        int h = (int) (page.getHeight() * yDpi / 72 );
                        // shrink pages larger than the screen to fit it
                        Point windowSize = FooApp.WebWidgetHelper.getScreenSize(false);
                        // A page larger than the screen is shrunk keeping its aspect ratio: on a
                        // 1080 by 2340 screen the factors are about 0.311 and 0.476, the smaller
                        // wins, and the page becomes about 1080 by 1528.
                        if (w > windowSize.x || h > windowSize.y) {
                            // This local scale hides the zoom field only inside this block; the
                            // display task below reads the field.
                            float scale = Math.min(windowSize.x / (float) w, windowSize.y / (float) h);
                            w = (int) (w * scale);
                            h = (int) (h * scale);
                        }
                        LogUtil.logError("EEE", "page " + position + " width:" + w + ",height:" + h);
                        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        if(bmp!=null)
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // The page is closed inside the lock before the bitmap is posted, since
                        // the renderer allows only one open page at a time.
                        page.close();
                        page = null;

                        // Runs on the main thread; skips a widget the pager has already destroyed,
                        // and applies the stored zoom when it differs from 1 by more than 0.001,
                        // with the flag true for pages after the current one.
                        class BitmapDisplayTask implements Runnable{
                            final Bitmap bitmap;
                             BitmapDisplayTask(Bitmap bitmap){
                                 this.bitmap = bitmap;
                             }
                            @Override
                            public void run(){
                                try {
                                    widget.setProgressVisible(false);
                                    if (!widget.destroyed) {
                                        widget.showBitmap(bitmap, false, true);
                                        widget.setPictureClickListener(pageClickHandler);
                                        if (Math.abs(1.0 - scale) > 0.001){
                                            widget.setScaleValue(scale, position > currentPageIndex);
                                        }
                                    }
                                }catch (Exception e){}
                            }
                        }

                        FooApp.mainHandler.post(new BitmapDisplayTask(bmp));
                    }
                } catch (Exception e) {
                    // A failed render closes any page left open, again under the lock.
                    synchronized (lock) {
                        if (page != null)
                            try {
                                page.close();
                            } catch (Exception e1) {
                            }
                    }
                }

            }
        }
    }

    /**
     * Stored only; pageClickHandler reads it on each tap, so it can be set before or after pages
     * exist.
     */
    public void setPictureClickListener(View.OnClickListener pictureClickListener) {
        this.pictureClickListener = pictureClickListener;
    }

    View.OnClickListener pictureClickListener = null;
}
