/*
 * Presents a live camera view as a plugin and turns taps, drags and external rectangles into image
 * crops that are sent, with optional OCR text, to FooApp.WebWidgetHelper. A tap posts ocrRunnable,
 * which copies the frozen frame into pixelBuffer, runs OpenCV text detection at the tap point and
 * hands the found rectangle to processSelection; a drag hands its own rectangle to
 * processSelection directly. processSelection crops currentBitmap, starts recognition through
 * ocrHelper and parks the crop in pendingItem until the OCR listener posts sendPendingRunnable.
 * currentBitmap is captured by showPreview under the previewImage lock, which both detection
 * runnables also hold while copying pixels. initView must run, through openWithArgs or
 * getViewInfo, before any other method touches the views.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;
import callback.LocationListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.service.ocrservice.OcrClient;
import com.galnono.android.modules.camera.DrawObjectView;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.widget.FVCameraWidget;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.capture.CandidateData;
import app.capture.ImageCandidate;

import app.talretro.StringIds;

import app.theme.ThemeLayoutInflater;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import app.view.ExitListener;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CameraPlugin extends PluginBase {
    /**
     * Built once per process by getPluginInfo and shared by all instances; only its label is
     * refreshed on later calls.
     */
    private static PluginItem cachedInfo = null;
    /**
     * Guards initView so inflation and listener wiring happen once even though both openWithArgs
     * and getViewInfo call it.
     */
    private boolean viewsInited = false;
    FVCameraWidget cameraWidget = null;
    CircleImageView screenshotButton = null, backButton = null,rotationButton = null, flashButton = null, helpButton = null, focusButton = null;
    ImageView helpCloseButton = null;
    FrameLayout helpView = null;
    DrawObjectView drawObjectView = null;
    FrameLayout rootView = null;
    ImageView previewImage = null;
    /**
     * Frame frozen by showPreview; detection and cropping read it so coordinates match what the
     * user sees, and null means no frame was available.
     */
    Bitmap currentBitmap = null;
    /**
     * Selection in drawObjectView coordinates; the touch listener, onInsetsChanged and ocrRunnable
     * write it, and processSelection pads and crops with it.
     */
    Rect selectRect = new Rect();
    OcrClient ocrHelper = null;
    /**
     * Crop waiting for an OCR result; non-null only between a started recognition and either
     * sendPendingRunnable or a dismiss, and the OCR listener ignores results while it is null.
     */
    ImageCandidate pendingItem = null ;
    CandidateData pendingText = null ;

    /**
     * Tap point saved by the touch listener for ocrRunnable, which looks for a detected text box
     * containing it.
     */
    int touchX, touchY;

    /**
     * Mode passed to OpenCV.textDetect on the first detection pass; secondDetectMode is used only
     * when that pass finds nothing.
     */
    private static int firstDetectMode = 2;
    private static int secondDetectMode = 4;
    /**
     * Minimum size, 20 dp converted to pixels, passed to AndroidUtils.buildRects when turning
     * detection output into rectangles.
     */
    private static final int minTextSize = ViewDimens.dpToPx(20);

    Runnable hidePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            AndroidUtils.setVisibilitySafe(previewImage, View.GONE);
        }
    };

    Runnable showPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            showPreview();
        }
    };

    /**
     * Drives selection on the camera view: a short tap without movement triggers text detection at
     * that point, while a drag builds a rectangle that goes straight to processSelection.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // State of the current gesture; reset on each ACTION_DOWN.
        int downX, downY;
        long downTime = 0;
        boolean multiTouch = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Once a second pointer appears the gesture is abandoned: the overlay is cleared, the
            // preview hidden, and multiTouch stays true until the next ACTION_DOWN, so the final
            // ACTION_UP does nothing.
            if (event.getPointerCount() > 1 && !multiTouch) {
                drawObjectView.setSelectRect(null);
                multiTouch = true;
                AndroidUtils.setVisibilitySafe(previewImage, View.GONE);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                AndroidUtils.setVisibilitySafe(helpView, View.INVISIBLE);
                AndroidUtils.setVisibilitySafe(helpButton, View.VISIBLE);
                downX = (int) event.getX();
                downY = (int) event.getY();
                downTime = System.currentTimeMillis();
                multiTouch = false;
                selectRect.setEmpty();
                // Freezes the current frame on ACTION_DOWN so that the drag and the later crop
                // refer to the same image.
                showPreview();

            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !multiTouch) {
                int curX = (int) event.getX(), curY = (int) event.getY();
                // Normalises the rectangle so it is valid whichever way the finger moves; for
                // example down at (300, 400) and current (120, 250) gives (120, 250, 300, 400).
                selectRect.set(Math.min(curX, downX), Math.min(curY, downY),
                        Math.max(curX, downX), Math.max(curY, downY));
                drawObjectView.setSelectRect(selectRect);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                drawObjectView.setSelectRect(null);

                if (!multiTouch) {
                    int upX = (int) event.getX();
                    int upY = (int) event.getY();
                    // A tap is shorter than 500 ms and moves less than the touch slop on both
                    // axes; for example down (100, 200), up (103, 202) after 300 ms with a slop of
                    // 8 counts as a tap, while a 700 ms press or a 20 px move falls to
                    // processSelection.
                    if (System.currentTimeMillis() - downTime < 500 &&
                            Math.abs(upX - downX) < ViewDimens.getTouchSlop() && Math.abs(upY - downY) < ViewDimens.getTouchSlop()) {
                        touchX = downX;
                        touchY = downY;
                        // Removing before posting keeps at most one pending detection when taps
                        // arrive quickly.
                        FooApp.mainHandler.removeCallbacks(ocrRunnable);
                        FooApp.mainHandler.post(ocrRunnable);
                    } else {
                        processSelection();
                    }
                }
            }
            // Always consumes the event so the camera widget's own handling does not compete with
            // selection.
            return true;
        }
    };

    /**
     * Inflates the camera layout and wires every button, the help panel animations and the OCR
     * client; the touch listener and size listener refer to views looked up further down, which is
     * fine because they run only after this method returns.
     */
    private void initView() {
        if (viewsInited)
            return;

        viewsInited = true;
        rootView = (FrameLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_camera, null);
        cameraWidget = rootView.findViewById(R.id.foo_camera_widget);
        cameraWidget.init();

        cameraWidget.setOnTouchListener(touchListener);
        // Keeps previewImage and drawObjectView the same size as the camera view so that the
        // frozen frame, the selection overlay and the touch coordinates share one coordinate
        // space.
        cameraWidget.setCameraViewSizeChangedListener(new LocationListener2() {
            @Override
            public void onLocationChanged(int viewW, int viewH) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewImage.getLayoutParams();
                lp.width = viewW;
                lp.height = viewH;
                rootView.updateViewLayout(previewImage, lp);

                lp = (FrameLayout.LayoutParams) drawObjectView.getLayoutParams();
                lp.width = viewW;
                lp.height = viewH;
                rootView.updateViewLayout(drawObjectView, lp);
            }
        });

        screenshotButton = rootView.findViewById(R.id.foo_camera_screenshot);
        screenshotButton.setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.foo_screenshot));
        screenshotButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.foo_screenshot));
        // Sends the whole frozen frame instead of a crop; ocrRunnable also uses this click as its
        // fallback when no text box is found or OpenCV is not ready.
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AndroidUtils.setVisibilitySafe(helpView, View.INVISIBLE);
                    AndroidUtils.setVisibilitySafe(helpButton, View.VISIBLE);
                    // Clears any text rectangles drawn by detection before the whole frame is
                    // sent.
                    drawObjectView.setTxtRects(null);
                    showPreview();
                    final Bitmap bitmap = currentBitmap;
                    final List items = new ArrayList<>();
                    ImageCandidate imageCandidate = new ImageCandidate(bitmap, null);
                    items.add(imageCandidate);
                    // The completion runnable closes the plugin through exitListener, and the
                    // dismiss listener only hides the preview so the camera view shows again.
                    FooApp.WebWidgetHelper.runAsync(items, new Runnable() {
                        @Override
                        public void run() {
                            FooApp.workHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (exitListener != null)
                                        exitListener.onExit();
                                }
                            });
                        }
                    }, new DismissListener2() {
                        @Override
                        public void onDismiss() {
                            FooApp.workHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidUtils.setVisibilitySafe(previewImage, View.GONE);
                                }
                            });
                        }
                    }, false);
                } catch (Exception e) {
                }
            }
        });

        drawObjectView = rootView.findViewById(R.id.foo_camera_draw_obj_view);
        previewImage = rootView.findViewById(R.id.foo_camera_capture_img);
        backButton = rootView.findViewById(R.id.foo_camera_back);
        backButton.setBgByTheme(true, Integer.MIN_VALUE);
        backButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.foo_back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.setVisibilitySafe(helpView, View.INVISIBLE);
                AndroidUtils.setVisibilitySafe(helpButton, View.VISIBLE);
                if (exitListener != null)
                    exitListener.onExit();
            }
        });
        flashButton = rootView.findViewById(R.id.foo_camera_flash);
        flashButton.setBgByTheme(true, Integer.MIN_VALUE);
        flashButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.screenshot_light));
        flashButton.setOnClickListener(new FlashToggleListener(this));

        helpView = rootView.findViewById(R.id.foo_camera_help_view);
        // An empty click listener makes the help panel consume clicks so they do not reach the
        // camera view underneath.
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        helpButton = rootView.findViewById(R.id.foo_camera_help);
        helpButton.setBgByTheme(true, Integer.MIN_VALUE);
        helpButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_help));
        helpButton.setFilterColor(Color.WHITE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is made visible before measuring so getLocationOnScreen and its size
                // are current for the animation.
                helpView.setVisibility(View.VISIBLE);


                int[] butLoc = new int[2];
                helpButton.getLocationOnScreen(butLoc);
                int[] winLoc = new int[2];
                helpView.getLocationOnScreen(winLoc);
                AnimationSet animationSet = new AnimationSet(true);
                // Starts the panel centred on the help button and slides it back to its own
                // position; the offset is the button centre minus the panel centre, both in screen
                // coordinates.
                Animation anim2 = new TranslateAnimation(butLoc[0] + helpButton.getWidth() / 2 - helpView.getWidth() / 2 - winLoc[0], 0,
                        butLoc[1] + helpButton.getHeight() / 2 - helpView.getHeight() / 2 - winLoc[1], 0);
                // Starts the panel scaled to fit the button; for a 48x48 button and a 480x320
                // panel the scale is min(0.1, 0.15) = 0.1, growing to 1.0 over 250 ms.
                float scale = Math.min((float) helpButton.getWidth() / helpView.getWidth(), (float) helpButton.getHeight() / helpView.getHeight());
                Animation anim1 = new ScaleAnimation(scale, 1.0f, scale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animationSet.setDuration(250);
                animationSet.addAnimation(anim1);
                animationSet.addAnimation(anim2);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The button is hidden only when the animation starts, so it looks as if
                        // the button itself expands into the panel.
                        helpButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        helpView.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                helpView.startAnimation(animationSet);
            }
        });


        helpCloseButton = rootView.findViewById(R.id.foo_camera_help_view_close);
        helpCloseButton.setColorFilter(Color.WHITE);
        // Closing runs the opening animation in reverse, shrinking the panel onto the button, and
        // only at the end hides the panel and shows the button again.
        helpCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int[] butLoc = new int[2];
                helpButton.getLocationOnScreen(butLoc);
                int[] winLoc = new int[2];
                helpView.getLocationOnScreen(winLoc);
                AnimationSet animationSet = new AnimationSet(true);
                Animation anim1 = new TranslateAnimation(0, butLoc[0] + helpButton.getWidth() / 2 - helpView.getWidth() / 2 - winLoc[0],
                        0, butLoc[1] + helpButton.getHeight() / 2 - helpView.getHeight() / 2 - winLoc[1]);
                float scale = Math.min((float) helpButton.getWidth() / helpView.getWidth(), (float) helpButton.getHeight() / helpView.getHeight());
                Animation anim2 = new ScaleAnimation(1.0f, scale, 1.0f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animationSet.setDuration(250);
                animationSet.addAnimation(anim2);
                animationSet.addAnimation(anim1);

                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        helpButton.setVisibility(View.VISIBLE);
                        helpView.clearAnimation();
                        helpView.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                helpView.startAnimation(animationSet);
            }
        });
        // OCR results arrive through this listener; every branch posts sendPendingRunnable only
        // while a crop is pending, so results after a dismiss are dropped.
        try {
            ocrHelper = new OcrClient();
            ocrHelper.setListener(new OcrClient.OcrResultListener() {
                @Override
                public void onResult(String text) {
                    if (pendingItem != null) {
                        // The recognised text becomes a sticky entry that sendPendingRunnable
                        // sends together with the crop.
                        pendingText = new CandidateData(text);
                        pendingText.sticky = true;
                        FooApp.workHandler.post(sendPendingRunnable);
                    }
                }

                @Override
                public void onEmpty() {
                    if (pendingItem != null) {
                        FooApp.workHandler.post(sendPendingRunnable);
                    }
                }

                @Override
                public void onError() {
                    if (pendingItem != null) {
                        FooApp.workHandler.post(sendPendingRunnable);
                    }
                }
            });
        } catch (Exception e) {
        }
        focusButton = rootView.findViewById(R.id.foo_camera_focus);
        focusButton.setBgByTheme(true, Integer.MIN_VALUE);
        focusButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.screenshot_focus));
        // Locks focus on the camera and plays the overlay circle animation as feedback.
        focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View view) {
                        cameraWidget.triggerFocusLock();
                        drawObjectView.startCircleAnimation(null);
                    }
        });

        rotationButton = rootView.findViewById(R.id.foo_camera_rotation);
        rotationButton.setBgByTheme(true, Integer.MIN_VALUE);
        rotationButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.screenshot_rotation));
        // Flips the stored camera_orientation between 1 and 2 and applies it as the widget theme;
        // any stored value other than 1 becomes 1, so 2 turns to 1 and 1 turns to 2.
        rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AppSettings2 appSettings2 = AppSettings2.getInstance();
                    int curOrientation = appSettings2.getIntPref("camera_orientation", 1);
                    int newOrientation = 1 == curOrientation ? 2 : 1;
                    FooApp.WebWidgetHelper.setTheme(newOrientation);
                    AppSettings2.getInstance().setIntPref("camera_orientation", newOrientation);

                } catch (Exception e) {
                }
            }
        });

        // consume clicks on the empty area of the root view
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }


    /**
     * Posts showPreview to the work handler so it runs outside the caller's current call.
     */
    private void showPreviewLater() {
        FooApp.workHandler.post(showPreviewRunnable);
    }

    /**
     * Freezes the current camera frame into previewImage and currentBitmap; returning while the
     * preview is already visible keeps the frame that a selection in progress was drawn on.
     */
    private void showPreview() {
        if (previewImage.getVisibility() == View.VISIBLE) {
            return;
        }

        Bitmap bitmap = null;
        // The previewImage lock is the one held by ocrRunnable and detectImageRunnable while
        // copying pixels, so currentBitmap is not swapped under them.
        synchronized (previewImage) {
            currentBitmap = cameraWidget.getCurrentBmp();
            bitmap = currentBitmap;
        }
        // When the camera has no frame currentBitmap becomes null and the preview stays hidden,
        // which makes processSelection and the detection runnables bail out.
        if (bitmap != null) {
            previewImage.setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(currentBitmap);
        }

    }

    private void hidePreviewLater() {

        FooApp.workHandler.post(hidePreviewRunnable);
    }

    /**
     * Crops the frozen frame to selectRect, offers the crop to the web widget and, when the crop
     * is large enough, starts OCR and puts a disabled loading entry at the front until the result
     * arrives.
     */
    private void processSelection() {
        // Selections no larger than the touch slop in either direction are treated as nothing
        // selected, and the preview is hidden.
        if (currentBitmap == null || selectRect.width() <= ViewDimens.getTouchSlop() || selectRect.height() <= ViewDimens.getTouchSlop()) {
            FooApp.workHandler.post(hidePreviewRunnable);
            return;
        }

        // Pads the selection by 5 px on each side, clamped to the bitmap, so text touching the
        // edge is kept; for example (3, 10, 100, 60) in a 640x480 frame becomes (0, 5, 105, 65), a
        // 105x60 crop.
        selectRect.left -= 5;
        if (selectRect.left < 0)
            selectRect.left = 0;

        selectRect.top -= 5;
        if (selectRect.top < 0)
            selectRect.top = 0;

        selectRect.right += 5;
        if (selectRect.right > currentBitmap.getWidth())
            selectRect.right = currentBitmap.getWidth();

        selectRect.bottom += 5;
        if (selectRect.bottom > currentBitmap.getHeight())
            selectRect.bottom = currentBitmap.getHeight();

        final Bitmap bitmap = Bitmap.createBitmap(currentBitmap, selectRect.left,
                selectRect.top, selectRect.width(), selectRect.height());
        final List items = new ArrayList<>();
        try {
            ImageCandidate imageCandidate = new ImageCandidate(bitmap, null);
            items.add(imageCandidate);
            // Recognition is only started for crops the OCR client accepts as large enough;
            // otherwise only the image is sent.
            if (ocrHelper.isBitmapLargeEnough(bitmap) && ocrHelper.recognize(bitmap)) {
                CandidateData pendingTextItem = new CandidateData(FooApp.context.getString(StringIds.loading));
                pendingTextItem.sticky = true;
                pendingTextItem.enabled = false;
                // The placeholder goes first so the text entry leads the list; sendPendingRunnable
                // later replaces it with the real result.
                items.add(0, pendingTextItem);
                pendingItem = imageCandidate;
                if (pendingItem.bounds == null)
                    pendingItem.bounds = new Rect();
                // Bounds are stored in screen coordinates by adding the overlay's screen position
                // to the view-local selection.
                drawObjectView.getLocationOnScreen(screenLocation);
                pendingItem.bounds.set(selectRect);
                pendingItem.bounds.offset(screenLocation[0], screenLocation[1]);
            }
        } catch (Exception e) {
        }


        // The list is empty only if creating the ImageCandidate threw.
        if (items.size() > 0) {
            FooApp.WebWidgetHelper.runAsync(items, new Runnable() {
                @Override
                public void run() {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.logError("EEE","exitListener called");
                            if (exitListener != null)
                                exitListener.onExit();
                        }
                    });
                }
            }, new DismissListener2() {
                // Dismissal cancels any running recognition and clears the pending pair, so a late
                // OCR callback finds pendingItem null and sends nothing.
                @Override
                public void onDismiss() {
                    FooApp.workHandler.post(hidePreviewRunnable);
                    try {
                        ocrHelper.cancelRecognition();
                    } catch (Exception e) {
                    }
                    pendingItem = null;
                    pendingText = null;
                }
            }, true);

        }
    }

    /**
     * Delivers the pending crop and, if present, its recognised text to setFavorites, then clears
     * both so each crop is sent at most once.
     */
    private Runnable sendPendingRunnable = new Runnable() {
        @Override
        public void run() {
            List items = new ArrayList<>();
            if (pendingItem != null) {
                items.add(pendingItem);
            }
            if (pendingText != null) {
                items.add(pendingText);
            }
            FooApp.WebWidgetHelper.setFavorites(items);
            pendingItem = null;
            pendingText = null;
        }
    };

    /**
     * The item is built once and cached statically; the label is reread from resources on every
     * call so it follows the context's current language.
     */
    public static PluginItem getPluginInfo(Context context) {
        if (cachedInfo == null) {
            cachedInfo = new PluginItem();
            cachedInfo.id = "camera";
            cachedInfo.hidden = true;
            cachedInfo.pinnedOnTop = false;
            cachedInfo.iconRes = R.drawable.foo_icon;
            cachedInfo.enabled = false;
            cachedInfo.toggleState.enabled = false;
        }

        cachedInfo.label = context.getString(StringIds.camera);
        return cachedInfo;
    }

    ExitListener exitListener = null;

    /**
     * Closes the camera, then calls exitListener after 200 ms; it always returns true.
     */
    @Override
    public boolean isViewerActive() {
        cameraWidget.closeCamera();
        FooApp.workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitListener != null)
                    exitListener.onExit();
            }
        }, 200);
        return true;
    }

    @Override
    public void onPause() {
        // Teardown is posted to the main handler; failures are ignored so a partly released camera
        // does not break pausing.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraWidget.closeCamera();
                    // Restores the adjust-size state that openWithArgs turned off, but only when
                    // its icon is visible.
                    if (FooApp.WebWidgetHelper.isAdjustSizeIconVisible()) {
                        FooApp.WebWidgetHelper.resetAdjustSize();
                        FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(true);
                    }
                    FooApp.WebWidgetHelper.onDestroy();
                    ScreenUtils.releaseWakeLock();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback receives a Boolean success flag and an error string; a failure other than
        // the camera already being open shows the error and hides the flash button, and a success
        // shows the flash button only if the camera reports a flash.
        cameraWidget.openCamera(new DataCallback() {
            @Override
            public void onData(Object output, Object error) {
                if (!(Boolean) output) {
                    String errorStr = (String) error;
                    if (!"already in open".equals(errorStr)) {
                        ToastUtils.show((String) error, Toast.LENGTH_LONG);
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AndroidUtils.setVisibilitySafe(flashButton, View.INVISIBLE);
                            }
                        });
                    }
                }

                if ((Boolean) output) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.setVisibilitySafe(flashButton, cameraWidget.isFlashAvailable() ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
                }
            }
        });

        // Reapplies the stored orientation (default 1) and holds a wake lock while the camera is
        // shown; onPause and onDestroy release it.
        int orientation = AppSettings2.getInstance().getIntPref("camera_orientation", 1);
        FooApp.WebWidgetHelper.setTheme(orientation);
        ScreenUtils.acquireWakeLock();
    }

    @Override
    public void applyArgs(TypedMap data) {
        LogUtil.logError("EEE", "Camera onShown");
        super.applyArgs(data);
        // Same camera opening and flash handling as onResume, run when the plugin is shown with
        // arguments.
        cameraWidget.openCamera(new DataCallback() {
            @Override
            public void onData(Object output, Object error) {
                if (!(Boolean) output) {
                    String errorStr = (String) error;
                    if (!"already in open".equals(errorStr)) {
                        ToastUtils.show((String) error, Toast.LENGTH_LONG);
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AndroidUtils.setVisibilitySafe(flashButton, View.INVISIBLE);
                            }
                        });
                    }
                }

                if ((Boolean) output) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.setVisibilitySafe(flashButton, cameraWidget.isFlashAvailable() ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
                }
            }
        });
        int orientation = AppSettings2.getInstance().getIntPref("camera_orientation", 1);
        FooApp.WebWidgetHelper.setTheme(orientation);
        ScreenUtils.acquireWakeLock();
    }

    /**
     * Releases everything synchronously: camera, adjust-size state, widget, wake lock and the OCR
     * client, before the base class teardown.
     */
    @Override
    public void onDestroy() {
        LogUtil.logError("EEE", "Camera onStop");
        cameraWidget.closeCamera();
        if (FooApp.WebWidgetHelper.isAdjustSizeIconVisible()) {
            FooApp.WebWidgetHelper.resetAdjustSize();
            FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(true);
        }
        FooApp.WebWidgetHelper.onDestroy();
        ScreenUtils.releaseWakeLock();
        try {
            ocrHelper.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        // Refreezes a frame after a restart so the preview is not left empty.
        showPreviewLater();
    }

    @Override
    public void setExitListener(ExitListener listener) {
        this.exitListener = listener;
    }

    /**
     * Builds the views on first use, turns off adjust-size mode while the camera is open and
     * starts with the live view rather than a frozen frame; it always returns 0.
     */
    @Override
    public int openWithArgs(TypedMap data) {
        initView();
        if (FooApp.WebWidgetHelper.isAdjustSizeEnabled()) {
            FooApp.WebWidgetHelper.setAdjustSizeEnabled(false);
            FooApp.WebWidgetHelper.setAdjustSizeIconVisibility(false);
        }
        AndroidUtils.setVisibilitySafe(previewImage, View.GONE);
        return 0;
    }

    /**
     * Takes a rectangle chosen elsewhere and runs it through processSelection as if the user had
     * dragged it.
     */
    @Override
    public void onInsetsChanged(Rect rect) {
        // the rect comes in screen coordinates; convert it to view coordinates
        drawObjectView.getLocationOnScreen(screenLocation);
        // selectRect now refers to the caller's Rect object, so both the offset below and the
        // padding in processSelection change that object.
        selectRect = rect;
        rect.offset(0 - screenLocation[0], 0 - screenLocation[1]);
        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                processSelection();
            }
        });
    }

    /**
     * Finds the text box under the tap point with OpenCV and passes it to processSelection; when
     * OpenCV is missing or finds nothing it falls back to sending the whole frame through the
     * screenshot button.
     */
    Runnable ocrRunnable = new Runnable() {
        @Override
        public void run() {
            selectRect.setEmpty();
            if (currentBitmap == null) {
                FooApp.workHandler.post(hidePreviewRunnable);
                return;
            }
            int cvVersion = OpenCV.currentVersion();
            // Versions below 3 are unusable for detection; if the library cannot be downloaded
            // there is no path forward and the preview is just hidden.
            if (cvVersion < 3 && !OpenCV.canDownload()) {
                FooApp.workHandler.post(hidePreviewRunnable);
                return;
            }
            if (cvVersion == 0) {
                FooApp.workHandler.post(hidePreviewRunnable);
                // With no library at all it starts loading, passing this runnable, and hides the
                // preview for now.
                OpenCV.loadLibrary(true, false, this, null);
                return;
            } else if (cvVersion < 3) {
                // OpenCV.downloading is shared across instances and keeps a second tap from
                // starting a second download; it is reset only when the download reports failure.
                if (!OpenCV.downloading) {
                    OpenCV.downloading = true;
                    PluginLibManager.downloadLib("imgLib", true, true, new DataCallback() {
                        @Override
                        public void onData(Object output, Object error) {
                            if (!(Boolean) output) {
                                OpenCV.downloading = false;
                            }
                        }
                    }, null);
                }
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        screenshotButton.callOnClick();
                    }
                });
                return;
            }
            int width;
            int height;

            synchronized (previewImage) {
                if (currentBitmap == null) {
                    FooApp.workHandler.post(hidePreviewRunnable);
                    return;
                }
                // The buffer holds 4 bytes per pixel and is reallocated only when too small; a
                // 640x480 frame needs 1,228,800 bytes. mark() right after allocation records
                // position 0.
                if (pixelBuffer == null || pixelBuffer.capacity() < currentBitmap.getWidth() * currentBitmap.getHeight() * 4) {
                    pixelBuffer = ByteBuffer.allocateDirect(currentBitmap.getWidth() * currentBitmap.getHeight() * 4);
                    ((Buffer) pixelBuffer).mark();
                }
                ((Buffer) pixelBuffer).reset();

                // reset() above returns the position to that mark before each copy; without it the
                // position left by the previous copy would leave too little room.
                currentBitmap.copyPixelsToBuffer(pixelBuffer);
                width = currentBitmap.getWidth();
                height = currentBitmap.getHeight();
            }

            // First pass: boxes from the first detection mode, filtered by minTextSize, searched
            // for one containing the tap point.
            List<Rect> rects = AndroidUtils.buildRects(OpenCV.textDetect(pixelBuffer, width, height, firstDetectMode), minTextSize);
            // This local shadows the field, which is why the field is assigned through
            // CameraPlugin.this below.
            Rect selectRect = AndroidUtils.findRectAt(rects, touchX, touchY, true);

            if (selectRect != null) {
                CameraPlugin.this.selectRect = selectRect;
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processSelection();
                    }
                });
                return;
            }

            // Second pass with the other detection mode, tried only when the first found no box at
            // the tap point.
            rects = AndroidUtils.buildRects(OpenCV.textDetect(pixelBuffer, width, height, secondDetectMode), minTextSize);
            selectRect = AndroidUtils.findRectAt(rects, touchX, touchY, false);
            if (selectRect != null) {
                CameraPlugin.this.selectRect = selectRect;
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processSelection();
                    }
                });
                return;
            }
            // No box matched in either pass, so the whole frame is sent instead.
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    screenshotButton.callOnClick();
                }
            });
        }
    };

    /**
     * Stores the callback and schedules one detection run; removing first keeps repeated calls
     * from queueing several runs.
     */
    @Override
    public void setDataCallback(DataCallback callback) {
        LogUtil.logError("EEE", "fvcamera detectImageObj");
        detectCallback = callback;
        FooApp.mainHandler.removeCallbacks(detectImageRunnable);
        FooApp.mainHandler.post(detectImageRunnable);
    }

    /**
     * Reused between detection runs so a full-frame buffer is not allocated for each tap.
     */
    ByteBuffer pixelBuffer = null;
    DataCallback detectCallback = null;
    int[] screenLocation = new int[2];
    /**
     * Detects all text boxes in the frozen frame and reports them to detectCallback as the second
     * argument in screen coordinates; every failure or missing OpenCV reports (null, null).
     */
    Runnable detectImageRunnable = new Runnable() {
        @Override
        public void run() {
            selectRect.setEmpty();
            if (currentBitmap == null) {
                detectCallback.onData(null, null);
                return;
            }
            int cvVersion = OpenCV.currentVersion();
            if (cvVersion < 3 && !OpenCV.canDownload()) {
                detectCallback.onData(null, null);
                return;
            }
            // While OpenCV is below version 3 a download is started at most once and the caller
            // gets no rectangles for now.
            if (cvVersion < 3) {
                if (!OpenCV.downloading) {
                    OpenCV.downloading = true;
                    PluginLibManager.downloadLib("imgLib", true, true, new DataCallback() {
                        @Override
                        public void onData(Object output, Object error) {
                            if (!(Boolean) output) {
                                OpenCV.downloading = false;
                            }
                        }
                    }, null);
                }
                detectCallback.onData(null, null);
                return;
            }
            int width;
            int height;

            synchronized (previewImage) {
                if (currentBitmap == null) {
                    detectCallback.onData(null, null);
                    return;
                }
                if (pixelBuffer == null || pixelBuffer.capacity() < currentBitmap.getWidth() * currentBitmap.getHeight() * 4) {
                    pixelBuffer = ByteBuffer.allocateDirect(currentBitmap.getWidth() * currentBitmap.getHeight() * 4);
                    ((Buffer) pixelBuffer).mark();
                }
                width = currentBitmap.getWidth();
                height = currentBitmap.getHeight();
                ((Buffer) pixelBuffer).reset();
                currentBitmap.copyPixelsToBuffer(pixelBuffer);
            }

            // Only the first pass's boxes are merged; the second pass's boxes are appended as they
            // are, so the result can contain overlapping rectangles.
            List<Rect> rects1 = AndroidUtils.mergeRects(AndroidUtils.buildRects(OpenCV.textDetect(pixelBuffer, width, height, firstDetectMode), minTextSize));
            List<Rect> rects2 = AndroidUtils.buildRects(OpenCV.textDetect(pixelBuffer, width, height, secondDetectMode), minTextSize);

            if (rects2 != null && rects2.size() > 0) {
                if (rects1 == null) {
                    rects1 = new ArrayList<>();
                }
                rects1.addAll(rects2);
            }
            // Boxes are shifted from overlay coordinates to screen coordinates; if both passes
            // found nothing rects1 may still be null and is passed on as such.
            if (rects1 != null && rects1.size() > 0) {
                drawObjectView.getLocationOnScreen(screenLocation);
                for (Rect rect : rects1) {
                    rect.offset(screenLocation[0], screenLocation[1]);
                }
            }
            detectCallback.onData(null, rects1);
        }
    };

    @Override
    public void onInit() {
        hidePreviewLater();
    }

    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        HomeViewPlugin v = new HomeViewPlugin();
        v.setParentView(parent);
        return v;
    }

    @Override
    public ExitListener getExitListener() {
        return this.exitListener;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }

    /**
     * View types 1 and 2 get no view; any other type gets the camera root view, building it on
     * first request.
     */
    @Override
    public ViewInfo getViewInfo(int viewType) {
        if (
                viewType == 2 ||
                        viewType == 1) {
            return null;
        }

        initView();
        viewInfo.viewType = viewType;
        viewInfo.view = rootView;
        viewInfo.layoutParams = null;

        return viewInfo;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    /**
     * Converts the end point to overlay coordinates and accepts the gesture only when it ends
     * strictly inside the overlay and starts right of and below its top-left corner; with the
     * overlay at screen (0, 100) and 1080x1500, start (50, 150) and end (500, 900) give true,
     * while a start at y 90 gives false.
     */
    @Override
    public boolean dispatchGesture(int startX1, int startY1, int x2, int y2) {
        drawObjectView.getLocationOnScreen(screenLocation);
        x2 = x2 - screenLocation[0];
        y2 = y2 - screenLocation[1];
        if (startX1 - screenLocation[0] > 0 && x2 > 0 &&
                x2 < drawObjectView.getWidth() &&
                startY1 - screenLocation[1] > 0 && y2 > 0 &&
                y2 < drawObjectView.getHeight()) {
            return true;
        }
        return false;
    }
}
