/*
 * Base for a guide page that shows a titled frame with a close button and step-specific animated
 * content, either embedded in another view or as a full-screen window. The constructor reads the
 * phone, hand and thumb sizes from resources; setScreenSize should run before createView, which
 * inflates the frame once, asks the subclass for content through createContent and sizes the title
 * area from screenHeight. show() does both for the window case and removes the window on Back, on
 * the close button or on a click. clearView drops the cached root so the next createView inflates
 * again.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GuidePage;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public abstract class GuideStepView implements GuidePage {
   protected final int thumbTop = 150;
   protected final int handTop = 300;
   protected final int durationShort = 300;
   protected final int durationLong = 450;
   protected int phoneHeight;
   protected int phoneWidth;
   protected int phoneTopPadding;
   protected int phoneScreenHeight;
   protected int phoneScreenWidth;
   protected int handWidth;
   protected int handHeight;
   protected int leftHandWidth;
   protected int leftHandHeight;
   protected int leftHandThumb;
   int topOffset;
   protected int screenWidth;
   protected int screenHeight;
   private View rootView;
   private TextView titleView;
   private TextView subTitleView;
   private ImageView closeButton;
   private View subTitleContainer;

   public GuideStepView() {
      this.phoneHeight = (int)ResourceUtil.getDimension2(R.dimen.guide_phone_height);
      this.phoneWidth = (int)ResourceUtil.getDimension2(R.dimen.guide_phone_width);
      this.phoneTopPadding = (int)ResourceUtil.getDimension2(R.dimen.guide_phone_top_padding);
      this.phoneScreenHeight = (int)ResourceUtil.getDimension2(R.dimen.guide_phone_screen_height);
      this.phoneScreenWidth = (int)ResourceUtil.getDimension2(R.dimen.guide_phone_screen_width);
      this.handWidth = (int)ResourceUtil.getDimension2(R.dimen.guide_hand_width);
      this.handHeight = (int)ResourceUtil.getDimension2(R.dimen.guide_hand_height);
      this.leftHandWidth = (int)ResourceUtil.getDimension2(R.dimen.guide_left_hand_width);
      this.leftHandHeight = (int)ResourceUtil.getDimension2(R.dimen.guide_left_hand_height);
      this.leftHandThumb = (int)ResourceUtil.getDimension2(R.dimen.guide_left_hand_thumb);
      this.topOffset = 0;
      this.rootView = null;
   }

   @Override
   public View createView(Context context, ViewGroup parent, boolean attachToRoot) {
      // The root is cached; until clearView runs, later calls return it unchanged and skip the
      // title sizing below.
      if (this.rootView == null) {
         LayoutInflater inflater = ThemeLayoutInflater.from(context);
         this.rootView = inflater.inflate(R.layout.new_guide_item_frame, parent, attachToRoot);
         View titleContainer = this.rootView.findViewById(R.id.v_title);
         this.titleView = (TextView)this.rootView.findViewById(R.id.tv_title);
         this.titleView.setText(this.getTitle());
         this.subTitleView = (TextView)this.rootView.findViewById(R.id.tv_sub_title);
         this.subTitleContainer = this.rootView.findViewById(R.id.sub_title_container);
         this.closeButton = (ImageView)this.rootView.findViewById(R.id.iv_close);
         // As a color int, -1 is opaque white, so the close icon is tinted white.
         this.closeButton.setColorFilter(-1);
         View content = this.createContent(context, inflater);
         if (content != null) {
            // The content may be cached by the subclass and still attached to an earlier root, so
            // it is detached first. Index 1 places it above the child that v_anim_content already
            // holds from the layout.
            AndroidUtils.removeFromParent(content);
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ((FrameLayout)this.rootView.findViewById(R.id.v_anim_content)).addView(content, 1, contentParams);
         }

         // Only sized once the screen size is known. Example at density 3: screenHeight 1920,
         // phone height 1200 and topOffset 0 (so 92dp = 276) leave 444, and the title gets
         // max(222, 90) = 222 px. If nothing is left, the layout's height is kept.
         if (this.screenHeight > 0) {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)titleContainer.getLayoutParams();
            int offset = 0;
            int space = this.screenHeight;
            int phoneHeightPx = (int)ResourceUtil.getDimension2(R.dimen.guide_phone_height);
            space -= phoneHeightPx;
            int top = this.topOffset;
            if (top > 0) {
               offset = top;
            } else {
               offset = ViewDimens.dpToPx(92);
            }

            space -= offset;
            if (space > 0) {
               titleParams.height = Math.max(space / 2, ViewDimens.dpToPx(30));
            }
         }
      }

      return this.rootView;
   }

   protected abstract View createContent(Context context, LayoutInflater inflater);

   @Override
   public void pause() {
      // Called by show() 100 ms after the window is added and by MainGuideUI2.playStep; before
      // createView it does nothing.
      if (this.rootView != null) {
         this.rootView.requestFocus();
      }

   }

   @Override
   public void reset() {
   }

   public void clearView() {
      this.rootView = null;
   }

   public final int getContentHeight() {
      // Screen height less 60dp, for example 1920 - 180 = 1740 at density 3.
      return this.screenHeight - ViewDimens.dpToPx(60);
   }

   protected final int getScreenWidth() {
      return this.screenWidth;
   }

   abstract String getSubTitle();

   int getXOffset() {
      return 0;
   }

   protected int[] getStepPosition(int width) {
      // x centers the phone screen in width and adds getXOffset; y is a fixed fraction of
      // phoneScreenHeight, truncated. Example: width 1080, phoneScreenWidth 600, phoneScreenHeight
      // 1000 gives {240, 518}.
      return new int[]{(width - this.phoneScreenWidth) / 2 + this.getXOffset(), (int)((float)this.phoneScreenHeight * 0.5187F)};
   }

   void setTopOffset(int topOffset) {
      this.topOffset = topOffset;
   }

   public void setCloseVisible(boolean visible) {
      // 0 and 8 are View.VISIBLE and View.GONE; closeButton exists only after createView has run.
      ImageView button = this.closeButton;
      byte visibility;
      if (visible) {
         visibility = 0;
      } else {
         visibility = 8;
      }

      button.setVisibility(visibility);
   }

   protected void setSubTitle(String text) {
      // subTitleView is looked up in createView before createContent is called, so subclasses may
      // set the subtitle from createContent.
      this.subTitleView.setText(text);
   }

   protected void setSubTitleVisible(boolean visible) {
      View container = this.subTitleContainer;
      byte visibility;
      if (visible) {
         visibility = 0;
      } else {
         visibility = 8;
      }

      container.setVisibility(visibility);
   }

   void setScreenSize(int width, int height) {
      this.screenWidth = width;
      this.screenHeight = height;
   }

   public void show(Context context) {
      // The screen size comes from the application context's display, not from the given context.
      DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
      this.setScreenSize(displayInfo.width, displayInfo.height);
      WindowManager windowManager = (WindowManager)context.getSystemService("window");
      FrameLayout container = new FrameLayout(context) {
         @Override
         public boolean dispatchKeyEvent(KeyEvent event) {
            // Back is consumed on both press and release, but the page is reset and the window
            // removed only on ACTION_DOWN, so one press removes it once.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
               if (event.getAction() == KeyEvent.ACTION_DOWN) {
                  GuideStepView.this.reset();
                  AndroidUtils.removeViewSafe(windowManager, this);
               }

               return true;
            } else {
               return super.dispatchKeyEvent(event);
            }
         }
      };
      // Top padding keeps the frame below the status bar.
      container.setPadding(0, DisplayUtil.getStatusBarHeight(context), 0, 0);
      // With attachToRoot true LayoutInflater returns the parent, so on a first inflation the view
      // returned and cached as rootView is the container itself and the listeners below cover the
      // whole window.
      View view = this.createView(context, container, true);
      view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            GuideStepView.this.reset();
            AndroidUtils.removeViewSafe(windowManager, container);
         }
      });
      // A click anywhere on the page dismisses it the same way as the close button.
      view.setClickable(true);
      view.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            GuideStepView.this.reset();
            AndroidUtils.removeViewSafe(windowManager, container);
         }
      });
      AndroidUtils.postToMainDelayed(new Runnable() {
         @Override
         public void run() {
            GuideStepView.this.pause();
         }
      }, 100L);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR), 66432, -2);
      params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
      // The window fills the screen from its top-left corner.
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.x = 0;
      params.y = 0;
      AndroidUtils.addViewToWindow(windowManager, container, params);
   }
}
