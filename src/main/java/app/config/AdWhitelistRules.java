/*
 * Keeps a host whitelist for ad filtering, built from two sources: rules the user adds, saved in
 * settings, and rules read from a downloaded whitelist file. Every public entry point calls
 * ensureLoaded first, which fills the lists once and merges them into activeRules. Each edit saves
 * its list and calls rebuildActive so that lookups see the change. isWhitelisted matches a URL's
 * host against activeRules; if no downloaded rules are present, it starts one background
 * fetchRemote, whose response is written to disk and merged in. Positions used by callers index
 * activeRules, where user rules come first.
 */
package app.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import adfilter.AdFilterManager;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.HttpUtils;
import app.util2.KeepAwakeManager;
import app.util2.TypedMap;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import json.JsonArray;
import parser.Parser;

public class AdWhitelistRules {
   static boolean initialized = false;
   /**
    * The user's own rules, persisted under webAdWhitelist; they occupy the front of activeRules,
    * so their indices are the same in both lists.
    */
   static List userRules = new ArrayList<>();
   /**
    * Rules parsed from the downloaded file's urls array; replaced only when that array is
    * non-empty.
    */
   static List urlRules = new ArrayList<>();
   /**
    * Downloaded patterns the user removed, persisted under webAdWhitelist_del.
    */
   static List deletedRules = new ArrayList<>();
   /**
    * Merged view read by lookups: all user rules, then the downloaded rules whose pattern is not
    * in deletedRules.
    */
   static List activeRules = new ArrayList<>();
   public String pattern;
   /**
    * Set only for wildcard rules; isWhitelisted reads it only when wildcard is true.
    */
   public String regex;
   public boolean wildcard = false;
   /**
    * Cached whitelist version; 0 means unknown, so getVersion looks it up again on each call until
    * it finds a positive value.
    */
   private static int version = 0;
   /**
    * Set once by isWhitelisted and never cleared here, so at most one background fetch starts from
    * there per process.
    */
   static boolean fetchScheduled = false;
   /**
    * Makes fetchRemote return at once while an earlier call is still running.
    */
   private static boolean downloading = false;

   /**
    * Patterns with * or ? match the whole host as a regex. Other patterns match the host or its
    * subdomains. The user list is persisted as @@@-joined patterns.
    */
   public static void addRule(String url) {
      ensureLoaded();
      AdWhitelistRules rule = new AdWhitelistRules();
      synchronized (userRules) {
         userRules.add(rule);
         rule.pattern = extractHost(url);
         rule.wildcard = rule.pattern.contains("*") || rule.pattern.contains("?");
         if (rule.wildcard) {
            rule.regex = toRegex(rule.pattern);
         }

         // Only patterns are persisted; parseRule recomputes wildcard and regex when the list is
         // loaded again.
         saveList("webAdWhitelist", userRules);
      }

      rebuildActive();
   }

   // Turns a pattern with * and ? wildcards into an anchored regular expression.
   private static String toRegex(String wildcard) {
      // Example: *.ads?.com becomes ^.*\.ads.\.com$. Characters other than *, ? and . are copied
      // unchanged.
      StringBuilder sb = new StringBuilder();
      sb.append('^');

      for (int i = 0; i < wildcard.length(); i++) {
         char c = wildcard.charAt(i);
         if (c == '*') {
            sb.append(".*");
         } else if (c == '?') {
            sb.append('.');
         } else if (c == '.') {
            sb.append("\\.");
         } else {
            sb.append(c);
         }
      }

      sb.append('$');
      return sb.toString();
   }

   public static void fetchRemote() {
      try {
         if (downloading) {
            return;
         }

         downloading = true;
         KeepAwakeManager.acquireAll();
         AndroidUtils.notifyTaskStart();
         // The request body is the device info plus the action getadwhitelistdata, serialized by
         // BinaryBundle and posted to StoragePaths.checkUrl.
         BinaryBundle data = new BinaryBundle();
         AndroidUtils.fillDeviceInfo(data);
         data.putString("action", "getadwhitelistdata");
         String response = HttpUtils.postForString(StoragePaths.checkUrl, data.toBytes());
         // saveToFile writes the response to the whitelist file and reloads urlRules and
         // activeRules from it; an empty response changes nothing.
         saveToFile(response);
      } catch (Exception e) {
      } finally {
         // Runs whether the request succeeded or failed, ending the task notice, releasing the
         // wake locks and clearing downloading.
         AndroidUtils.notifyTaskEnd();
         KeepAwakeManager.releaseAll();
         downloading = false;
      }
   }

   /**
    * index counts only user rules; any index outside userRules does nothing.
    */
   public static void updateRule(int index, String newUrl) {
      ensureLoaded();
      if (index >= 0 && index < userRules.size()) {
         AdWhitelistRules rule = (AdWhitelistRules)userRules.get(index);
         rule.pattern = extractHost(newUrl);
         rule.wildcard = rule.pattern.contains("*") || rule.pattern.contains("?");
         if (rule.wildcard) {
            rule.regex = toRegex(rule.pattern);
         }

         saveList("webAdWhitelist", userRules);
         rebuildActive();
      }
   }

   /**
    * position indexes activeRules, so it can refer to a user rule or a downloaded rule; an
    * out-of-range position gives null.
    */
   public static AdWhitelistRules getActiveRule(int position) {
      ensureLoaded();
      return position >= 0 && position < activeRules.size() ? (AdWhitelistRules)activeRules.get(position) : null;
   }

   /**
    * Checks three places in order: the cached field, the adWhitelistVersion setting, and then the
    * version key of the whitelist file, which is then saved to the setting. Any failure keeps the
    * current value, which is 0 when nothing was found.
    */
   public static int getVersion() {
      try {
         if (version > 0) {
            return version;
         }

         version = AppSettings2.getInstance().getIntPref("adWhitelistVersion", 0);
         if (version > 0) {
            return version;
         }

         String content = FileUtils.readFileText(new File(AdFilterManager.whitelistFile));
         Map data = (Map)(new Parser()).parseString(content);
         version = TypedMap.getIntFrom(data, "version", 0);
         AppSettings2.getInstance().setIntPref("adWhitelistVersion", version);
      } catch (Exception e) {
      }

      return version;
   }

   public static List getActiveRules() {
      ensureLoaded();
      return activeRules;
   }

   public static String extractHost(String url) {
      if (url == null) {
         return null;
      } else {
         if (url.startsWith("http://")) {
            url = url.substring(7);
         } else if (url.startsWith("https://")) {
            url = url.substring(8);
         }

         int slash = url.indexOf("/");
         return slash < 0 ? url : url.substring(0, slash);
      }
   }

   /**
    * Non-wildcard rules match the host or its subdomains, so rule b.com matches x.b.com but not
    * ab.com. Matching is case-sensitive. A null or empty host is never whitelisted.
    */
   public static boolean isWhitelisted(String url) {
      ensureLoaded();
      String host = extractHost(url);
      if (AndroidUtils.isEmpty(host)) {
         // This return comes before the try, so an empty host never triggers the background fetch.
         return false;
      } else {
         try {
            synchronized (activeRules) {
               if (activeRules.size() > 0) {
                  for(int i = 0; i < activeRules.size(); ++i) {
                     AdWhitelistRules rule = (AdWhitelistRules)activeRules.get(i);
                     if (rule.wildcard) {
                        if (host.matches(rule.regex)) {
                           return true;
                        }
                     } else if (host.equals(rule.pattern) || host.endsWith("." + rule.pattern)) {
                        return true;
                     }
                  }
               }

               return false;
            }
         } finally {
            // Download the remote list once if it has not been loaded yet.
            if (urlRules.size() == 0 && !fetchScheduled) {
               // Set before the thread starts, so later calls do not start another one.
               fetchScheduled = true;
               new Thread(AdWhitelistRules::fetchRemote).start();
            }

         }

      }
   }

   /**
    * Compares patterns ignoring case and returns true at the first deleted rule with the same
    * pattern.
    */
   static boolean containsDeleted(AdWhitelistRules rule) {
      synchronized (deletedRules) {
         Iterator iterator = deletedRules.iterator();

         while (true) {
            if (!iterator.hasNext()) {
               return false;
            }

            AdWhitelistRules del = (AdWhitelistRules)iterator.next();
            if (del.pattern.equalsIgnoreCase(rule.pattern)) {
               break;
            }
         }

         return true;
      }
   }

   /**
    * Positions at or past the user rule count point at downloaded rules, which removeRule hides
    * instead of deleting.
    */
   public static boolean isDeletedIndex(int position) {
      return position >= userRules.size();
   }

   /**
    * Loads the user rules, the deletions and the downloaded file once per process, then builds
    * activeRules.
    */
   private static void ensureLoaded() {
      if (!initialized) {
         // initialized is set before loading because rebuildActive and saveList call ensureLoaded
         // again; if it were set afterwards, rebuildActive would recurse without end.
         initialized = true;
         loadList("webAdWhitelist", userRules);
         loadList("webAdWhitelist_del", deletedRules);
         loadFromFile();
         rebuildActive();
      }
   }

   /**
    * Reads an @@@-joined setting into targetList. A missing or empty setting leaves the list as it
    * was, and parseRule drops empty parts.
    */
   static void loadList(String preferenceKey, List targetList) {
      String value = AppSettings2.getInstance().getStringPref(preferenceKey, null);
      if (!AndroidUtils.isEmpty(value)) {
         synchronized (targetList) {
            targetList.clear();
            String[] parts = value.split("@@@");

            for(int i = 0; i < parts.length; ++i) {
               AdWhitelistRules rule = parseRule(parts[i]);
               if (rule != null) {
                  targetList.add(rule);
               }
            }

         }
      }
   }

   /**
    * Reads the whitelist file as JSON holding a version number and a urls array of strings.
    */
   private static void loadFromFile() {
      try {
         String content = FileUtils.readFileTextEncoded(new File(AdFilterManager.whitelistFile), "UTF-8");
         Map data = (Map)(new Parser()).parseString(content);
         int savedVersion = TypedMap.getIntFrom(data, "version", 0);
         int prefVersion = AppSettings2.getInstance().getIntPref("adWhitelistVersion", 0);
         // When the file version differs from the setting, both the cached version and the setting
         // are updated.
         if (savedVersion != prefVersion) {
            version = savedVersion;
            AppSettings2.getInstance().setIntPref("adWhitelistVersion", version);
         }

         JsonArray arr = (JsonArray)data.get("urls");
         // A missing or empty urls array keeps the downloaded rules that are already loaded.
         if (arr != null && arr.size() != 0) {
            synchronized (urlRules) {
               urlRules.clear();

               for(int i = 0; i < arr.size(); ++i) {
                  // A bad entry is skipped without stopping the rest.
                  try {
                     AdWhitelistRules rule = parseRule((String)arr.get(i));
                     if (rule != null) {
                        urlRules.add(rule);
                     }
                  } catch (Exception e) {
                  }
               }

            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Order matters: putting user rules first keeps their indices equal in userRules and
    * activeRules, which removeRule and isDeletedIndex depend on.
    */
   static void rebuildActive() {
      ensureLoaded();
      synchronized (activeRules) {
         activeRules.clear();
         activeRules.addAll(userRules);

         for(int i = 0; i < urlRules.size(); ++i) {
            if (!containsDeleted((AdWhitelistRules)urlRules.get(i))) {
               activeRules.add((AdWhitelistRules)urlRules.get(i));
            }
         }

      }
   }

   /**
    * A null or empty content is ignored, leaving the existing file and rules in place; errors are
    * swallowed.
    */
   public static void saveToFile(String content) {
      try {
         if (!(new File(AdFilterManager.dataDir)).exists()) {
            (new File(AdFilterManager.dataDir)).mkdirs();
         }

         if (!AndroidUtils.isEmpty(content)) {
            FileUtils.writeStringWithCharsetName(new File(AdFilterManager.whitelistFile), content, "UTF-8");
            loadFromFile();
            rebuildActive();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Builds a rule the same way addRule does; null or empty input gives null so that callers can
    * skip it.
    */
   private static AdWhitelistRules parseRule(String value) {
      if (AndroidUtils.isEmpty(value)) {
         return null;
      } else {
         AdWhitelistRules rule = new AdWhitelistRules();
         rule.pattern = extractHost(value);
         rule.wildcard = rule.pattern.contains("*") || rule.pattern.contains("?");
         if (rule.wildcard) {
            rule.regex = toRegex(rule.pattern);
         }

         return rule;
      }
   }

   /**
    * position indexes activeRules. A user rule is removed and the user list is saved. A downloaded
    * rule is added to deletedRules, that list is saved, and rebuildActive then leaves the rule
    * out. Example: with 2 user rules and 3 downloaded ones, position 3 hides the second downloaded
    * rule.
    */
   public static void removeRule(int position) {
      ensureLoaded();
      synchronized (userRules) {
         if (position >= 0 && position < activeRules.size()) {
            if (position < userRules.size()) {
               userRules.remove(position);
               saveList("webAdWhitelist", userRules);
            } else {
               AdWhitelistRules removed = (AdWhitelistRules)activeRules.get(position);
               synchronized (deletedRules) {
                  deletedRules.add(removed);
               }

               saveList("webAdWhitelist_del", deletedRules);
            }

            rebuildActive();
         }
      }
   }

   /**
    * Joins patterns with @@@; an empty list stores an empty string, which loadList reads back as
    * no entries.
    */
   private static void saveList(String key, List list) {
      ensureLoaded();
      StringBuilder sb = new StringBuilder();

      for(int i = 0; i < list.size(); ++i) {
         if (i > 0) {
            sb.append("@@@");
         }

         sb.append(((AdWhitelistRules)list.get(i)).pattern);
      }

      AppSettings2.getInstance().setStringPref(key, sb.toString());
   }
}
