/*
 * Shows a full-screen overlay where the user picks a screen region, optionally as a shape or at a
 * fixed aspect ratio, and then starts a region recording through the supplied Recorder. initialize
 * builds the overlay windows and wires every control, and showPanel attaches them. The corner,
 * edge, drag-handle and move-button touch handlers change the shared selectionRect in place and
 * then call layoutSelectionViews to reposition views and redraw. In shape mode, clipLayout's path
 * is scaled and moved in step with each selection change. The start button hides the controls and
 * hands the region and optional path to startCapture.
 */
package com.galnono.android.galnono.screencapture;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.WindowCutout;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.gesture.FVLinearLayoutManager;
import com.galnono.android.regionclip.ClipShapeAdapter;
import com.galnono.android.regionclip.FreeRegionClipLayout;
import com.galnono.android.regionclip.RecordRatioAdapter;

import app.capture.MediaProjectManager;
import app.capture.RecordCallback;
import app.clip.PathShape;
import app.clip.ShapePaths;
import app.monitor.ActionHandler;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.media2.AudioRecorder;
import app.media2.LegacyRecorder;
import app.media2.MediaProjectionRecorder;
import app.media2.Recorder;
import app.media2.RecorderBase;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.HashMap;

public class RegionRecorderPanel extends FrameLayout{
   /**
    * Value of shapeMode meaning a free aspect; fitRectToRatio and constrainToRatio treat 0 as
    * square, 1 as 4:3 and 2 as 16:9, and treat any value they don't handle like this one.
    */
   private static final int MODE_RECT = 3;
   private FrameLayout.LayoutParams bottomLineParams;
   protected ImageView topDragHandle;
   protected ImageView bottomDragHandle;
   protected ImageView leftDragHandle;
   protected ImageView rightDragHandle;
   private WindowManager windowManager;
   private ClipShapeAdapter shapeAdapter;
   private WindowManager.LayoutParams panelParams;
   /**
    * Copy of the full-screen selection made by initSelectionRect; layoutSelectionViews compares
    * the selection's right and bottom edges against it to decide whether the right and bottom drag
    * handles show.
    */
   protected Rect fullRect;
   protected int screenWidth;
   protected int screenHeight;
   private WindowManager.LayoutParams moveButtonParams;
   private WindowManager.LayoutParams closeButtonParams;
   private WindowManager.LayoutParams helpButtonParams;
   private FrameLayout.LayoutParams leftLineParams;
   private FrameLayout.LayoutParams topLineParams;
   private FrameLayout.LayoutParams rightLineParams;
   private int iconSize;
   /**
    * Smallest width or height, in pixels, that the corner and edge drags let the selection shrink
    * to.
    */
   private int minSize;
   /**
    * Gap kept between the ends of each edge line and the selection corners, and also the tolerance
    * within which a selection side counts as touching a screen edge for drag handle visibility.
    */
   private int edgeOffset;
   private Context context;
   private Paint borderPaint;
   private Paint maskPaint;
   protected ImageView topLeftCorner;
   protected ImageView bottomRightCorner;
   protected ImageView moveButton;
   protected ImageView closeButton;
   protected View topLine;
   protected View leftLine;
   protected View bottomLine;
   protected View rightLine;
   /**
    * Current selection in screen pixels; every drag handler mutates this object in place and then
    * calls layoutSelectionViews, so views placed from it are stale until that call runs.
    */
   protected Rect selectionRect;
   /**
    * Cleared by hidePanel for the recording state; the corner, edge-line and drag-handle touch
    * handlers then return early, consuming events without changing the selection. The move button
    * does not check it.
    */
   private boolean interactive;
   /**
    * True between showPanel and dismiss; isShown returns this instead of the View visibility, and
    * showPanel, dismiss and refreshWindows test it.
    */
   private boolean shown;
   /**
    * Set by layoutSelectionViews and cleared by showPanel, so the first onDraw after a show lays
    * the views out once.
    */
   private boolean laidOut;
   /**
    * Set when showPanel receives a rectangle, so the layout change listener keeps that rectangle
    * instead of resetting to full screen.
    */
   private boolean rectPreset;
   /**
    * Tracks whether the four overlay windows are added, so attachViews and detachViews never add
    * or remove them twice.
    */
   private boolean windowsAttached;
   private boolean reserved;
   private Handler handler;
   protected Recorder recorder;
   private DismissListener2 dismissListener;
   /**
    * Pixels trimmed from each side of the selection before capture; it comes from the same
    * dpToPx(3) as the border stroke width set in initialize.
    */
   private int clipInset;
   protected MenuImageView startButton;
   private View startLayout;
   private RecyclerView shapeList;
   private RecyclerView ratioList;
   protected MenuImageView shapeModeButton;
   protected MenuImageView settingButton;
   protected MenuImageView gifButton;
   protected MenuImageView regionChangeButton;
   protected MenuImageView ratioButton;
   protected MenuImageView micButton;
   private FreeRegionClipLayout clipLayout;
   private View rectClipRegion;
   private View howToStopView;
   private View prevContentButton;
   private View nextContentButton;
   private ViewPager contentPager;
   private ScreenRecorderHowToAdapter contentAdapter;
   private ImageView helpButton;
   private ImageView imageCloseButton;
   private boolean howToStopShown;
   private OnClickListener startClickListener;
   /**
    * Aspect mode, see MODE_RECT; passed to the media projection recorder at capture time.
    */
   private int shapeMode;
   /**
    * Chosen clip shape id; 0 is the plain rectangle, and any other value shows clipLayout with
    * that shape's path.
    */
   private int clipShape;
   /**
    * Guards the layout change listener so its reset runs once after initialize or a rotation;
    * resetForRotation clears it again.
    */
   private boolean layoutDone;
   private ScreenCaptureHooks audioPermission;
   private boolean micState;
   private Runnable showHandlesTask;
   /**
    * When false, onDraw skips the border and mask and layoutSelectionViews leaves drag handle
    * visibility as it is; hidePanel clears it only while clipLayout is visible.
    */
   protected boolean handlesVisible;

   /**
    * Only stores defaults and the context; the panel can't be shown until initialize has run,
    * since the views, window params, handler and recorder are created there.
    */
   public RegionRecorderPanel(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      this.iconSize = ViewDimens.dpToPx(40);
      this.minSize = ViewDimens.dpToPx(60);
      this.edgeOffset = ViewDimens.dpToPx(20);
      this.context = null;
      this.borderPaint = new Paint();
      this.maskPaint = new Paint();
      this.topLeftCorner = null;
      this.bottomRightCorner = null;
      this.moveButton = null;
      this.closeButton = null;
      this.topLine = null;
      this.leftLine = null;
      this.bottomLine = null;
      this.rightLine = null;
      this.selectionRect = null;
      this.interactive = true;
      this.shown = false;
      this.laidOut = false;
      this.rectPreset = false;
      this.windowsAttached = false;
      this.reserved = false;
      this.handler = null;
      this.recorder = null;
      this.dismissListener = null;
      this.clipInset = ViewDimens.dpToPx(3);
      this.startButton = null;
      this.startLayout = null;
      this.shapeList = null;
      this.ratioList = null;
      this.shapeModeButton = null;
      this.settingButton = null;
      this.gifButton = null;
      this.regionChangeButton = null;
      this.ratioButton = null;
      this.micButton = null;
      this.clipLayout = null;
      this.rectClipRegion = null;
      this.howToStopView = null;
      this.prevContentButton = null;
      this.nextContentButton = null;
      this.contentPager = null;
      this.contentAdapter = null;
      this.helpButton = null;
      this.imageCloseButton = null;
      this.howToStopShown = false;
      this.startClickListener = null;
      this.shapeMode = MODE_RECT;
      this.clipShape = 0;
      this.layoutDone = false;
      this.audioPermission = new ScreenCaptureHooks();
      this.micState = true;
      this.showHandlesTask = new Runnable() {
         @Override
         public void run() {
            RegionRecorderPanel.this.handlesVisible = true;
            RegionRecorderPanel.this.layoutSelectionViews();
         }
      };
      this.handlesVisible = true;
      this.context = context;
   }

   /**
    * Applies an aspect mode to the current shape. For the rectangle, the selection resets to full
    * screen and is reshaped around its center. For other shapes, the shape path is rebuilt for the
    * display and its bounds become the selection. If the ratio then changes that rect, the path is
    * scaled and moved to match.
    */
   private void applyRatioMode(int mode) {
      this.shapeMode = mode;
      if(this.clipShape == 0) {
         this.clipLayout.setVisibility(View.GONE);
         this.setHandlesVisibility(VISIBLE);
         this.rectClipRegion.setVisibility(VISIBLE);
         this.initSelectionRect();
         this.selectionRect = this.fitRectToRatio(this.selectionRect);
         this.layoutSelectionViews();
      } else {
         this.clipLayout.setVisibility(VISIBLE);
         this.clipLayout.setShowOutline(true);
         // Posted to the main handler's queue, so it runs only after this method and its
         // visibility changes have returned.
         FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
               DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(FooApp.context);
               Path shapePath = ShapePaths.getInstance().getShapePath(clipShape, new Rect(0, 0, info.width, info.height));
               RegionRecorderPanel.this.clipLayout.setPaths(shapePath, shapePath);
               RegionRecorderPanel.this.clipLayout.getDrawPathRect();
               // Writes the shape's bounds into selectionRect in place, so that the path and the
               // selection agree before the ratio is applied.
               RegionRecorderPanel.this.clipLayout.getDrawPathRect().round(RegionRecorderPanel.this.selectionRect);
               Rect fitted = RegionRecorderPanel.this.fitRectToRatio(RegionRecorderPanel.this.selectionRect);
               // fitRectToRatio returns the same object only in MODE_RECT, so a different
               // reference means the ratio reshaped the rect and the path has to follow it.
               if(fitted != RegionRecorderPanel.this.selectionRect) {
                  RegionRecorderPanel.this.mapClipToRect(RegionRecorderPanel.this.selectionRect, fitted);
                  RegionRecorderPanel.this.selectionRect = fitted;
               }

               RegionRecorderPanel.this.layoutSelectionViews();
            }
         });
      }

      // The edge lines move one side freely without constrainToRatio, so they are hidden whenever
      // shapeMode is not MODE_RECT; the corner icons, which do apply the ratio, stay visible.
      if(this.shapeMode != MODE_RECT) {
         this.setLinesVisibility(GONE);
      } else {
         this.setLinesVisibility(VISIBLE);
      }

   }

   /**
    * Adds the panel and its three button windows with their current params. Callers that changed
    * params apply them by calling detachViews and then attachViews, as hidePanel, resetForRotation
    * and refreshWindows do.
    */
   private void attachViews() {
      if(!this.windowsAttached) {
         AndroidUtils.addViewToWindow(this.windowManager, this, this.panelParams);
         AndroidUtils.addViewToWindow(this.windowManager, this.moveButton, this.moveButtonParams);
         AndroidUtils.addViewToWindow(this.windowManager, this.closeButton, this.closeButtonParams);
         AndroidUtils.addViewToWindow(this.windowManager, this.helpButton, this.helpButtonParams);
      }

      this.windowsAttached = true;
   }

   /**
    * Decides from the drag direction whether the selection still has room on at least one axis it
    * is heading along. For example, dx -10 and dy 5 with left at 0 still returns true while bottom
    * is above screenHeight; moveSelection then clamps each axis on its own. Zero on both axes
    * returns false.
    */
   private boolean canMove(int dx, int dy) {
      if(dx < 0) {
         if(dy < 0) {
            return this.selectionRect.left > 0 || this.selectionRect.top > 0;
         } else if(dy == 0) {
            return this.selectionRect.left > 0;
         } else {
            return this.selectionRect.left > 0 || this.selectionRect.bottom < this.screenHeight;
         }
      } else if(dx == 0) {
         if(dy < 0) {
            return this.selectionRect.top > 0;
         } else {
            return dy > 0 && this.selectionRect.bottom < this.screenHeight;
         }
      } else if(dy < 0) {
         return this.selectionRect.right < this.screenWidth || this.selectionRect.top > 0;
      } else if(dy == 0) {
         return this.selectionRect.right < this.screenWidth;
      } else {
         return this.selectionRect.right < this.screenWidth || this.selectionRect.bottom < this.screenHeight;
      }
   }

   /**
    * Builds the close button as its own overlay window, placed 16dp right and 32dp down from the
    * top-left corner. Tapping it stops the recorder before dismissing, because dismiss itself
    * leaves the recorder alone.
    */
   private void createCloseButton() {
      this.closeButton = new ImageView(this.context);
      this.closeButton.setImageResource(R.drawable.home_back);
      this.closeButton.setBackgroundResource(R.drawable.oval_bg_40dp);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(this.iconSize, this.iconSize, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), 66312, PixelFormat.TRANSPARENT);
      this.closeButtonParams = params;
      this.closeButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
      int padding = ViewDimens.dpToPx(8);
      this.closeButton.setPadding(padding, padding, padding, padding);
      this.closeButtonParams.x = ViewDimens.dpToPx(16);
      this.closeButtonParams.y = ViewDimens.dpToPx(32);
      this.closeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            RegionRecorderPanel.this.recorder.stop();
            RegionRecorderPanel.this.dismiss();
         }
      });
   }

   /**
    * Builds the help button as a separate window at the top-right; tapping it opens the recorder
    * setting dialog on the UI creator found for the tapped view.
    */
   private void createHelpButton() {
      this.helpButton = new ImageView(this.context);
      this.helpButton.setImageResource(R.drawable.screenrecorder_help);
      this.helpButton.setBackgroundResource(R.drawable.oval_bg_40dp);
      this.helpButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      this.helpButtonParams = new WindowManager.LayoutParams(this.iconSize, this.iconSize, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), 66312, PixelFormat.TRANSPARENT);
      this.helpButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
      int marginX = ViewDimens.dpToPx(28);
      // WindowManager margins are fractions of the screen size, so the pixel margin is divided by
      // the size cached by readScreenSize; 84 px over a 1080 px width gives about 0.078. For this
      // reason initialize calls readScreenSize before createHelpButton.
      this.helpButtonParams.horizontalMargin = (float)marginX / (float)this.screenWidth;
      int marginY = ViewDimens.dpToPx(32);
      this.helpButtonParams.verticalMargin = (float)marginY / (float)this.screenHeight;
      this.showHelpButton();
      this.helpButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            (new ScreenRecorderSettingDialog(RegionRecorderPanel.this.getContext(), FloatWindowManager.getUICreatorOf(view))).show();
         }
      });
   }

   // Reshapes the rect around its center to the current aspect ratio, keeping its width.
   private Rect fitRectToRatio(Rect orig) {
      // The height comes from the width. With center (400, 600) and width 800, mode 1 gives (0,
      // 300, 800, 900), a height of 600, and mode 2 gives a height of 450. MODE_RECT returns orig
      // itself, the ratio modes return a new rect, and an unknown mode returns an unchanged copy.
      Rect result = new Rect(orig);
      int centerX = orig.centerX();
      int centerY = orig.centerY();
      if(this.shapeMode == MODE_RECT) {
         return orig;
      } else if(this.shapeMode == 0) {
         result.left = centerX - orig.width() / 2;
         result.top = centerY - orig.width() / 2;
         result.right = centerX + orig.width() / 2;
         result.bottom = centerY + orig.width() / 2;
         // A square built from the width of a tall rect can exceed the display, so it is scaled
         // back around its center.
         return this.fitRectToScreen(result);
      } else if(this.shapeMode == 1) {
         int width = orig.width();
         int height = orig.width() * 3 / 4;
         result.left = centerX - width / 2;
         result.top = centerY - height / 2;
         result.right = centerX + width / 2;
         result.bottom = centerY + height / 2;
         return this.fitRectToScreen(result);
      } else if(this.shapeMode == 2) {
         int width = orig.width();
         int height = 9 * width / 16;
         result.left = centerX - width / 2;
         result.top = centerY - height / 2;
         result.right = centerX + width / 2;
         result.bottom = centerY + height / 2;
         return this.fitRectToScreen(result);
      } else {
         return result;
      }
   }

   // Scales the rect down in place around its center when it exceeds the display.
   private Rect fitRectToScreen(Rect orig) {
      Rect result = orig;
      DisplayMetrics metrics = new DisplayMetrics();
      this.windowManager.getDefaultDisplay().getMetrics(metrics);
      // The smaller of the two axis ratios is used so that both sides fit. A 1000 by 2400 rect on
      // a 1080 by 2340 display gives 1.08 and 0.975, so it scales by 0.975 to 975 by 2340 around
      // its center. The passed rect is overwritten, and it is also the returned object.
      if(orig.width() > metrics.widthPixels || orig.height() > metrics.heightPixels) {
         float scaleX = (float)metrics.widthPixels / (float)orig.width();
         float scale = (float)metrics.heightPixels / (float)orig.height();
         if(scaleX < scale) {
            scale = scaleX;
         }

         RectF scaled = new RectF(orig);
         Matrix matrix = new Matrix();
         matrix.postScale(scale, scale, (float)orig.centerX(), (float)orig.centerY());
         matrix.mapRect(scaled);
         scaled.round(orig);
      }

      return result;
   }

   /**
    * Switches the panel to the recording state. Extra flags are ORed into panelParams and
    * interactive is cleared, so touch editing stops. The windows are then re-added and every
    * control is hidden. In shape mode the outline is turned off and handlesVisible is cleared, so
    * onDraw stops drawing the border. After the first call, later calls only OR the flags again
    * without re-adding windows.
    */
   public void hidePanel() {
      this.panelParams.flags = this.panelParams.flags | 24;
      if(this.interactive) {
         this.startLayout.setVisibility(INVISIBLE);
         this.helpButton.setVisibility(INVISIBLE);
         this.howToStopView.setVisibility(INVISIBLE);
         this.interactive = false;
         // Removing and re-adding the windows is how the changed flags on panelParams reach the
         // window manager here.
         this.detachViews();
         this.attachViews();
         this.setHandlesVisibility(INVISIBLE);
         this.moveButton.setVisibility(INVISIBLE);
         this.closeButton.setVisibility(INVISIBLE);
         this.topDragHandle.setVisibility(INVISIBLE);
         this.bottomDragHandle.setVisibility(INVISIBLE);
         this.leftDragHandle.setVisibility(INVISIBLE);
         this.rightDragHandle.setVisibility(INVISIBLE);
         if(this.clipLayout.getVisibility() == VISIBLE) {
            this.clipLayout.markDirty();
            this.clipLayout.setShowOutline(false);
            this.handlesVisible = false;
         }

         this.invalidate();
      }
   }

   /**
    * Resets the selection to the whole screen, with the value from
    * LocalSocketService.instance.getTimeout() as its top edge. When the panel is already laid out
    * larger than the display metrics along the long axis, the view size wins: metrics of 1080 by
    * 2160 with a panel height of 2340 give a bottom of 2340. setShapeMode(0) needs the shape list,
    * so setupShapeList must run first.
    */
   private void initSelectionRect() {
      DisplayMetrics metrics = new DisplayMetrics();
      this.windowManager.getDefaultDisplay().getMetrics(metrics);
      int top = LocalSocketService.instance.getTimeout();
      int width = metrics.widthPixels;
      int height = metrics.heightPixels;
      if(width < height && this.getHeight() > height) {
         height = this.getHeight();
      } else if(width > height && this.getWidth() > width) {
         width = this.getWidth();
      }

      this.selectionRect = new Rect(0, top, width, height);
      this.fullRect = new Rect(this.selectionRect);
      this.setShapeMode(0);
   }

   /**
    * Scales the shape path by how much newRect differs from the current selection, measured
    * against src, then moves the path's center onto newRect's center. Callers pass selectionRect
    * as src, so the scale is simply new size over old size: a width kept at 1000 and a height
    * going from 1000 to 750 give scales of 1 and 0.75. Nothing happens while clipLayout is hidden.
    */
   private void mapClipToRect(Rect src, Rect newRect) {
      if(this.clipLayout.getVisibility() == VISIBLE) {
         int widthDiff = newRect.width() - this.selectionRect.width();
         int heightDiff = newRect.height() - this.selectionRect.height();
         float scaleX = (float)(src.width() + widthDiff) / (float)src.width();
         float scaleY = (float)(heightDiff + src.height()) / (float)src.height();
         this.clipLayout.scaleBy(scaleX, scaleY);
         RectF pathRect = this.clipLayout.getDrawPathRect();
         float offsetX = (float)newRect.centerX() - pathRect.centerX();
         float offsetY = (float)newRect.centerY() - pathRect.centerY();
         this.clipLayout.translateBy(offsetX, offsetY);
      }
   }

   /**
    * Moves the selection after clamping each axis so it stays within 0..screenWidth and
    * 0..screenHeight; with left at 30, dx -50 moves it only 30 to the left. The clip path gets the
    * same clamped amounts, so it keeps its place inside the selection.
    */
   private void moveSelection(int deltaX, int deltaY) {
      int dx = deltaX;
      int dy = deltaY;
      int left = this.selectionRect.left;
      int top = this.selectionRect.top;
      int right = this.selectionRect.right;
      int bottom = this.selectionRect.bottom;
      if(left + dx < 0) {
         dx = 0 - left;
      }

      if(right + dx > this.screenWidth) {
         dx = this.screenWidth - right;
      }

      if(top + dy < 0) {
         dy = 0 - top;
      }

      if(bottom + dy > this.screenHeight) {
         dy = this.screenHeight - bottom;
      }

      Rect rect = this.selectionRect;
      rect.left += dx;
      rect.right += dx;
      this.selectionRect.top += dy;
      this.selectionRect.bottom += dy;
      if(this.clipLayout.getVisibility() == VISIBLE) {
         this.clipLayout.translateBy((float)dx, (float)dy);
      }

   }

   /**
    * Caches the display size. The move and drag clamps, the help button margins, startCapture and
    * the clip key points all read these two fields.
    */
   private void readScreenSize() {
      DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(this.getContext());
      this.screenWidth = info.width;
      this.screenHeight = info.height;
   }

   /**
    * Rebuilds the panel state for a new orientation. The size is read again, the selection returns
    * to full screen with clipLayout hidden, and the flags ORed in by hidePanel are cleared (-25 is
    * the bitwise complement of 24). The windows are then re-added. layoutDone is cleared, so the
    * next layout change repeats the reset with the newly measured size.
    */
   public void resetForRotation() {
      this.readScreenSize();
      this.initSelectionRect();
      this.layoutSelectionViews();
      this.rectClipRegion.setVisibility(VISIBLE);
      this.clipLayout.setVisibility(GONE);
      WindowManager.LayoutParams params = this.panelParams;
      params.flags = params.flags & -25;
      this.detachViews();
      this.attachViews();
      this.layoutDone = false;
   }

   /**
    * Reads the saved shake type (default 0), sets the arrows for it and moves the pager to the
    * page the adapter maps it to.
    */
   private void restoreShakeType() {
      int shakeType = AppSettings2.getInstance().getIntPref("screen_record_shake_type", 0);
      this.updateContentArrows(shakeType);
      this.contentPager.setCurrentItem(this.contentAdapter.getPositionForType(shakeType));
   }

   /**
    * Adjusts the shape path for side moves given relative to srcRect. Each nonzero delta scales
    * the path along one axis, then moves it so that path edge lands on srcRect's edge plus the
    * delta. A positive top or left delta shrinks the path, and a positive bottom or right delta
    * grows it. A top delta of 50 on a srcRect 500 high scales by 0.9 and puts the path top at
    * srcRect.top + 50.
    */
   private void scaleClipLayout(Rect srcRect, int left, int top, int right, int bottom) {
      if(this.clipLayout.getVisibility() == VISIBLE) {
         if(top != 0) {
            float scale = (float)(srcRect.height() - top) / (float)srcRect.height();
            this.clipLayout.scaleBy(1.0F, scale);
            RectF pathRect = this.clipLayout.getDrawPathRect();
            this.clipLayout.translateBy(0.0F, (float)top + (float)srcRect.top - pathRect.top);
         }

         if(bottom != 0) {
            float scale = (float)(bottom + srcRect.height()) / (float)srcRect.height();
            this.clipLayout.scaleBy(1.0F, scale);
            RectF pathRect = this.clipLayout.getDrawPathRect();
            this.clipLayout.translateBy(0.0F, (float)bottom + (float)srcRect.bottom - pathRect.bottom);
         }

         if(left != 0) {
            float scale = (float)(srcRect.width() - left) / (float)srcRect.width();
            this.clipLayout.scaleBy(scale, 1.0F);
            RectF pathRect = this.clipLayout.getDrawPathRect();
            this.clipLayout.translateBy((float)left + (float)srcRect.left - pathRect.left, 0.0F);
         }

         if(right != 0) {
            float scale = (float)(right + srcRect.width()) / (float)srcRect.width();
            this.clipLayout.scaleBy(scale, 1.0F);
            RectF pathRect = this.clipLayout.getDrawPathRect();
            this.clipLayout.translateBy((float)right + (float)srcRect.right - pathRect.right, 0.0F);
         }

      }
   }

   /**
    * Covers the two corner icons and the four edge lines; the drag handles get their visibility
    * elsewhere.
    */
   private void setHandlesVisibility(int visibility) {
      this.topLeftCorner.setVisibility(visibility);
      this.bottomRightCorner.setVisibility(visibility);
      this.setLinesVisibility(visibility);
   }

   private void setLinesVisibility(int visibility) {
      this.rightLine.setVisibility(visibility);
      this.leftLine.setVisibility(visibility);
      this.topLine.setVisibility(visibility);
      this.bottomLine.setVisibility(visibility);
   }

   /**
    * Sets up the clip view with an identity mapping, so path coordinates are used directly as
    * screen pixels, and the key points are the cached screen size. It runs before setupShapeList
    * and applyRatioMode use clipLayout.
    */
   protected void setupClipLayout() {
      this.rectClipRegion = this.findViewById(R.id.rect_clip_region);
      this.clipLayout = this.findViewById(R.id.clip_layout);
      this.clipLayout.initialize(new PathShape() {
         @Override
         public float toScreenX(float value) {
            return value;
         }

         @Override
         public float toScreenY(float value) {
            return value;
         }

         @Override
         public void applyToPath(Path path) {
         }

         @Override
         public float toPixelSize(float value) {
            return value;
         }

         @Override
         public int[] getKeyPoints() {
            return new int[]{RegionRecorderPanel.this.screenWidth, RegionRecorderPanel.this.screenHeight};
         }

         @Override
         public float fromPixelSize(float value) {
            return value;
         }
      });
      this.clipLayout.setInverted();
   }

   /**
    * Ties the how-to pager to the saved shake type. Selecting a page stores that page's type and
    * updates the arrows, and each arrow button steps the pager one page. The saved type is
    * restored last, after the listener is installed.
    */
   private void setupContentPager() {
      this.contentPager = this.findViewById(R.id.pager_content);
      this.nextContentButton = this.findViewById(R.id.content_next);
      this.prevContentButton = this.findViewById(R.id.content_pre);
      this.contentAdapter = new ScreenRecorderHowToAdapter();
      this.contentPager.setAdapter(this.contentAdapter);
      this.contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrollStateChanged(int state) {
         }

         @Override
         public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
         }

         @Override
         public void onPageSelected(int pageIndex) {
            int shakeType = RegionRecorderPanel.this.contentAdapter.getTypeAt(pageIndex);
            RegionRecorderPanel.this.updateContentArrows(shakeType);
            AppSettings2.getInstance().setIntPref("screen_record_shake_type", shakeType);
         }
      });
      this.prevContentButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            RegionRecorderPanel.this.contentPager.setCurrentItem(RegionRecorderPanel.this.contentPager.getCurrentItem() - 1);
         }
      });
      this.nextContentButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            RegionRecorderPanel.this.contentPager.setCurrentItem(RegionRecorderPanel.this.contentPager.getCurrentItem() + 1);
         }
      });
      this.restoreShakeType();
   }

   /**
    * The corner icons move two sides at once to the finger's raw screen position. The vertical
    * change goes through constrainToRatio, so in a fixed ratio the new top or bottom follows from
    * the horizontal move alone. The move is applied only if both sides stay at least minSize long.
    */
   private void setupCornerDrag() {
      this.topLeftCorner = this.findViewById(R.id.corner_left_top_icon);
      this.topLeftCorner.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawX = (int)event.getRawX();
               int rawY = (int)event.getRawY();
               if(action == 2) {
                  // In mode 2, moving the left edge by -160 gives a top move of -90; in MODE_RECT
                  // the raw vertical delta comes back unchanged.
                  int dy = RegionRecorderPanel.this.constrainToRatio(rawX - RegionRecorderPanel.this.selectionRect.left, rawY - RegionRecorderPanel.this.selectionRect.top, false);
                  int newTop = RegionRecorderPanel.this.selectionRect.top + dy;
                  if(RegionRecorderPanel.this.selectionRect.right - rawX >= RegionRecorderPanel.this.minSize && RegionRecorderPanel.this.selectionRect.bottom - newTop >= RegionRecorderPanel.this.minSize) {
                     // Called before selectionRect changes, so the clip path is scaled against the
                     // old edges.
                     RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, rawX - RegionRecorderPanel.this.selectionRect.left, newTop - RegionRecorderPanel.this.selectionRect.top, 0, 0);
                     RegionRecorderPanel.this.selectionRect.left = rawX;
                     RegionRecorderPanel.this.selectionRect.top = newTop;
                     RegionRecorderPanel.this.layoutSelectionViews();
                  }
               }

               return true;
            }
         }
      });
      this.bottomRightCorner = this.findViewById(R.id.corner_right_bottom_icon);
      this.bottomRightCorner.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawX = (int)event.getRawX();
               int rawY = (int)event.getRawY();
               if(action == MotionEvent.ACTION_MOVE) {
                  // Mirrors the top-left rule: the right edge follows the finger, and the bottom
                  // is derived from that move in a fixed ratio.
                  int dy = RegionRecorderPanel.this.constrainToRatio(rawX - RegionRecorderPanel.this.selectionRect.right, rawY - RegionRecorderPanel.this.selectionRect.bottom, false);
                  int newBottom = RegionRecorderPanel.this.selectionRect.bottom + dy;
                  if(rawX - RegionRecorderPanel.this.selectionRect.left >= RegionRecorderPanel.this.minSize && newBottom - RegionRecorderPanel.this.selectionRect.top >= RegionRecorderPanel.this.minSize) {
                     RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, 0, rawX - RegionRecorderPanel.this.selectionRect.right, newBottom - RegionRecorderPanel.this.selectionRect.bottom);
                     RegionRecorderPanel.this.selectionRect.right = rawX;
                     RegionRecorderPanel.this.selectionRect.bottom = newBottom;
                     RegionRecorderPanel.this.layoutSelectionViews();
                  }
               }

               return true;
            }
         }
      });
   }

   /**
    * Wires two kinds of single-side controls. The four edge lines set a side to the finger's
    * absolute position. The four drag handles move a side by the finger's change since the last
    * event and clamp it to the screen. Each accepted move updates the clip path through
    * scaleClipLayout, then calls layoutSelectionViews.
    */
   private void setupEdgeHandles() {
      this.leftLine = this.findViewById(R.id.line_left);
      this.leftLineParams = (FrameLayout.LayoutParams)this.leftLine.getLayoutParams();
      this.leftLine.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawX = (int)event.getRawX();
               // Negative positions are ignored, and the left edge may not come within minSize of
               // the right edge.
               if(action == MotionEvent.ACTION_MOVE && rawX >= 0 && RegionRecorderPanel.this.selectionRect.right - rawX >= RegionRecorderPanel.this.minSize) {
                  // The delta is taken before the rect changes, so scaleClipLayout still sees the
                  // old left edge.
                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, rawX - RegionRecorderPanel.this.selectionRect.left, 0, 0, 0);
                  RegionRecorderPanel.this.selectionRect.left = rawX;
                  RegionRecorderPanel.this.layoutSelectionViews();
               }

               return true;
            }
         }
      });
      this.rightLine = this.findViewById(R.id.line_right);
      this.rightLineParams = (FrameLayout.LayoutParams)this.rightLine.getLayoutParams();
      this.rightLine.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawX = (int)event.getRawX();
               if(action == 2 && rawX >= 0 && rawX - RegionRecorderPanel.this.selectionRect.left >= RegionRecorderPanel.this.minSize) {
                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, 0, rawX - RegionRecorderPanel.this.selectionRect.right, 0);
                  RegionRecorderPanel.this.selectionRect.right = rawX;
                  RegionRecorderPanel.this.layoutSelectionViews();
               }

               return true;
            }
         }
      });
      this.topLine = this.findViewById(R.id.line_top);
      this.topLineParams = (FrameLayout.LayoutParams)this.topLine.getLayoutParams();
      this.topLine.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawY = (int)event.getRawY();
               if(action == MotionEvent.ACTION_MOVE && rawY >= 0 && RegionRecorderPanel.this.selectionRect.bottom - rawY >= RegionRecorderPanel.this.minSize) {
                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, rawY - RegionRecorderPanel.this.selectionRect.top, 0, 0);
                  RegionRecorderPanel.this.selectionRect.top = rawY;
                  RegionRecorderPanel.this.layoutSelectionViews();
               }

               return true;
            }
         }
      });
      this.bottomLine = this.findViewById(R.id.line_bottom);
      this.bottomLineParams = (FrameLayout.LayoutParams)this.bottomLine.getLayoutParams();
      this.bottomLine.setOnTouchListener(new OnTouchListener() {
         int lastPos = 0;

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawY = (int)event.getRawY();
               if(action == MotionEvent.ACTION_DOWN) {
                  this.lastPos = rawY;
               } else if(action == MotionEvent.ACTION_MOVE && rawY >= 0 && rawY - RegionRecorderPanel.this.selectionRect.top >= RegionRecorderPanel.this.minSize) {
                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, 0, 0, rawY - RegionRecorderPanel.this.selectionRect.bottom);
                  RegionRecorderPanel.this.selectionRect.bottom = rawY;
                  RegionRecorderPanel.this.layoutSelectionViews();
                  this.lastPos = rawY;
               }

               return true;
            }
         }
      });
      this.topDragHandle = this.findViewById(R.id.drag_top);
      Bitmap topBitmap = ResourceUtil.getBitmap(R.drawable.screenshot_drag);
      // A single drag bitmap is rotated for each handle: 180 for top, 90 for left and 270 for
      // right. The bottom handle keeps the image set in its layout.
      Bitmap rotatedTop = ImageUtils.rotate(topBitmap, 180);
      this.topDragHandle.setImageBitmap(rotatedTop);
      this.topDragHandle.setOnTouchListener(new OnTouchListener() {
         int lastPos = 0;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawY = (int)event.getRawY();
               if(action == MotionEvent.ACTION_DOWN) {
                  this.lastPos = rawY;
               } else {
                  // The minSize test uses the finger's absolute position, while the move below is
                  // relative to lastPos.
                  if(action != MotionEvent.ACTION_MOVE || rawY < 0 || RegionRecorderPanel.this.selectionRect.bottom - rawY < RegionRecorderPanel.this.minSize) {
                     return true;
                  }

                  // Clamped at the screen top: with top at 10, a finger move of -30 gives -20, so
                  // delta becomes -10 and top becomes 0. The clip path then moves by that same
                  // -10.
                  int delta = rawY - this.lastPos;
                  RegionRecorderPanel.this.selectionRect.top = RegionRecorderPanel.this.selectionRect.top + (rawY - this.lastPos);
                  if(RegionRecorderPanel.this.selectionRect.top < 0) {
                     delta -= RegionRecorderPanel.this.selectionRect.top;
                     RegionRecorderPanel.this.selectionRect.top = 0;
                  }

                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, delta, 0, 0);
                  RegionRecorderPanel.this.layoutSelectionViews();
                  // lastPos advances only on accepted moves; rejected events return early and keep
                  // the old value.
                  this.lastPos = rawY;
               }

               return true;
            }
         }
      });
      this.leftDragHandle = this.findViewById(R.id.drag_left);
      Bitmap leftBitmap = ResourceUtil.getBitmap(R.drawable.screenshot_drag);
      Bitmap rotatedLeft = ImageUtils.rotate(leftBitmap, 90);
      this.leftDragHandle.setImageBitmap(rotatedLeft);
      this.leftDragHandle.setOnTouchListener(new OnTouchListener() {
         int lastPos = 0;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawX = (int)event.getRawX();
               if(action == 0) {
                  this.lastPos = rawX;
               } else {
                  if(action != 2 || rawX < 0 || RegionRecorderPanel.this.selectionRect.right - rawX < RegionRecorderPanel.this.minSize) {
                     return true;
                  }

                  // Clamped at the left screen edge the same way the top handle clamps at the top.
                  int delta = rawX - this.lastPos;
                  RegionRecorderPanel.this.selectionRect.left = RegionRecorderPanel.this.selectionRect.left + (rawX - this.lastPos);
                  if(RegionRecorderPanel.this.selectionRect.left < 0) {
                     delta -= RegionRecorderPanel.this.selectionRect.left;
                     RegionRecorderPanel.this.selectionRect.left = 0;
                  }

                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, delta, 0, 0, 0);
                  RegionRecorderPanel.this.layoutSelectionViews();
                  this.lastPos = rawX;
               }

               return true;
            }
         }
      });
      this.bottomDragHandle = this.findViewById(R.id.drag_bottom);
      this.bottomDragHandle.setOnTouchListener(new OnTouchListener() {
         int lastPos = 0;

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawY = (int)event.getRawY();
               if(action == MotionEvent.ACTION_DOWN) {
                  this.lastPos = rawY;
               } else {
                  if(action != MotionEvent.ACTION_MOVE || rawY < 0 || rawY - RegionRecorderPanel.this.selectionRect.top < RegionRecorderPanel.this.minSize) {
                     return true;
                  }

                  // Clamped at screenHeight: with bottom at 2300 on a 2340 high screen, a move of
                  // 60 overshoots by 20, so delta becomes 40 and bottom becomes 2340.
                  int delta = rawY - this.lastPos;
                  RegionRecorderPanel.this.selectionRect.bottom = RegionRecorderPanel.this.selectionRect.bottom + (rawY - this.lastPos);
                  if(RegionRecorderPanel.this.selectionRect.bottom > RegionRecorderPanel.this.screenHeight) {
                     delta -= RegionRecorderPanel.this.selectionRect.bottom - RegionRecorderPanel.this.screenHeight;
                     RegionRecorderPanel.this.selectionRect.bottom = RegionRecorderPanel.this.screenHeight;
                  }

                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, 0, 0, delta);
                  RegionRecorderPanel.this.layoutSelectionViews();
                  this.lastPos = rawY;
               }

               return true;
            }
         }
      });
      this.rightDragHandle = this.findViewById(R.id.drag_right);
      Bitmap rightBitmap = ResourceUtil.getBitmap(R.drawable.screenshot_drag);
      Bitmap rotatedRight = ImageUtils.rotate(rightBitmap, 270);
      this.rightDragHandle.setImageBitmap(rotatedRight);
      this.rightDragHandle.setOnTouchListener(new OnTouchListener() {
         int lastPos = 0;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if(!RegionRecorderPanel.this.interactive) {
               return true;
            } else {
               int action = event.getAction();
               int rawX = (int)event.getRawX();
               if(action == 0) {
                  this.lastPos = rawX;
               } else {
                  if(action != 2 || rawX < 0 || rawX - RegionRecorderPanel.this.selectionRect.left < RegionRecorderPanel.this.minSize) {
                     return true;
                  }

                  // Clamped at screenWidth for the right side, the same way the bottom handle
                  // clamps at screenHeight.
                  int delta = rawX - this.lastPos;
                  RegionRecorderPanel.this.selectionRect.right = RegionRecorderPanel.this.selectionRect.right + (rawX - this.lastPos);
                  if(RegionRecorderPanel.this.selectionRect.right >= RegionRecorderPanel.this.screenWidth) {
                     delta -= RegionRecorderPanel.this.selectionRect.right - RegionRecorderPanel.this.screenWidth;
                     RegionRecorderPanel.this.selectionRect.right = RegionRecorderPanel.this.screenWidth;
                  }

                  RegionRecorderPanel.this.scaleClipLayout(RegionRecorderPanel.this.selectionRect, 0, 0, delta, 0);
                  RegionRecorderPanel.this.layoutSelectionViews();
                  this.lastPos = rawX;
               }

               return true;
            }
         }
      });
   }

   /**
    * The hint starts hidden, and its saved flag (default true) decides whether updateHowToStop
    * shows it. Closing it plays a 250 ms shrink into the help button. When that ends, the hint is
    * hidden and false is saved, so it stays hidden on later shows.
    */
   private void setupHowToStopView() {
      this.howToStopView = this.findViewById(R.id.how_to_stop);
      this.howToStopView.setVisibility(INVISIBLE);
      this.howToStopShown = AppSettings2.getInstance().getBoolean("screen_record_how_to_stop", true);
      this.imageCloseButton = this.findViewById(R.id.image_close);
      this.imageCloseButton.setColorFilter(-1);
      this.imageCloseButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            int[] helpLocation = new int[2];
            RegionRecorderPanel.this.helpButton.getLocationOnScreen(helpLocation);
            int[] stopLocation = new int[2];
            RegionRecorderPanel.this.howToStopView.getLocationOnScreen(stopLocation);
            AnimationSet animationSet = new AnimationSet(true);
            // Shrinks the hint card into the help button.
            TranslateAnimation translate = new TranslateAnimation(0.0F, (float)helpLocation[0] + RegionRecorderPanel.this.helpButton.getWidth() / 2 - RegionRecorderPanel.this.howToStopView.getWidth() / 2 - stopLocation[0], 0.0F, (float)helpLocation[1] + RegionRecorderPanel.this.helpButton.getHeight() / 2 - RegionRecorderPanel.this.howToStopView.getHeight() / 2 - stopLocation[1]);
            // The scale fits the hint inside the button on both axes: a 120 by 120 button and a
            // 600 by 400 hint give min(0.2, 0.3) = 0.2, with the pivot at the hint's center.
            float scale = Math.min((float)RegionRecorderPanel.this.helpButton.getWidth() / (float)RegionRecorderPanel.this.howToStopView.getWidth(), (float)RegionRecorderPanel.this.helpButton.getHeight() / (float)RegionRecorderPanel.this.howToStopView.getHeight());
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, scale, 1.0F, scale, 1, 0.5F, 1, 0.5F);
            animationSet.setDuration(250L);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translate);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationEnd(Animation animation) {
                  RegionRecorderPanel.this.helpButton.setVisibility(VISIBLE);
                  RegionRecorderPanel.this.howToStopView.clearAnimation();
                  RegionRecorderPanel.this.howToStopShown = false;
                  RegionRecorderPanel.this.updateHowToStop();
                  AppSettings2.getInstance().setBooleanPref("screen_record_how_to_stop", RegionRecorderPanel.this.howToStopShown);
               }

               @Override
               public void onAnimationRepeat(Animation animation) {
               }

               @Override
               public void onAnimationStart(Animation animation) {
               }
            });
            RegionRecorderPanel.this.howToStopView.startAnimation(animationSet);
         }
      });
   }

   /**
    * Tapping start hides the controls through hidePanel, then after 150 ms builds the capture rect
    * and starts recording on the panel's handler.
    */
   protected void setupStartButton() {
      this.startLayout = this.findViewById(R.id.start_layout);
      this.startButton = this.findViewById(R.id.start_view);
      this.startButton.setDrawText(ResourceUtil.getString(R.string.game_play_start));
      this.startButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      this.startButton.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
      this.startButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            RegionRecorderPanel.this.hidePanel();
            RegionRecorderPanel.this.handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  try {
                     // Inset by clipInset on each side, so a selection of (100, 200, 500, 600)
                     // with an inset of 9 gives (109, 209, 491, 591). In rectangle mode, onDraw
                     // keeps stroking the border of that same width while recording.
                     Rect captureRect = new Rect(RegionRecorderPanel.this.selectionRect.left + RegionRecorderPanel.this.clipInset, RegionRecorderPanel.this.selectionRect.top + RegionRecorderPanel.this.clipInset, RegionRecorderPanel.this.selectionRect.right - RegionRecorderPanel.this.clipInset, RegionRecorderPanel.this.selectionRect.bottom - RegionRecorderPanel.this.clipInset);
                     Path clipPath;
                     if(RegionRecorderPanel.this.clipLayout.getVisibility() == VISIBLE) {
                        clipPath = RegionRecorderPanel.this.clipLayout.getClipPath();
                        // In shape mode the path bounds replace the inset rect, and the path goes
                        // to startCapture along with them.
                        RegionRecorderPanel.this.clipLayout.getDrawPathRect().round(captureRect);
                     } else {
                        clipPath = null;
                     }

                     // The external start listener runs first, in the same delayed message, before
                     // capture starts.
                     if(RegionRecorderPanel.this.startClickListener != null) {
                        RegionRecorderPanel.this.startClickListener.onClick(RegionRecorderPanel.this.startButton);
                     }

                     RegionRecorderPanel.this.startCapture(captureRect, clipPath);
                  } catch (Exception e) {
                     e.printStackTrace();
                     RegionRecorderPanel.this.recorder.stop();
                     RecordCallback config = RegionRecorderPanel.this.recorder.getConfig();
                     if(config != null) {
                        config.onStop();
                     }

                     ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                  }

               }
            }, 150L);
         }
      });
   }

   /**
    * Type 0 shows only the next arrow, 2 only the previous one, and 1 both; any other type leaves
    * the arrows as they were.
    */
   private void updateContentArrows(int shakeType) {
      if(shakeType == 0) {
         this.prevContentButton.setVisibility(GONE);
         this.nextContentButton.setVisibility(VISIBLE);
      } else if(shakeType == 1) {
         this.prevContentButton.setVisibility(VISIBLE);
         this.nextContentButton.setVisibility(VISIBLE);
      } else if(shakeType == 2) {
         this.prevContentButton.setVisibility(VISIBLE);
         this.nextContentButton.setVisibility(GONE);
      }
   }

   /**
    * The saved flag is overridden on screens that aren't large when in landscape (height less than
    * width), where the hint stays hidden.
    */
   private void updateHowToStop() {
      boolean visible = this.howToStopShown;
      if(visible) {
         DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(FooApp.context);
         if(!DisplayUtil.isLargeScreen(FooApp.context) && info.height < info.width) {
            visible = false;
         }
      }

      this.howToStopView.setVisibility(visible ? VISIBLE : INVISIBLE);
   }

   // Returns the other side's delta for the current aspect ratio; bigDiff selects which delta is derived.
   private int constrainToRatio(int dx, int dy, boolean bigDiff) {
      // With bigDiff false, the vertical delta comes from dx: mode 0 returns dx, mode 1 turns 40
      // into 30 and mode 2 turns 160 into 90. With bigDiff true, the horizontal delta comes from
      // dy (mode 1 turns 30 into 40). MODE_RECT and unknown modes pass the delta through
      // unchanged. Integer division truncates toward zero.
      if(this.shapeMode == MODE_RECT) {
         return bigDiff ? dx : dy;
      } else if(this.shapeMode == 0) {
         return bigDiff ? dy : dx;
      } else if(this.shapeMode == 1) {
         return bigDiff ? dy * 4 / 3 : dx * 3 / 4;
      } else {
         return this.shapeMode == 2 ? (bigDiff ? dy * 16 / 9 : dx * 9 / 16) : (bigDiff ? dx : dy);
      }
   }

   /**
    * Places every selection view from selectionRect. Each edge line starts edgeOffset in from the
    * corners and is 2 * edgeOffset shorter than its side, so a 600 px side with a 60 px offset
    * gives a 480 px line. The line is centered on the edge by half its own thickness.
    */
   protected void layoutSelectionViews() {
      this.laidOut = true;
      this.topLeftCorner.setX((float)this.selectionRect.left);
      this.topLeftCorner.setY((float)this.selectionRect.top);
      this.bottomRightCorner.setX((float)(this.selectionRect.right - this.bottomRightCorner.getWidth()));
      this.bottomRightCorner.setY((float)(this.selectionRect.bottom - this.bottomRightCorner.getHeight()));
      this.leftLine.setX((float)(this.selectionRect.left - this.leftLine.getWidth() / 2));
      this.leftLine.setY((float)(this.selectionRect.top + this.edgeOffset));
      this.leftLineParams.height = this.selectionRect.height() - 2 * this.edgeOffset;
      this.leftLine.setLayoutParams(this.leftLineParams);
      this.topLine.setX((float)(this.selectionRect.left + this.edgeOffset));
      this.topLine.setY((float)(this.selectionRect.top - this.topLine.getHeight() / 2));
      this.topLineParams.width = this.selectionRect.width() - 2 * this.edgeOffset;
      this.topLine.setLayoutParams(this.topLineParams);
      this.rightLine.setX((float)(this.selectionRect.right - this.rightLine.getWidth() / 2));
      this.rightLine.setY((float)(this.selectionRect.top + this.edgeOffset));
      this.rightLineParams.height = this.selectionRect.height() - 2 * this.edgeOffset;
      this.rightLine.setLayoutParams(this.rightLineParams);
      this.bottomLine.setX((float)(this.selectionRect.left + this.edgeOffset));
      this.bottomLine.setY((float)(this.selectionRect.bottom - this.bottomLine.getHeight() / 2));
      this.bottomLineParams.width = this.selectionRect.width() - 2 * this.edgeOffset;
      this.bottomLine.setLayoutParams(this.bottomLineParams);
      this.topDragHandle.setX((float)(this.selectionRect.centerX() - this.topDragHandle.getWidth() / 2));
      this.topDragHandle.setY((float)this.selectionRect.top);
      this.leftDragHandle.setX((float)this.selectionRect.left);
      this.leftDragHandle.setY((float)(this.selectionRect.centerY() - this.leftDragHandle.getHeight() / 2));
      this.bottomDragHandle.setX((float)(this.selectionRect.centerX() - this.bottomDragHandle.getWidth() / 2));
      this.bottomDragHandle.setY((float)(this.selectionRect.bottom - this.bottomDragHandle.getHeight()));
      this.rightDragHandle.setX((float)(this.selectionRect.right - this.rightDragHandle.getWidth()));
      this.rightDragHandle.setY((float)(this.selectionRect.centerY() - this.rightDragHandle.getHeight() / 2));
      // Drag handles show only when their side lies within edgeOffset of the screen edge: the top
      // against the getTimeout() value, the left against 0, and the bottom and right against
      // fullRect.
      if(this.handlesVisible) {
         if(this.selectionRect.top <= LocalSocketService.instance.getTimeout() + this.edgeOffset) {
            this.topDragHandle.setVisibility(VISIBLE);
         } else {
            this.topDragHandle.setVisibility(INVISIBLE);
         }

         if(this.selectionRect.left <= this.edgeOffset) {
            this.leftDragHandle.setVisibility(VISIBLE);
         } else {
            this.leftDragHandle.setVisibility(INVISIBLE);
         }

         if(Math.abs(this.selectionRect.bottom - this.fullRect.bottom) <= this.edgeOffset) {
            this.bottomDragHandle.setVisibility(VISIBLE);
         } else {
            this.bottomDragHandle.setVisibility(INVISIBLE);
         }

         if(Math.abs(this.selectionRect.right - this.fullRect.right) <= this.edgeOffset) {
            this.rightDragHandle.setVisibility(VISIBLE);
         } else {
            this.rightDragHandle.setVisibility(INVISIBLE);
         }
      }

      // The move button window is centered on the selection, and its params are pushed only while
      // the windows are attached.
      if(this.windowsAttached) {
         this.moveButtonParams.x = this.selectionRect.left + this.selectionRect.width() / 2 - this.moveButtonParams.width / 2;
         this.moveButtonParams.y = this.selectionRect.top + this.selectionRect.height() / 2 - this.moveButtonParams.height / 2;
         AndroidUtils.updateViewSafe(this.windowManager, this.moveButton, this.moveButtonParams);
      }

      this.invalidate();
   }

   /**
    * Removes the windows and notifies the listener only once per show; later calls do nothing
    * until showPanel runs again. The recorder is not touched here, so the close button and back
    * key stop it first.
    */
   public void dismiss() {
      if(this.shown) {
         this.detachViews();
         this.shown = false;
         if(this.dismissListener != null) {
            this.dismissListener.onDismiss();
         }

         AndroidUtils.forceGc();
      }
   }

   /**
    * Creates the handler, window params, paints and all child controls. The order matters. The
    * handler must exist before the start button posts to it, and readScreenSize must run before
    * the help button margin math. The shape list must exist before initSelectionRect calls
    * setShapeMode. setupMicButton needs the recorder to be a RecorderBase.
    */
   public void initialize(Recorder paramRecorder) {
      this.handler = new Handler();
      this.recorder = paramRecorder;
      this.windowManager = (WindowManager)this.context.getSystemService("window");
      this.panelParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), 65792, PixelFormat.TRANSPARENT);
      // Cutout mode is set only on API 28 and later.
      if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
         WindowCutout.setCutoutMode(this.panelParams, 1);
      }

      this.panelParams.gravity = Gravity.TOP | Gravity.LEFT;
      this.borderPaint.setStyle(Paint.Style.STROKE);
      this.borderPaint.setAntiAlias(true);
      this.borderPaint.setColor(-256);
      this.borderPaint.setStrokeWidth((float)ViewDimens.dpToPx(3));
      // Dashes and gaps are each 15 px long, with a phase of 1.
      this.borderPaint.setPathEffect(new DashPathEffect(new float[] {15.0F, 15.0F, 15.0F, 15.0F}, 1.0F));
      this.maskPaint = new Paint();
      this.maskPaint.setColor(-1526726656);
      this.maskPaint.setStrokeWidth(0.0F);
      // Guarded by layoutDone, so it acts only on the first layout change after initialize or
      // resetForRotation. Unless showPanel was given a rect, the selection is reset using the
      // panel's measured size, which may exceed the display metrics.
      this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View paramAnonymousView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(!RegionRecorderPanel.this.layoutDone) {
               LogUtil.logDebug("MultiCapturePanel", "##############onLayoutChange left " + left + " right " + right + ", bottom " + bottom + ", old right " + oldRight + ", old left " + oldLeft);
               if(!RegionRecorderPanel.this.rectPreset) {
                  RegionRecorderPanel.this.readScreenSize();
                  RegionRecorderPanel.this.initSelectionRect();
               }
               RegionRecorderPanel.this.layoutSelectionViews();
               RegionRecorderPanel.this.layoutDone = true;
            }

         }
      });
      // Lets the framework call onDraw on this FrameLayout, which is where the border and mask are
      // painted.
      this.setWillNotDraw(false);
      this.readScreenSize();
      this.createCloseButton();
      this.setupStartButton();
      this.setupCornerDrag();
      this.setupEdgeHandles();
      this.createMoveButton();
      this.setupClipLayout();
      this.setupShapeList();
      this.initSelectionRect();
      this.setupHowToStopView();
      this.createHelpButton();
      this.setupContentPager();
      this.layoutSelectionViews();
      this.setupGifButton();
      this.setupRegionChangeButton();
      this.setupRatioList();
      this.setupSettingButton();
      this.setupMicButton();
      // A tap on the panel background closes an open shape or ratio list and shows its button
      // again.
      this.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            if(RegionRecorderPanel.this.shapeList != null && RegionRecorderPanel.this.shapeList.getVisibility() == VISIBLE) {
               RegionRecorderPanel.this.shapeList.setVisibility(GONE);
               RegionRecorderPanel.this.shapeModeButton.setVisibility(VISIBLE);
            }

            if(RegionRecorderPanel.this.ratioList != null && RegionRecorderPanel.this.ratioList.getVisibility() == VISIBLE) {
               RegionRecorderPanel.this.ratioList.setVisibility(GONE);
               RegionRecorderPanel.this.ratioButton.setVisibility(VISIBLE);
            }

         }
      });
   }

   /**
    * A back key press stops the recorder and dismisses the panel; the event is still passed on to
    * super.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      if(KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
         this.recorder.stop();
         this.dismiss();
      }

      return super.dispatchKeyEvent(event);
   }

   /**
    * Reports the showPanel and dismiss state rather than the view's visibility, which
    * onConfigurationChanged relies on.
    */
   @Override
   public boolean isShown() {
      return this.shown;
   }

   /**
    * Switches all four windows to the normal overlay type and re-adds them through refreshWindows
    * while shown, so the new type takes effect.
    */
   public void useOverlayWindowType() {
      int windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
      if(this.panelParams.type != windowType) {
         this.panelParams.type = windowType;
      }

      if(this.moveButtonParams.type != windowType) {
         this.moveButtonParams.type = windowType;
      }

      if(this.closeButtonParams.type != windowType) {
         this.closeButtonParams.type = windowType;
      }

      if(this.helpButtonParams.type != windowType) {
         this.helpButtonParams.type = windowType;
      }

      this.refreshWindows();
   }

   /**
    * While shown, this resets the selection if the panel is still interactive. It then stops an
    * active recording, or otherwise refreshes the hint and the help button. Cached shape paths are
    * cleared, since getShapePath builds them for a rect the size of the display.
    */
   @Override
   public synchronized void onConfigurationChanged(Configuration newConfig) {
      if(this.isShown()) {
         if(this.interactive) {
            this.resetForRotation();
         }

         if(this.recorder != null && this.recorder.isRecording()) {
            this.recorder.stop();
         } else {
            this.updateHowToStop();
            this.showHelpButton();
         }

         ShapePaths.getInstance().clearPaths();
      }
   }

   /**
    * Draws the dashed border and, in rectangle mode, a translucent mask over the rest of the
    * canvas in four bands. The bands above and below are full width, and the left and right strips
    * lie between top and bottom, so no area is painted twice.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      if(this.selectionRect != null) {
         if(!this.laidOut) {
            this.layoutSelectionViews();
         }

         if(this.handlesVisible) {
            Path border = new Path();
            border.moveTo((float)this.selectionRect.left, (float)this.selectionRect.top);
            border.lineTo((float)this.selectionRect.right, (float)selectionRect.top);
            border.lineTo((float)this.selectionRect.right, (float)selectionRect.bottom);
            border.lineTo((float)this.selectionRect.left, (float)selectionRect.bottom);
            border.lineTo((float)this.selectionRect.left, (float)selectionRect.top);
            canvas.drawPath(border, this.borderPaint);
            if(this.clipLayout.getVisibility() != VISIBLE) {
               int width = canvas.getWidth();
               int height = canvas.getHeight();
               canvas.drawRect(new Rect(0, 0, width, this.selectionRect.top), this.maskPaint);
               canvas.drawRect(new Rect(0, this.selectionRect.top, this.selectionRect.left, selectionRect.bottom), this.maskPaint);
               canvas.drawRect(new Rect(this.selectionRect.right, this.selectionRect.top, width, this.selectionRect.bottom), this.maskPaint);
               canvas.drawRect(new Rect(0, this.selectionRect.bottom, width, height), this.maskPaint);
            }
         }
      }

      super.onDraw(canvas);
   }

   /**
    * Same as useOverlayWindowType but with the type that showPanel picks while the keyguard is
    * locked.
    */
   public void useLockScreenWindowType(boolean mediaProjection) {
      int windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
      if(this.panelParams.type != windowType) {
         this.panelParams.type = windowType;
      }

      if(this.moveButtonParams.type != windowType) {
         this.moveButtonParams.type = windowType;
      }

      if(this.closeButtonParams.type != windowType) {
         this.closeButtonParams.type = windowType;
      }

      if(this.helpButtonParams.type != windowType) {
         this.helpButtonParams.type = windowType;
      }

      this.refreshWindows();
   }

   public void reloadShakeType() {
      this.restoreShakeType();
   }

   /**
    * Resets the video only when the recorder exists and is not recording.
    */
   public void resumeRecording() {
      RecorderBase recorderBase = (RecorderBase)this.recorder;
      if(recorderBase != null && !recorderBase.isRecording()) {
         recorderBase.resetVideo();
      }

   }

   public void setMicPermissionListener(ScreenRecorderManager.ScreenRecordListener l) {
   }

   public void setOnDismissListener(DismissListener2 listener) {
      this.dismissListener = listener;
   }

   /**
    * Updates only the shape button icon and the list order, and closes the list. Shapes 1 to 4 get
    * their own icon and any other value gets the rectangle. The shapeMode field is not changed
    * here.
    */
   protected void setShapeMode(int shape) {
      int iconRes;
      switch(shape) {
         case 1:
            iconRes = R.drawable.screenshot_circular;
            break;
         case 2:
            iconRes = R.drawable.screenshot_triangle;
            break;
         case 3:
            iconRes = R.drawable.screenshot_heart;
            break;
         case 4:
            iconRes = R.drawable.screenshot_star;
            break;
         default:
            iconRes = R.drawable.screenshot_rectangle;
      }

      this.shapeModeButton.setVisibility(VISIBLE);
      this.shapeModeButton.setImageResource(iconRes);
      this.shapeList.setVisibility(GONE);
      this.shapeAdapter.setItems(ShapePaths.shapeOrder(shape));
   }

   public void setStartOnClickListener(OnClickListener lis) {
      this.startClickListener = lis;
   }

   /**
    * Acts once per dismiss. A null rect resets the selection to full screen; otherwise the given
    * object itself becomes the selection. Window types follow the keyguard state, and the flags
    * from hidePanel are cleared. Then the windows are added and every control is made visible in
    * rectangle mode.
    */
   public void showPanel(Rect rect) {
      if(!this.shown) {
         ActionHandler actionHandler = FooApp.actionHandler;
         if(actionHandler != null) {
            actionHandler.performAction(66);
         }

         this.laidOut = false;
         this.shown = true;
         this.interactive = true;
         if(rect == null) {
            this.initSelectionRect();
         } else {
            this.selectionRect = rect;
            this.rectPreset = true;
         }

         WindowManager.LayoutParams params = this.panelParams;
         params.flags = params.flags & -25;
         if(!ScreenUtils.isKeyguardLocked()) {
            int windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
            this.panelParams.type = windowType;
            this.moveButtonParams.type = windowType;
            this.closeButtonParams.type = windowType;
            this.helpButtonParams.type = windowType;
         } else {
            int windowType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            this.panelParams.type = windowType;
            this.moveButtonParams.type = windowType;
            this.closeButtonParams.type = windowType;
            this.helpButtonParams.type = windowType;
         }

         this.attachViews();
         this.handlesVisible = true;
         this.setHandlesVisibility(VISIBLE);
         this.startLayout.setVisibility(VISIBLE);
         this.moveButton.setVisibility(VISIBLE);
         this.closeButton.setVisibility(VISIBLE);
         this.rectClipRegion.setVisibility(VISIBLE);
         this.clipLayout.setVisibility(GONE);
         this.updateHowToStop();
         this.showHelpButton();
      }
   }

   /**
    * Legacy recorders get only the region and path. Any other recorder is cast to
    * MediaProjectionRecorder and also gets shapeMode. Both receive the cached screen size with the
    * region.
    */
   protected void startCapture(Rect captureRect, Path clipPath) {
      if(this.recorder instanceof LegacyRecorder) {
         ((LegacyRecorder)this.recorder).setCaptureRegion(this.screenWidth, this.screenHeight, captureRect, clipPath);
      } else {
         ((MediaProjectionRecorder)this.recorder).setCaptureRegion(this.screenWidth, this.screenHeight, captureRect, clipPath, this.shapeMode);
      }

      this.recorder.start();
   }

   public void stopRecording() {
      ((RecorderBase)this.recorder).onReset();
   }


   /**
    * Builds the move button as a separate window, which layoutSelectionViews centers on the
    * selection; its handler does not check interactive. Each move event moves the selection by the
    * change since the previous event. downX and downY advance even when canMove refuses, so a
    * blocked drag does not build up into a later jump.
    */
   private void createMoveButton() {
      this.moveButton = new ImageView(this.context);
      this.moveButton.setImageResource(R.drawable.screenshot_move);
      this.moveButton.setBackgroundResource(R.drawable.oval_bg_40dp);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(this.iconSize, this.iconSize, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), 66312, PixelFormat.TRANSPARENT);
      this.moveButtonParams = params;
      this.moveButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
      this.moveButton.setOnTouchListener(new OnTouchListener() {
         int downX = 0;
         int downY = 0;

         @Override
         public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            int rawY = (int) event.getRawY();
            int rawX = (int) event.getRawX();
            if (action == 0) {
               this.downX = rawX;
               this.downY = rawY;
            } else if (action == 2) {
               int dx = rawX - this.downX;
               int dy = rawY - this.downY;
               if (RegionRecorderPanel.this.canMove(dx, dy)) {
                  RegionRecorderPanel.this.moveSelection(dx, dy);
                  RegionRecorderPanel.this.layoutSelectionViews();
               }

               this.downX = rawX;
               this.downY = rawY;
            }

            return true;
         }
      });
   }

   /**
    * Tapping the button places the vertical list at the button's screen x and hides the button
    * until a pick or a background tap.
    */
   protected void setupShapeList() {
      this.shapeModeButton = this.findViewById(R.id.shape_mode);
      this.shapeModeButton.setDrawText(ResourceUtil.getString(R.string.shape));
      this.shapeModeButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      this.shapeModeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            RegionRecorderPanel.this.shapeAdapter.setDrawText(RegionRecorderPanel.this.shapeModeButton.getDrawText());
            int[] location = new int[2];
            RegionRecorderPanel.this.shapeModeButton.getLocationOnScreen(location);
            RegionRecorderPanel.this.shapeList.setX((float) location[0]);
            RegionRecorderPanel.this.shapeList.requestLayout();
            RegionRecorderPanel.this.shapeList.setVisibility(VISIBLE);
            RegionRecorderPanel.this.shapeModeButton.setVisibility(INVISIBLE);
         }
      });
      this.shapeList = this.findViewById(R.id.shape_list);
      FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(this.getContext());
      layoutManager.setOrientation(1);
      this.shapeList.setLayoutManager(layoutManager);
      this.shapeList.addItemDecoration(new RecyclerView.ItemDecoration() {
         @Override
         public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds a 10dp gap above every item except the first.
            if (parent.getChildPosition(view) != 0) {
               outRect.top = ViewDimens.dpToPx(10);
            }

         }
      });
      this.shapeAdapter = new ClipShapeAdapter(this.getContext());
      this.shapeList.setAdapter(this.shapeAdapter);
      this.shapeAdapter.setItems(ShapePaths.shapeOrder(0));
      this.shapeAdapter.setItemSelectListener(new ClipShapeAdapter.ItemSelectListener() {
         @Override
         public void onItemSelected(int shape) {
            RegionRecorderPanel.this.clipShape = shape;
            if (shape == 0) {
               RegionRecorderPanel.this.clipLayout.setVisibility(GONE);
               RegionRecorderPanel.this.setHandlesVisibility(VISIBLE);
               RegionRecorderPanel.this.rectClipRegion.setVisibility(VISIBLE);
               RegionRecorderPanel.this.initSelectionRect();
               RegionRecorderPanel.this.selectionRect = RegionRecorderPanel.this.fitRectToRatio(RegionRecorderPanel.this.selectionRect);
               RegionRecorderPanel.this.layoutSelectionViews();
               RegionRecorderPanel.this.topDragHandle.setVisibility(VISIBLE);
               RegionRecorderPanel.this.bottomDragHandle.setVisibility(VISIBLE);
               RegionRecorderPanel.this.leftDragHandle.setVisibility(VISIBLE);
               RegionRecorderPanel.this.rightDragHandle.setVisibility(VISIBLE);
            } else {
               RegionRecorderPanel.this.topDragHandle.setVisibility(GONE);
               RegionRecorderPanel.this.bottomDragHandle.setVisibility(GONE);
               RegionRecorderPanel.this.leftDragHandle.setVisibility(GONE);
               RegionRecorderPanel.this.rightDragHandle.setVisibility(GONE);
               RegionRecorderPanel.this.clipLayout.setVisibility(VISIBLE);
               RegionRecorderPanel.this.clipLayout.setShowOutline(true);
               FooApp.mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(FooApp.context);
                     Path shapePath = ShapePaths.getInstance().getShapePath(shape, new Rect(0, 0, info.width, info.height));
                     RegionRecorderPanel.this.clipLayout.setPaths(shapePath, shapePath);
                     RegionRecorderPanel.this.clipLayout.getDrawPathRect();
                     RegionRecorderPanel.this.clipLayout.getDrawPathRect().round(RegionRecorderPanel.this.selectionRect);
                     Rect fitted = RegionRecorderPanel.this.fitRectToRatio(RegionRecorderPanel.this.selectionRect);
                     if (fitted != RegionRecorderPanel.this.selectionRect) {
                        RegionRecorderPanel.this.mapClipToRect(RegionRecorderPanel.this.selectionRect, fitted);
                        RegionRecorderPanel.this.selectionRect = fitted;
                     }

                     RegionRecorderPanel.this.layoutSelectionViews();
                  }
               });
            }

            RegionRecorderPanel.this.setShapeMode(shape);
            if (RegionRecorderPanel.this.shapeMode != RegionRecorderPanel.MODE_RECT) {
               RegionRecorderPanel.this.setLinesVisibility(GONE);
            } else {
               RegionRecorderPanel.this.setLinesVisibility(VISIBLE);
            }

         }
      });
   }

   /**
    * The icon shows the recorder's audio state. Tapping toggles audio: turning it on first needs
    * prepareAudio to succeed. The icon changes only if setAudioEnabled accepts the new state.
    */
   protected void setupMicButton() {
      final RecorderBase recorderBase = (RecorderBase) this.recorder;
      this.micButton = this.findViewById(R.id.mic);
      boolean audioEnabled = recorderBase.isAudioEnabled();
      int iconRes;
      if (audioEnabled) {
         iconRes = R.drawable.screenrecorder_mic;
      } else {
         iconRes = R.drawable.screenrecorder_mic_none;
      }

      this.micButton.setImageResource(iconRes);
      this.micButton.setDrawText(ResourceUtil.getString(R.string.audio_record));
      this.micButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      this.micButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            Runnable toggleAudio = new Runnable() {
               @Override
               public void run() {
                  boolean enabled = recorderBase.isAudioEnabled();
                  boolean toggled = !enabled;
                  if (!enabled && !recorderBase.prepareAudio()) {
                     LogUtil.logError("MultiCapturePanel", "prepareAudio failed");
                     ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                  } else {
                     if (recorderBase.setAudioEnabled(toggled)) {
                        RegionRecorderPanel.this.micButton.setImageResource(!enabled ? R.drawable.screenrecorder_mic : R.drawable.screenrecorder_mic_none);
                     } else if (!AudioRecorder.micAvailable) {
                        RegionRecorderPanel.this.getClass();
                     }
                  }
               }
            };
            Runnable onDenied = new Runnable() {
               @Override
               public void run() {
                  RegionRecorderPanel.this.attachViews();
                  RegionRecorderPanel.this.audioPermission.setActive(RegionRecorderPanel.this.micState);
                  ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
               }
            };
            // Without RECORD_AUDIO, the permission is requested first and the panel windows are
            // removed during the request. The result and denial callbacks both re-add the windows
            // and restore audioPermission from micState; a grant then runs the toggle.
            if (!PermissionManager.getInstance().hasPermissions(FooApp.context, new String[]{"android.permission.RECORD_AUDIO"})) {
               ArrayList permissions = new ArrayList();
               permissions.add("android.permission.RECORD_AUDIO");
               PermissionManager.getInstance().requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), new PermissionCallback() {
                  @Override
                  public void onResult(HashMap hashMap) {
                     RegionRecorderPanel.this.attachViews();
                     RegionRecorderPanel.this.audioPermission.setActive(RegionRecorderPanel.this.micState);
                     if (isGranted("android.permission.RECORD_AUDIO")) {
                        toggleAudio.run();
                     } else {
                        ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                     }

                  }
               }, true, onDenied, FooApp.context, FooApp.uiCreator, null);
               // micState is taken right after the request call returns, before the windows are
               // removed.
               RegionRecorderPanel.this.micState = !RegionRecorderPanel.this.audioPermission.isReady();
               RegionRecorderPanel.this.detachViews();
            } else {
               toggleAudio.run();
            }

         }
      });
   }

   /**
    * Switches to a GIF recording of the same region. The controller's callback is taken from it
    * before the stop, which runs with keep projection set and then cleared. Then the panel is
    * dismissed, and the callback and selectionRect go to startRegionGifRecord.
    */
   protected void setupGifButton() {
      this.gifButton = this.findViewById(R.id.record_gif);
      this.gifButton.setImageResource(R.drawable.screenrecorder_gif);
      this.gifButton.setDrawText(ResourceUtil.getString(R.string.image_gif));
      this.gifButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      this.gifButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            DataCallback callback = null;
            RecordCallback config = RegionRecorderPanel.this.recorder.getConfig();
            if(config != null && config instanceof ScreenRecorderController) {
               callback = ((ScreenRecorderController)config).callback;
               ((ScreenRecorderController)config).callback = null;
            }

            MediaProjectManager.getInstance().setKeepProjection(true);
            RegionRecorderPanel.this.recorder.stop();
            MediaProjectManager.getInstance().setKeepProjection(false);
            RegionRecorderPanel.this.dismiss();
            AppSettings2.getInstance().setCaptureToVideo(false);
            ScreenRecorderManager.getInstance().startRegionGifRecord(callback, RegionRecorderPanel.this.selectionRect);
         }
      });
   }

   /**
    * Same handoff as the GIF button, but it sets capture to video and starts a full-screen
    * recording through startScreenRecordWithPermission.
    */
   protected void setupRegionChangeButton() {
      this.regionChangeButton = this.findViewById(R.id.region_change);
      this.regionChangeButton.setImageResource(R.drawable.screenrecorder_fullscreen);
      this.regionChangeButton.setDrawText(ResourceUtil.getString(R.string.menu_fullscreen));
      this.regionChangeButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      this.regionChangeButton.setVisibility(VISIBLE);
      this.regionChangeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            DataCallback callback = null;
            RecordCallback config = RegionRecorderPanel.this.recorder.getConfig();
            if(config != null && config instanceof ScreenRecorderController) {
               callback = ((ScreenRecorderController)config).callback;
               ((ScreenRecorderController)config).callback = null;
            }

            MediaProjectManager.getInstance().setKeepProjection(true);
            RegionRecorderPanel.this.recorder.stop();
            MediaProjectManager.getInstance().setKeepProjection(false);
            RegionRecorderPanel.this.dismiss();
            AppSettings2.getInstance().setCaptureToVideo(true);
            ScreenRecorderManager.getInstance().startScreenRecordWithPermission(callback);
         }
      });
   }

   /**
    * The ratio list works like the shape list. A picked ratio id becomes shapeMode and is applied
    * through applyRatioMode, then the list closes and the button shows that ratio's icon.
    */
   protected void setupRatioList() {
      this.ratioButton = this.findViewById(R.id.ratio);
      this.ratioButton.setDrawText(ResourceUtil.getString(R.string.ratio));
      this.ratioButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      final RecordRatioAdapter ratioAdapter = new RecordRatioAdapter(this.getContext());
      this.ratioButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            ratioAdapter.setDrawText(RegionRecorderPanel.this.ratioButton.getDrawText());
            int[] location = new int[2];
            RegionRecorderPanel.this.ratioButton.getLocationOnScreen(location);
            RegionRecorderPanel.this.ratioButton.setVisibility(INVISIBLE);
            RegionRecorderPanel.this.ratioList.setX((float)location[0]);
            RegionRecorderPanel.this.ratioList.requestLayout();
            RegionRecorderPanel.this.ratioList.setVisibility(VISIBLE);
         }
      });
      this.ratioList = this.findViewById(R.id.ratio_list);
      FVLinearLayoutManager layoutManager = new FVLinearLayoutManager(this.getContext());
      layoutManager.setOrientation(1);
      this.ratioList.setLayoutManager(layoutManager);
      this.ratioList.addItemDecoration(new RecyclerView.ItemDecoration() {
         @Override
         public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if(parent.getChildPosition(view) != 0) {
               outRect.top = ViewDimens.dpToPx(10);
            }

         }
      });
      this.ratioList.setAdapter(ratioAdapter);
      ratioAdapter.setItems(RecordRatioAdapter.getRatioList());
      ratioAdapter.setItemSelectListener(new ClipShapeAdapter.ItemSelectListener() {
         @Override
         public void onItemSelected(int ratio) {
            RegionRecorderPanel.this.shapeMode = ratio;
            RegionRecorderPanel.this.applyRatioMode(ratio);
            RegionRecorderPanel.this.ratioList.setVisibility(GONE);
            RegionRecorderPanel.this.ratioButton.setVisibility(VISIBLE);
            RegionRecorderPanel.this.ratioButton.setImageResource(RecordRatioAdapter.getRatioIconRes(ratio));
         }
      });
   }

   /**
    * Opens the service's settings page, or shows a failure toast when GalnoNoService has no
    * instance.
    */
   protected void setupSettingButton() {
      this.settingButton = this.findViewById(R.id.setting_mode);
      this.settingButton.setDrawText(ResourceUtil.getString(R.string.menu_setting));
      this.settingButton.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
      this.settingButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            GalnoNoService service = GalnoNoService.getInstance();
            if(service != null) {
               service.showSettingPage(200);
            } else {
               ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
            }

         }
      });
   }

   /**
    * Re-adds the windows so that changed params take effect, but only while shown.
    */
   public void refreshWindows() {
      if(this.shown) {
         this.detachViews();
         this.attachViews();
      }
   }

   /**
    * Removes the four windows only if they are attached, and clears the flag either way.
    */
   private void detachViews() {
      if(this.windowsAttached) {
         AndroidUtils.removeViewImmediateSafe(this.windowManager, this);
         AndroidUtils.removeViewImmediateSafe(this.windowManager, this.moveButton);
         AndroidUtils.removeViewImmediateSafe(this.windowManager, this.closeButton);
         AndroidUtils.removeViewImmediateSafe(this.windowManager, this.helpButton);
      }

      this.windowsAttached = false;
   }

   private void showHelpButton() {
      this.helpButton.setVisibility(VISIBLE);
   }

}
