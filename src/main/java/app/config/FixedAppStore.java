/*
 * Keeps an ordered list of pinned app keys, each a package and activity joined by a comma, stored
 * in the fixedApps setting as @@@-joined text. Every public method calls load first, which reads
 * the setting once. Adding and removing change the list under its lock and rewrite the whole
 * setting, and forEachFixed visits keys in stored order.
 */
package app.config;

import java.util.ArrayList;

import app.util2.AndroidUtils;

import com.galnono.android.AppSettings2;

public abstract class FixedAppStore {
   private static ArrayList fixedApps = new ArrayList<>();
   private static boolean loaded = false;

   /**
    * A key already present is not added a second time, and the setting is not rewritten.
    */
   public static void addFixed(String pkg, String activity) {
      load();
      synchronized (fixedApps) {
         String key = AndroidUtils.joinWithComma(pkg, activity);
         if (fixedApps.contains(key)) {
            return;
         }

         fixedApps.add(key);
         save();
      }

   }

   public static boolean isFixed(String pkg, String activity) {
      load();
      synchronized (fixedApps) {
         String key = AndroidUtils.joinWithComma(pkg, activity);
         return fixedApps.contains(key);
      }
   }

   /**
    * The visitor's return value is ignored, so every key is visited, and the visitor runs while
    * the lock is held.
    */
   public static void forEachFixed(FixedAppVisitor visitor) {
      load();
      synchronized (fixedApps) {
         for(int i = 0; i < fixedApps.size(); ++i) {
            visitor.visit(i, (String)fixedApps.get(i));
         }

      }
   }

   public static void load() {
      if (!loaded) {
         // Set first, so the setting is read only once even when it holds nothing.
         loaded = true;
         synchronized (fixedApps) {
            fixedApps.clear();
            String fixedStr = AppSettings2.getInstance().getStringPref("fixedApps", "");
            if (!AndroidUtils.isEmpty(fixedStr)) {
               String[] fs = fixedStr.split("@@@");
               boolean needSave = false;

               // Entries without a comma are dropped and the list is saved again.
               for(int i = 0; i < fs.length; ++i) {
                  if (!fs[i].contains(",")) {
                     needSave = true;
                  } else {
                     fixedApps.add(fs[i]);
                  }
               }

               if (needSave) {
                  save();
               }
            }

         }
      }
   }

   public static void removeFixed(String pkg, String activity) {
      load();
      synchronized (fixedApps) {
         String key = AndroidUtils.joinWithComma(pkg, activity);
         if (!fixedApps.contains(key)) {
            return;
         }

         fixedApps.remove(key);
         save();
      }

   }

   private static void save() {
      synchronized (fixedApps) {
         StringBuilder sb = new StringBuilder();

         for(int i = 0; i < fixedApps.size(); ++i) {
            if (i > 0) {
               sb.append("@@@");
            }

            sb.append((String)fixedApps.get(i));
         }

         AppSettings2.getInstance().setStringPref("fixedApps", sb.toString());
      }

   }

   public interface FixedAppVisitor {
      boolean visit(int index, String key);
   }
}
