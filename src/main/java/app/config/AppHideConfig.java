/*
 * Holds per-app and per-activity hide settings plus global defaults. Entries live in hideCache,
 * keyed by package and activity joined with a comma. They are written to configPath as a
 * BinaryBundle list of items whenever a change has set dirty, while the global defaults live in
 * AppSettings2 preferences. Lookups try the package-and-activity key first, then the package
 * alone, then built-in package rules, and finally the global default. load must run before lookups
 * can return saved entries, since the cache starts empty.
 */
package app.config;

import app.util2.AndroidVersion;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.AppSettings2;

public abstract class AppHideConfig {
   /**
    * When true, getHideOption and getGlobalHideOption use the hide defaults instead of the
    * fullscreen ones, and setDefaultFullscreen writes the hide default.
    */
   public static final boolean enabled = DeviceUtils.isGalaxyS8();
   public static ArrayList optionLabels = null;
   /**
    * Fallback for getHideOption, read from the hide_icon_when_full_screen setting.
    */
   static int defaultFullscreen = 0;
   /**
    * Fallback for getDefaultHideOption, read from the global_app_default_hide setting.
    */
   static int defaultHide = 0;
   /**
    * Read from global_mode_hide_option; 0 is always turned into 1.
    */
   static int hideOption = 1;
   static int modeHideOption = 0;
   /**
    * Insertion-ordered, so save writes entries in the order they were first added; most accesses
    * synchronize on it.
    */
   static LinkedHashMap hideCache = new LinkedHashMap();
   public static String configPath;
   /**
    * Set by edits and cleared by load and save; save writes only when it is set.
    */
   static boolean dirty;
   /**
    * True after load found the config file; reloadIfChanged checks it.
    */
   public static boolean loaded;

   /**
    * Once a load has found the file, this returns false without checking again. Otherwise it loads
    * only when the file now exists and returns true in that case, so a file created after startup
    * is picked up.
    */
   public static boolean reloadIfChanged() {
      boolean ok = false;

      try {
         if (loaded) {
            return false;
         }

         File f = new File(configPath);
         if (f.exists() != loaded) {
            load();
            ok = true;
         }
      } catch (Exception e) {
      }

      return ok;
   }

   /**
    * && binds tighter than ||, so the PackageInstallerActivity check needs API level M or higher
    * while the two permission screens match at every level; the VPN case needs both the package
    * and android.app.Dialog.
    */
   public static boolean isSystemPermissionActivity(String packageName, String activityName) {
      return "com.android.packageinstaller.permission.ui.GrantPermissionsActivity".equals(activityName) || "com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(activityName) || AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M && "com.android.packageinstaller.PackageInstallerActivity".equals(activityName) || "com.android.vpndialogs".equals(packageName) && "android.app.Dialog".equals(activityName);
   }

   /**
    * System permission screens always get 3. An entry's fullscreen value of -1 means unset and
    * falls through to the package rules: packages starting with the game prefix get 1, and all
    * others get defaultFullscreen.
    */
   public static int getHideOption(String packageName, String activityName) {
      if (isSystemPermissionActivity(packageName, activityName)) {
         return 3;
      } else if (enabled) {
         return getDefaultHideOption(packageName, activityName);
      } else {
         AppHideEntry entry = null;
         synchronized (hideCache) {
            // An activity-specific entry wins over the package-wide one; with no activity, only
            // the package key is tried.
            if (TextUtils.isEmpty(activityName)) {
               entry = (AppHideEntry)hideCache.get(packageName);
            } else {
               entry = (AppHideEntry)hideCache.get(AndroidUtils.joinWithComma(packageName, activityName));
               if (entry == null) {
                  entry = (AppHideEntry)hideCache.get(packageName);
               }
            }
         }

         if (entry != null && entry.fullscreen != -1) {
            return entry.fullscreen;
         } else if (packageName != null && packageName.startsWith("com.galnono.android.game.")) {
            return 1;
         } else {
            return defaultFullscreen;
         }
      }
   }

   /**
    * Uses the same lookup as getHideOption but reads entry.hide. Without a set value, the keyboard
    * and status bar special keys get 4 and 1, game-prefix packages get 1, and all others get
    * defaultHide.
    */
   public static int getDefaultHideOption(String packageName, String activityName) {
      if (isSystemPermissionActivity(packageName, activityName)) {
         return 3;
      } else {
         AppHideEntry entry = null;
         synchronized (hideCache) {
            if (TextUtils.isEmpty(activityName)) {
               entry = (AppHideEntry)hideCache.get(packageName);
            } else {
               entry = (AppHideEntry)hideCache.get(AndroidUtils.joinWithComma(packageName, activityName));
               if (entry == null) {
                  entry = (AppHideEntry)hideCache.get(packageName);
               }
            }
         }

         if (entry != null && entry.hide != -1) {
            return entry.hide;
         } else if (packageName != null && packageName.equals("###FAKE##KEYBOARD##APP##KEY")) {
            return 4;
         } else if (packageName != null && packageName.equals("###FAKE##STATUSBAR##APP##KEY")) {
            return 1;
         } else {
            if (packageName != null && packageName.startsWith("com.galnono.android.game.")) {
               return 1;
            }

            return defaultHide;
         }
      }
   }

   /**
    * A null package gives null; otherwise this does the same two-step lookup as the option getters
    * and returns the entry itself.
    */
   public static AppHideEntry getEntry(String packageName, String activityName) {
      if (packageName == null) {
         return null;
      } else {
         synchronized (hideCache) {
            AppHideEntry entry;
            if (TextUtils.isEmpty(activityName)) {
               entry = (AppHideEntry)hideCache.get(packageName);
            } else {
               entry = (AppHideEntry)hideCache.get(AndroidUtils.joinWithComma(packageName, activityName));
               if (entry == null) {
                  entry = (AppHideEntry)hideCache.get(packageName);
               }
            }

            return entry;
         }
      }
   }

   /**
    * The list is a copy taken under the lock, but its elements are the cached objects, so changing
    * them changes the cache.
    */
   public static List getAllEntries() {
      List entries = new ArrayList();
      synchronized (hideCache) {
         entries.addAll(hideCache.values());
      }
      return entries;
   }

   /**
    * Built once; its index order 0 to 3 is the order getOptionLabel maps hide values onto.
    */
   public static List getOptionLabels() {
      if (optionLabels == null) {
         optionLabels = new ArrayList();
         optionLabels.add(ResourceUtil.getString(StringResources.icon_setting_show_float));
         optionLabels.add(ResourceUtil.getString(StringResources.icon_setting_show_line));
         optionLabels.add(ResourceUtil.getString(StringResources.icon_setting_hide_line));
         optionLabels.add(ResourceUtil.getString(StringResources.disabled_app));
      }

      return optionLabels;
   }

   public static int getModeHideOption() {
      return modeHideOption;
   }

   public static int getGlobalHideOption() {
      return enabled ? defaultHide : defaultFullscreen;
   }

   public static int getDefaultHide() {
      return defaultHide;
   }

   public static int getHideOptionMode() {
      return hideOption;
   }

   /**
    * 4 has its own label; any other value outside 0 to 3 falls back to label 0, so -1 gives the
    * first label.
    */
   public static String getOptionLabel(int hide) {
      if (hide == 4) {
         return ResourceUtil.getString(StringResources.auto);
      } else {
         if (hide < 0 || hide > 3) {
            hide = 0;
         }

         return (String)getOptionLabels().get(hide);
      }
   }

   /**
    * Checks only the exact package-and-activity key, with no fallback to the package entry.
    */
   public static boolean containsEntry(String packageName, String activityName) {
      return hideCache.containsKey(AndroidUtils.joinWithComma(packageName, activityName));
   }

   /**
    * 0 and 4 are not accepted here.
    */
   public static boolean isValidHideOption(int option) {
      return option == 1 || option == 2 || option == 3;
   }

   /**
    * Clears the cache before reading, so entries that are not in the file are gone afterwards. A
    * read failure leaves loaded false and the cache empty, and clearing dirty drops any unsaved
    * edits.
    */
   public static void load() {
      synchronized (hideCache) {
         (new File(PathUtils2.getAppDir() + "/data")).mkdirs();
         hideCache.clear();

         try {
            File f = new File(configPath);
            loaded = f.exists();
            if (loaded) {
               byte[] data = null;

               try {
                  data = FileUtils.readFileBytes(configPath);
               } catch (Exception e) {
                  loaded = false;
               }

               if (data != null) {
                  BinaryBundle bundle = BinaryBundle.parse(data);
                  BinaryBundle[] items = (BinaryBundle[])bundle.get("items", (Object)null);

                  for(int i = 0; items != null && i < items.length; ++i) {
                     AppHideEntry entry = fromJson(items[i]);
                     hideCache.put(AndroidUtils.joinWithComma(entry.pkg, entry.activity), entry);
                  }
               }
            }
         } catch (Exception e) {
         }

         dirty = false;
      }

      // Settings are read outside the lock, after the cache has been rebuilt.
      defaultHide = AppSettings2.getInstance().getIntPref("global_app_default_hide", 0);
      defaultFullscreen = AppSettings2.getInstance().getIntPref("hide_icon_when_full_screen", 0);
      hideOption = AppSettings2.getInstance().getIntPref("global_mode_hide_option", 1);
      if (hideOption == 0) {
         hideOption = 1;
      }

      modeHideOption = AppSettings2.getInstance().getIntPref("curr_global_mode_hide_option", 0);
   }

   /**
    * Empty strings are left out, so fromJson reads them back as null; missing ints come back as
    * -1.
    */
   private static BinaryBundle toJson(AppHideEntry entry) {
      BinaryBundle data = new BinaryBundle();
      data.putInt("hide", entry.hide);
      data.putInt("fullscreen", entry.fullscreen);
      if (!AndroidUtils.isEmpty(entry.pkg)) {
         data.putString("pkg", entry.pkg);
      }

      if (!AndroidUtils.isEmpty(entry.activity)) {
         data.putString("activity", entry.activity);
      }

      if (!AndroidUtils.isEmpty(entry.label)) {
         data.putString("label", entry.label);
      }

      return data;
   }

   private static AppHideEntry fromJson(BinaryBundle data) {
      AppHideEntry entry = new AppHideEntry();
      entry.hide = (Integer)data.get("hide", -1);
      entry.pkg = (String)data.get("pkg", (Object)null);
      entry.activity = (String)data.get("activity", (Object)null);
      entry.label = (String)data.get("label", (Object)null);
      entry.fullscreen = (Integer)data.get("fullscreen", -1);
      return entry;
   }

   /**
    * Removes only the exact key, then writes the file at once.
    */
   public static void removeEntry(String pkg, String activity) {
      synchronized (hideCache) {
         hideCache.remove(AndroidUtils.joinWithComma(pkg, activity));
         dirty = true;
      }

      save();
   }

   /**
    * Deletes the file directly instead of going through save, and leaves dirty and loaded as they
    * were.
    */
   public static void clearAll() {
      synchronized (hideCache) {
         hideCache.clear();
         File f = new File(configPath);
         f.delete();
      }
   }

   /**
    * dirty is cleared before writing, so a failed write is not retried until the next change. An
    * empty cache deletes the file instead of writing an empty list.
    */
   public static void save() {
      synchronized (hideCache) {
         if (dirty) {
            dirty = false;

            try {
               int i;
               if (hideCache.size() > 0) {
                  BinaryBundle[] data = new BinaryBundle[hideCache.size()];
                  i = 0;
                  Iterator iterator = hideCache.entrySet().iterator();

                  while (iterator.hasNext()) {
                     Map.Entry e = (Map.Entry)iterator.next();
                     data[i] = toJson((AppHideEntry)e.getValue());
                     ++i;
                  }

                  BinaryBundle json = new BinaryBundle();
                  json.putObjectArray("items", data);
                  FileUtils.writeBytesToPath(configPath, json.toBytes());
               } else {
                  new File(configPath).delete();
               }
            } catch (Exception ex) {
            }

         }
      }
   }

   /**
    * Scans for the key. If it is found, only the values that differ are updated and the label is
    * kept; if not, a new entry is added with -2 turned into -1. Example: putEntry(p, a, null, 2,
    * -2) on a new key stores hide 2 and fullscreen -1.
    */
   public static void putEntry(String packageName, String activityName, String name, int hide, int fullscreen) {
      synchronized (hideCache) {
         String key = AndroidUtils.joinWithComma(packageName, activityName);
         Iterator iterator = hideCache.entrySet().iterator();

         while (true) {
            Map.Entry p = null;
            do {
               if (!iterator.hasNext()) {
                  AppHideEntry entry = new AppHideEntry();
                  hideCache.put(key, entry);
                  dirty = true;
                  entry.hide = hide == -2 ? -1 : hide;
                  entry.fullscreen = fullscreen == -2 ? -1 : fullscreen;
                  entry.pkg = packageName;
                  entry.activity = activityName;
                  if (!AndroidUtils.isEmpty(name)) {
                     entry.label = name;
                  }
                  p = null;
                  break;
               }

               p = (Map.Entry)iterator.next();
            } while(!key.equals(p.getKey()));

            // This ends the loop after a new entry has been added; a match falls through to the
            // update below.
            if (!iterator.hasNext() && p == null) {
               break;
            }

            AppHideEntry entry = (AppHideEntry)p.getValue();
            // A key mapped to null is treated as missing: the scan runs out and a new entry
            // replaces it.
            if (entry == null) {
               continue;
            }

            // -2 leaves the current value unchanged.
            if (hide != -2 && hide != entry.hide) {
               entry.hide = hide;
               dirty = true;
            }

            if (fullscreen != -2 && fullscreen != entry.fullscreen) {
               entry.fullscreen = fullscreen;
               dirty = true;
            }
            break;
         }
      }

      // save writes only if something set dirty.
      save();
   }

   /**
    * Keys each entry by package name alone, so it serves as the package-wide fallback, and any
    * existing entry under that key is replaced whole. labels is read at the same index and must be
    * at least as long as packageNames.
    */
   public static void putEntries(List packageNames, List labels, int hide, int fullscreen) {
      synchronized (hideCache) {
         int i = 0;

         for(Iterator iterator = packageNames.iterator(); iterator.hasNext(); ++i) {
            String p = (String)iterator.next();
            AppHideEntry entry = new AppHideEntry();
            entry.hide = hide == -2 ? -1 : hide;
            entry.fullscreen = fullscreen == -2 ? -1 : fullscreen;
            entry.pkg = p;
            entry.label = (String)labels.get(i);
            hideCache.put(p, entry);
         }

         // Always marks dirty, even for an empty list, so save runs.
         dirty = true;
      }

      save();
   }

   /**
    * With temp set, the value lives only in memory and the next load restores the saved one.
    */
   public static void setModeHideOption(int option, boolean temp) {
      if (!temp) {
         AppSettings2.getInstance().setIntPref("curr_global_mode_hide_option", option);
      }

      modeHideOption = option;
   }

   /**
    * Writes the setting only when the value changes.
    */
   public static void setDefaultFullscreen(int hide) {
      if (enabled) {
         setDefaultHide(hide);
      } else if (defaultFullscreen != hide) {
         AppSettings2.getInstance().setIntPref("hide_icon_when_full_screen", hide);
         defaultFullscreen = hide;
      }

   }

   public static void setDefaultHide(int hide) {
      if (defaultHide != hide) {
         AppSettings2.getInstance().setIntPref("global_app_default_hide", hide);
         defaultHide = hide;
      }

   }

   /**
    * 0 becomes 1, as in load; temp works the same way as in setModeHideOption.
    */
   public static void setHideOptionMode(int option, boolean temp) {
      if (option == 0) {
         option = 1;
      }

      if (!temp) {
         AppSettings2.getInstance().setIntPref("global_mode_hide_option", option);
      }

      hideOption = option;
   }

   static {
      // load creates the data directory this path sits in.
      configPath = PathUtils2.getAppDir() + "/data/appHideCfg";
      dirty = false;
      loaded = false;
   }

   /**
    * hide and fullscreen use -1 for unset, which sends lookups on to the fallbacks.
    */
   public static class AppHideEntry {
      public String pkg;
      public String label;
      public String activity;
      public int hide = -1;
      public int fullscreen = -1;

      public boolean hasActivity() {
         return !TextUtils.isEmpty(this.activity);
      }
   }
}
