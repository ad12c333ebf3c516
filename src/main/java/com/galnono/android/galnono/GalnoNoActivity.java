/*
 * Shows the floating main window, FooMainWndUI, as the full-screen content of a normal activity.
 * attachMainWnd must run before the activity is created. It makes the window fill its parent,
 * detaches it, stores it statically, installs a WindowPlugin in FooApp and launches the activity,
 * whose onCreate sets that window as its content. The plugin then moves views that are being added
 * as windows into the main window and pushes each FloatWindow onto a static back stack, newest
 * first, which onBackPressed walks. The static flags pendingFront and stopped let onResume tell a
 * return from the background apart from a requested bring-to-front.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooMainWndUI;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindow;
import app.model.WindowPlugin;
import app.theme.ThemeManager2;
import usb.DeviceManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.FreeFormUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

public class GalnoNoActivity extends ImageSizeUtilsBase {
   /**
    * Index 0 holds the newest FloatWindow. Entries are added in onBeforeAdd and removed when their
    * view is updated or removed, or when they decline a back press.
    */
   private static List backStack = new ArrayList();
   /**
    * Set in onCreate and cleared in onDestroy. The plugin callbacks dereference it.
    */
   public static GalnoNoActivity instance = null;
   private static FooMainWndUI mainWnd = null;
   /**
    * Set by moveToFront and cleared on the next onResume, so that resume skips the restart path.
    */
   public static boolean pendingFront = false;
   public static boolean stopped = false;

   static List getBackStack() {
      return backStack;
   }

   static FooMainWndUI getMainWnd() {
      return mainWnd;
   }

   /**
    * An intent without front=true sends the task to the back at once. This is how
    * launchInstance(false) from attachMainWnd creates the activity without showing it.
    */
   private void handleIntent(Intent intent) {
      if(intent != null) {
         if(!intent.getBooleanExtra("front", false)) {
            moveToBack();
         }

      }
   }

   /**
    * The newest window handles back first. A window that returns false is dropped and the next one
    * is tried. Once the stack is empty, the service's main view decides, and false lets the
    * default back handling run.
    */
   private boolean dispatchBack() {
      while(!backStack.isEmpty()) {
         if(((FloatWindow)backStack.get(0)).handleBack()) {
            return true;
         }

         backStack.remove(0);
      }

      return FVMainUIService.getInstance().mainView.handleBack();
   }

   public static void attachMainWnd(FooMainWndUI wnd) {
      // A width and height of -1 mean MATCH_PARENT, so together with position 0,0 the window fills
      // the activity.
      WindowManager.LayoutParams params = wnd.wndParams;
      params.x = 0;
      params.y = 0;
      params.width = -1;
      params.height = -1;
      wnd.updateWindowLayout(true);
      wnd.setAdjustSizeIconVisibility(false);
      // A view can have only one parent, so the window is detached before the activity can set it
      // as content.
      ViewGroup parent = (ViewGroup)wnd.getParent();
      if(parent != null) {
         parent.removeView(wnd);
      }

      mainWnd = wnd;
      // The plugin is installed before the launch, so windows opened in the meantime are already
      // moved into the main window.
      installCallbacks();
      launchInstance(false);
   }

   // Routes floating window operations into this activity's content view
   private static void installCallbacks() {
      FooApp.windowPlugin = new WindowPlugin() {
         @Override
         public void onDetached() {
            GalnoNoActivity.getMainWnd().setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
            ThemeManager2.applyTransparentSystemBars(GalnoNoActivity.instance);
         }

         @Override
         public int getPriority() {
            return DisplayUtil.getStatusBarHeight(FooApp.context);
         }

         @Override
         public void onAttached(FloatWindow window) {
            try {
               // From Android P the cutout mode is set on the window attributes. Then
               // FLAG_FULLSCREEN is set and bit 1024 (SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) is added
               // to the decor view's visibility.
               if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                  WindowManager.LayoutParams attributes = GalnoNoActivity.instance.getWindow().getAttributes();
                  WindowCutout.setCutoutMode(attributes, 1);
                  GalnoNoActivity.instance.getWindow().setAttributes(attributes);
               }

               GalnoNoActivity.instance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
               View decorView = GalnoNoActivity.instance.getWindow().getDecorView();
               decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1024);
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

         @Override
         public void onWindowAdded(WindowManager manager, View view, WindowManager.LayoutParams params) {
         }

         @Override
         public void onWindowUpdated(WindowManager manager, View view) {
            GalnoNoActivity.getMainWnd().removeView(view);
            GalnoNoActivity.getBackStack().remove(view);
         }

         @Override
         public void onHide() {
            GalnoNoActivity.getMainWnd().setBackground(null);
         }

         // Returns true in both cases. The main window itself passes through untouched, while any
         // other view is moved into the main window with its own params, and a FloatWindow also
         // goes on top of the back stack.
         @Override
         public boolean onBeforeAdd(WindowManager manager, View view, WindowManager.LayoutParams params) {
            if(view == GalnoNoActivity.getMainWnd()) {
               return true;
            } else {
               AndroidUtils.removeFromParent(view);
               GalnoNoActivity.getMainWnd().addView(view, params);
               if(view instanceof FloatWindow) {
                  GalnoNoActivity.getBackStack().add(0, (FloatWindow)view);
               }

               return true;
            }
         }

         // The value is applied as the requested screen orientation, and it is ignored while no
         // instance exists.
         @Override
         public void onAlphaChanged(int orientation) {
            if(GalnoNoActivity.instance != null) {
               GalnoNoActivity.instance.setRequestedOrientation(orientation);
            }

         }

         @Override
         public void onShow() {
            GalnoNoActivity.getMainWnd().setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
         }

         @Override
         public void onWindowRemoved(WindowManager manager, View view) {
            GalnoNoActivity.getMainWnd().removeView(view);
            GalnoNoActivity.getBackStack().remove(view);
         }

         @Override
         public void onOwnerChanged(FloatWindow window) {
            try {
               GalnoNoActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               View decorView = GalnoNoActivity.instance.getWindow().getDecorView();
               // AND with -1025 clears only bit 1024, which reverses the layout-fullscreen change
               // made in onAttached.
               decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & -1025);
               ThemeManager2.applyTransparentSystemBars(GalnoNoActivity.instance);
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

         @Override
         public void onInteractionChanged(boolean moveToBack) {
            // true sends the task to the back and false finishes the activity. Both assume that an
            // instance exists.
            if(moveToBack) {
               GalnoNoActivity.instance.moveTaskToBack(true);
            } else {
               GalnoNoActivity.instance.finish();
            }

         }
      };
   }

   private static void launchInstance(boolean front) {
      try {
         Intent intent = new Intent();
         intent.setClass(FooApp.context, GalnoNoActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("front", front);
         Bundle bundle = null;
         // Freeform launch is used only when the device supports it and the galnono mode setting
         // is 2. The options bundle is passed both to startActivity and as an extra.
         if(FreeFormUtils.isFreeformSupported(FooApp.context) && AppSettings2.getInstance().getGalnonoMode() == 2) {
            bundle = FreeFormUtils.makeActivityOptions(false, FreeFormUtils.getFreeFormBounds()).toBundle();
            intent.putExtra("bundle", bundle);
            LogUtil.logDebug("GalnoNoActivity", "###freeform mode");
         }

         // The start goes through the application context, which is why NEW_TASK is added.
         FooApp.context.startActivity(intent, bundle);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void moveToBack() {
      LogUtil.logDebug("GalnoNoActivity", "toBack called");
      if(instance != null) {
         instance.moveTaskToBack(true);
      }

   }

   public static void moveToFront() {
      LogUtil.logDebug("GalnoNoActivity", "toFont called");
      pendingFront = true;
      launchInstance(true);
   }

   @Override
   public void onBackPressed() {
      if(!this.dispatchBack()) {
         super.onBackPressed();
      }

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      if(FVMainUIService.getInstance() != null) {
         FVMainUIService.getInstance().onConfigurationChanged(configuration);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      LogUtil.logDebug("GalnoNoActivity", "onCreate " + this.getIntent().getBooleanExtra("front", false));
      super.onCreate(savedInstanceState);
      // mainWnd must already be set by attachMainWnd. It is detached again because it may have
      // gained a parent since then.
      ViewGroup parent = (ViewGroup)mainWnd.getParent();
      if(parent != null) {
         parent.removeView(mainWnd);
      }

      mainWnd.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
      ThemeManager2.applyWindowInsetsPadding(this, mainWnd);
      this.setContentView(mainWnd);
      // This instance is registered in three static places that other code reads as the current
      // activity.
      FooApp.currentActivity = this;
      FVWebviewActivity.instance = this;
      instance = this;
      ThemeManager2.applyTransparentSystemBars(this);
      this.handleIntent(this.getIntent());
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      instance = null;
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.handleIntent(intent);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Runs only after an onStop, when the resume was not requested by moveToFront and the
      // service is not ready. In that case it switches the service to main and refreshes the
      // device list. Both flags are then reset whatever happened.
      if(!pendingFront && stopped && FVMainUIService.getInstance() != null && !FVMainUIService.getInstance().isReady()) {
         FVMainUIService.getInstance().switchToMain(false, true, null);
         DeviceManager.getInstance().refresh();
         LogUtil.logDebug("GalnoNoActivity", "###onresume to start");
      }

      pendingFront = false;
      stopped = false;
   }

   @Override
   protected void onStop() {
      super.onStop();
      stopped = true;
   }
}
