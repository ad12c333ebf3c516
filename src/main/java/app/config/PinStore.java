/*
 * Holds a process-wide list of pin records, each tied to a display position, plus a list of hidden
 * apps, and stores both in one BinaryBundle file at pinConfigPath. load() rebuilds both lists from
 * that file, clears the bitmap caches and then adds the predefined action pins. The put, remove
 * and hide methods edit the lists under the pins lock, set dirty when they change something and
 * call save(), which rewrites the whole file only while dirty is set. Image and widget pins also
 * own a PNG file beside the config and a cached Bitmap keyed by display position, and the put and
 * remove methods keep these in step. The pins list is the lock for both lists and for dirty, while
 * each bitmap cache has its own lock.
 */
package app.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.galnono.android.AppSettings2;

import java.io.File;
import java.util.ArrayList;

import app.util2.BinaryBundle;
import app.util2.ImageUtils;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.AndroidUtils;
import app.widget.SysWidgetManager;

/**
 * Declared abstract with only static members, so it acts as a static holder and cannot be
 * instantiated.
 */
public abstract class PinStore {
    /**
     * type is the numeric kind code that toDict and fromDict switch on: 1 app, 2 URL, 3 lucky app,
     * 4 image, 5 bookmark, 6 action and 7 widget, as the put methods set them. dispPos is the slot
     * that every lookup and both bitmap caches use as their key.
     */
    public abstract static class PinItem {
        public int type;
        public int dispPos;
    }

    public static class ActionPin extends PinItem {
        public int action;
        public String arg1;
    }

    public static class AppPin extends PinItem {
        public String pkg;
        public String activity;
        /**
         * Part of an app pin's identity in removeAppPin and findAppPinId; putLuckyApp always
         * stores 0 here.
         */
        public int luckyType;
    }

    public static class ImagePin extends PinItem {
        /**
         * Absolute path of the PNG that putImagePin writes, built from pinConfigPath and the
         * display position.
         */
        public String icon;
        public String uri;
        public String title;
    }

    public static class UrlPin extends PinItem {
        public String title;
        public String url;
    }

    public static class BookmarkPin extends PinItem {
        public String path;
        public String title;
        public String bookmarkType;
    }

    public static class WidgetPin extends PinItem {
        public String icon;
        /**
         * Released through SysWidgetManager when the pin is removed, or replaced by anything other
         * than a widget pin with the same id.
         */
        public int appWidgetId;
        public String title;
    }

    /**
     * Also the prefix for pin icon files: for dispPos 3 the icon path is pinConfigPath + "_3.png".
     */
    public static String pinConfigPath = PathUtils2.getAppDir() + "/data/pinCfg";
    /**
     * fromDict moves every stored icon path into this directory.
     */
    public static String dataDir = PathUtils2.getAppDir() + "/data";
    /**
     * Raw list of PinItem that also serves as the monitor for hiddenApps and dirty. The lookup and
     * remove methods drop any null entry they meet.
     */
    public static ArrayList pins = new ArrayList<>();
    /**
     * Set by each change and cleared by save(), which writes only while it is set.
     */
    static boolean dirty = false;
    /**
     * AppPin records with dispPos 0; hideApp and isAppHidden match them by package name alone.
     */
    public static ArrayList hiddenApps = new ArrayList<>();
    /**
     * Whether the config file existed at the last load; load also clears it when reading the file
     * throws.
     */
    public static boolean pinFileExists = false;
    /**
     * Maps dispPos to the decoded Bitmap of an image pin. loadImage fills it lazily, and every
     * access locks the cache itself.
     */
    public static SparseArray iconCache = new SparseArray<>();
    public static SparseArray widgetCache = new SparseArray<>();

    public static int getPinCount() {
        // Guards against a null list before it is used as a lock.
        if (pins == null) {
            return 0;
        }
        synchronized (pins) {
            return pins.size();
        }
    }

    // Converts a legacy "pos" value into a display position.
    private static int mapPosition(int i) {
        // Legacy positions 0, 1 and 2 become 1, 2 and 3. Position 3 becomes 7 and 10 becomes 14,
        // so display slots 4 to 6 never come from a legacy value.
        return i < 3 ? i + 1 : i + 4;
    }

    // Releases the widget id of a widget pin at pos that is about to be replaced by item.
    private static void releaseReplacedWidget(int pos, PinItem item) {
        // The caller must hold the pins lock and pos must be a valid index.
        Object old = pins.get(pos);
        // The widget id is kept only when the new item is a widget pin with the same id, so
        // re-putting the same widget does not release it. A failure in deleteWidgetId is printed
        // and does not stop the replacement.
        if (old instanceof WidgetPin && !(item instanceof WidgetPin && ((WidgetPin) item).appWidgetId == ((WidgetPin) old).appWidgetId)) {
            try {
                SysWidgetManager.getInstance().deleteWidgetId(((WidgetPin) old).appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads in one case only: the file was missing at the last load and exists now. Once
     * pinFileExists is true, this returns false without checking the disk.
     */
    public static boolean reloadIfChanged() {
        try {
            if (pinFileExists) {
                return false;
            }
            // pinFileExists is false here, so this holds exactly when the file is still absent.
            if (new File(pinConfigPath).exists() == pinFileExists) {
                return false;
            }
            load();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shared by putAppPin (type 1) and putLuckyApp (type 3). The scan finds the first pin at
     * dispPos. A match is replaced at the same index, so list order is kept; otherwise the new pin
     * is appended. The change is saved at once.
     */
    private static void putAppPinOfType(int dispPos, String pkg, String activity, int type, int luckyType) {
        int pos;
        synchronized (pins) {
            pos = 0;
            while (pos < pins.size() && ((PinItem) pins.get(pos)).dispPos != dispPos) {
                pos++;
            }
            AppPin item = new AppPin();
            item.type = type;
            item.dispPos = dispPos;
            item.pkg = pkg;
            item.activity = activity;
            item.luckyType = luckyType;
            if (pos >= pins.size()) {
                pins.add(item);
            } else {
                releaseReplacedWidget(pos, item);
                pins.set(pos, item);
            }
            dirty = true;
            // save() takes the pins lock again, which is allowed because Java monitors are
            // reentrant.
            save();
        }
    }

    public static void putAppPin(int dispPos, String pkg, String activity, int luckyType) {
        putAppPinOfType(dispPos, pkg, activity, 1, luckyType);
    }

    public static void putLuckyApp(int dispPos, String pkg, String activity) {
        putAppPinOfType(dispPos, pkg, activity, 3, 0);
    }

    /**
     * Same replace-or-append steps as putAppPinOfType, with type 2.
     */
    public static void putUrlPin(int dispPos, String url, String title) {
        int pos;
        synchronized (pins) {
            pos = 0;
            while (pos < pins.size() && ((PinItem) pins.get(pos)).dispPos != dispPos) {
                pos++;
            }
            UrlPin item = new UrlPin();
            item.type = 2;
            item.dispPos = dispPos;
            item.url = url;
            item.title = title;
            if (pos >= pins.size()) {
                pins.add(item);
            } else {
                releaseReplacedWidget(pos, item);
                pins.set(pos, item);
            }
            dirty = true;
            save();
        }
    }

    /**
     * The type argument is stored as bookmarkType; the pin's own type is always 5.
     */
    public static void putBookmarkPin(int dispPos, String path, String title, String type) {
        int pos;
        synchronized (pins) {
            pos = 0;
            while (pos < pins.size() && ((PinItem) pins.get(pos)).dispPos != dispPos) {
                pos++;
            }
            BookmarkPin item = new BookmarkPin();
            item.type = 5;
            item.dispPos = dispPos;
            item.path = path;
            item.title = title;
            item.bookmarkType = type;
            if (pos >= pins.size()) {
                pins.add(item);
            } else {
                releaseReplacedWidget(pos, item);
                pins.set(pos, item);
            }
            dirty = true;
            save();
        }
    }

    /**
     * Writes the bitmap to the pin's PNG before the list is updated. The PNG path depends only on
     * dispPos, so putting again at the same slot overwrites the old file.
     */
    public static void putImagePin(int dispPos, String uri, String title, Bitmap bitmap) {
        int pos;
        synchronized (pins) {
            pos = 0;
            while (pos < pins.size() && ((PinItem) pins.get(pos)).dispPos != dispPos) {
                pos++;
            }
            ImagePin item = new ImagePin();
            item.type = 4;
            item.dispPos = dispPos;
            item.icon = pinConfigPath + "_" + dispPos + ".png";
            // Holding iconCache while writing and evicting stops loadImage, which decodes under
            // the same lock, from reading a half-written file. It also stops loadImage from
            // reinstating the old bitmap.
            synchronized (iconCache) {
                ImageUtils.saveBitmap(bitmap, item.icon, Bitmap.CompressFormat.PNG, 100);
                iconCache.remove(dispPos);
            }
            item.uri = uri;
            item.title = title;
            if (pos >= pins.size()) {
                pins.add(item);
            } else {
                releaseReplacedWidget(pos, item);
                pins.set(pos, item);
            }
            dirty = true;
            save();
        }
    }

    /**
     * Uses the same file name scheme as image pins, so an image pin and a widget pin at the same
     * dispPos share one PNG path. The cached bitmap is kept in widgetCache instead.
     */
    public static void putWidgetPin(int dispPos, int appWidgetId, String title, Bitmap bitmap) {
        int pos;
        synchronized (pins) {
            pos = 0;
            while (pos < pins.size() && ((PinItem) pins.get(pos)).dispPos != dispPos) {
                pos++;
            }
            WidgetPin item = new WidgetPin();
            item.type = 7;
            item.dispPos = dispPos;
            item.icon = pinConfigPath + "_" + dispPos + ".png";
            synchronized (widgetCache) {
                ImageUtils.saveBitmap(bitmap, item.icon, Bitmap.CompressFormat.PNG, 100);
                widgetCache.remove(dispPos);
            }
            item.appWidgetId = appWidgetId;
            item.title = title;
            if (pos >= pins.size()) {
                pins.add(item);
            } else {
                releaseReplacedWidget(pos, item);
                pins.set(pos, item);
            }
            dirty = true;
            save();
        }
    }

    /**
     * Type 6; arg1 may be null, and toDict then leaves it out of the file.
     */
    public static void putActionPin(int dispPos, int action, String arg1) {
        int pos;
        synchronized (pins) {
            pos = 0;
            while (pos < pins.size() && ((PinItem) pins.get(pos)).dispPos != dispPos) {
                pos++;
            }
            ActionPin item = new ActionPin();
            item.type = 6;
            item.dispPos = dispPos;
            item.action = action;
            item.arg1 = arg1;
            if (pos >= pins.size()) {
                pins.add(item);
            } else {
                releaseReplacedWidget(pos, item);
                pins.set(pos, item);
            }
            dirty = true;
            save();
        }
    }

    /**
     * Each batch has its own settings flag. The flag is set before its pins are put, and once set
     * the batch is skipped on later loads. Any pins already at those slots are replaced. This runs
     * from load() with the pins lock held, and each put saves on its own.
     */
    private static void addPredefinedPins() {
        if (!AppSettings2.getInstance().getBoolean("predefinedpinAdded", false)) {
            AppSettings2.getInstance().setBooleanPref("predefinedpinAdded", true);
            putActionPin(0, 13, null);
            putActionPin(6, 16, null);
            putActionPin(7, 17, null);
            putActionPin(5, 15, null);
        }
        if (!AppSettings2.getInstance().getBoolean("predefinedpinPaint", false)) {
            AppSettings2.getInstance().setBooleanPref("predefinedpinPaint", true);
            putActionPin(8, 52, null);
            putActionPin(13, 44, null);
        }
    }

    /**
     * Clears both lists and both caches before reading, so nothing from the previous state
     * survives. If reading the file throws, pinFileExists becomes false and only the predefined
     * pins are added. An exception while parsing is swallowed and skips addPredefinedPins.
     */
    public static boolean load() {
        synchronized (pins) {
            // Makes sure the data directory exists so a later save() can write the config and icon
            // files.
            new File(PathUtils2.getAppDir() + "/data").mkdirs();
            pins.clear();
            hiddenApps.clear();
            synchronized (iconCache) {
                iconCache.clear();
            }
            synchronized (widgetCache) {
                widgetCache.clear();
            }
            try {
                pinFileExists = new File(pinConfigPath).exists();
                if (pinFileExists) {
                    byte[] bytes = null;
                    try {
                        bytes = FileUtils.readFileBytes(pinConfigPath);
                    } catch (Exception e) {
                        pinFileExists = false;
                    }
                    if (bytes != null) {
                        BinaryBundle bundle = BinaryBundle.parse(bytes);
                        // A missing "items" key, such as in a file saved with no pins, leaves the
                        // pin list empty.
                        BinaryBundle[] pinsArray = (BinaryBundle[]) bundle.get("items", null);
                        if (pinsArray != null) {
                            for (int i = 0; i < pinsArray.length; i++) {
                                // fromDict returns null for an unknown type, and such records are
                                // skipped.
                                PinItem item = fromDict(pinsArray[i]);
                                if (item != null) {
                                    pins.add(item);
                                }
                            }
                        }
                        // Hidden apps are stored as app pin records; each one is cast to AppPin.
                        BinaryBundle[] hiddenArray = (BinaryBundle[]) bundle.get("hideApps", null);
                        if (hiddenArray != null) {
                            for (int i = 0; i < hiddenArray.length; i++) {
                                hiddenApps.add((AppPin) fromDict(hiddenArray[i]));
                            }
                        }
                    }
                }
                addPredefinedPins();
            } catch (Exception e) {
            }
            // Cleared because the lists now match the file, and the predefined puts have already
            // saved their own changes.
            dirty = false;
        }
        return false;
    }

    /**
     * Removes every type 1 pin and every hidden entry for pkg; lucky app pins (type 3) are left in
     * place. Setting the index to -1 restarts the scan from 0 after a removal. For a null entry,
     * i-- cancels the i++, so the next element, now at the same index, is checked.
     */
    public static void removePackage(String pkg) {
        synchronized (pins) {
            boolean changed = false;
            int i = 0;
            while (i < pins.size()) {
                PinItem pin = (PinItem) pins.get(i);
                if (pin == null) {
                    pins.remove(i);
                    save();
                    i--;
                    changed = true;
                } else if (pin.type == 1 && ((AppPin) pin).pkg.equals(pkg)) {
                    pins.remove(i);
                    changed = true;
                    i = -1;
                }
                i++;
            }
            int j = 0;
            while (j < hiddenApps.size()) {
                if (((AppPin) hiddenApps.get(j)).pkg.equals(pkg)) {
                    hiddenApps.remove(j);
                    changed = true;
                    j = -1;
                }
                j++;
            }
            if (changed) {
                dirty = true;
                save();
            }
        }
    }

    /**
     * Writes type and dispPos, then the fields for that type; an unknown type gets only these two
     * keys. An empty activity or arg1 is left out, so fromDict reads it back as null. The widget
     * id key "appwidgetid" is lower case and must match fromDict.
     */
    private static BinaryBundle toDict(PinItem pin) {
        BinaryBundle d = new BinaryBundle();
        d.putInt("type", pin.type);
        d.putInt("dispPos", pin.dispPos);
        switch (pin.type) {
            case 1:
            case 3:
                AppPin p = (AppPin) pin;
                d.putString("pkg", p.pkg);
                if (!AndroidUtils.isEmpty(p.activity)) {
                    d.putString("activity", p.activity);
                }
                d.putInt("luckyType", p.luckyType);
                return d;
            case 2:
                UrlPin p2 = (UrlPin) pin;
                d.putString("url", p2.url);
                d.putString("title", p2.title);
                return d;
            case 4:
                ImagePin p3 = (ImagePin) pin;
                d.putString("icon", p3.icon);
                d.putString("uri", p3.uri);
                d.putString("title", p3.title);
                return d;
            case 5:
                BookmarkPin p4 = (BookmarkPin) pin;
                d.putString("path", p4.path);
                d.putString("title", p4.title);
                d.putString("bookmarkType", p4.bookmarkType);
                return d;
            case 6:
                ActionPin p5 = (ActionPin) pin;
                d.putInt("action", p5.action);
                if (!AndroidUtils.isEmpty(p5.arg1)) {
                    d.putString("arg1", p5.arg1);
                    break;
                }
                break;
            case 7:
                WidgetPin p6 = (WidgetPin) pin;
                d.putString("icon", p6.icon);
                d.putInt("appwidgetid", p6.appWidgetId);
                d.putString("title", p6.title);
                break;
        }
        return d;
    }

    private static PinItem fromDict(BinaryBundle d) {
        // A record without a type reads as 0, which falls to the default case and gives null.
        int type = ((Integer) d.get("type", 0)).intValue();
        int pos = ((Integer) d.get("pos", -1)).intValue();
        int dispPos = ((Integer) d.get("dispPos", -1)).intValue();
        // The legacy "pos" key is used only when "dispPos" is missing: pos 4 gives dispPos 8. With
        // both missing the pin gets -1, which getPin never matches.
        if (dispPos == -1 && pos != -1) {
            dispPos = mapPosition(pos);
        }
        switch (type) {
            case 1:
            case 3:
                AppPin pin = new AppPin();
                pin.type = type;
                pin.dispPos = dispPos;
                pin.pkg = (String) d.get("pkg", null);
                pin.activity = (String) d.get("activity", null);
                pin.luckyType = ((Integer) d.get("luckyType", 0)).intValue();
                return pin;
            case 2:
                UrlPin pin2 = new UrlPin();
                pin2.type = type;
                pin2.dispPos = dispPos;
                pin2.url = (String) d.get("url", null);
                pin2.title = (String) d.get("title", null);
                return pin2;
            case 4:
                ImagePin pin3 = new ImagePin();
                pin3.type = type;
                pin3.dispPos = dispPos;
                pin3.icon = (String) d.get("icon", null);
                // Only the file name of the stored path is kept: "/some/dir/pinCfg_3.png" becomes
                // dataDir + "/pinCfg_3.png".
                if (pin3.icon != null) {
                    pin3.icon = dataDir + "/" + PathUtils2.getName(pin3.icon);
                }
                pin3.uri = (String) d.get("uri", null);
                pin3.title = (String) d.get("title", null);
                return pin3;
            case 5:
                BookmarkPin pin4 = new BookmarkPin();
                pin4.type = type;
                pin4.dispPos = dispPos;
                pin4.path = (String) d.get("path", null);
                pin4.title = (String) d.get("title", null);
                pin4.bookmarkType = (String) d.get("bookmarkType", null);
                return pin4;
            case 6:
                ActionPin pin5 = new ActionPin();
                pin5.type = type;
                pin5.dispPos = dispPos;
                pin5.action = ((Integer) d.get("action", 0)).intValue();
                pin5.arg1 = (String) d.get("arg1", null);
                return pin5;
            case 7:
                WidgetPin pin6 = new WidgetPin();
                pin6.type = type;
                pin6.dispPos = dispPos;
                pin6.icon = (String) d.get("icon", null);
                if (pin6.icon != null) {
                    pin6.icon = dataDir + "/" + PathUtils2.getName(pin6.icon);
                }
                pin6.appWidgetId = ((Integer) d.get("appwidgetid", 0)).intValue();
                pin6.title = (String) d.get("title", null);
                return pin6;
            // Unknown types give null, which load() skips.
            default:
                return null;
        }
    }

    /**
     * Removes every pin at dispPos, restarting the scan after each removal. For an image pin it
     * evicts the cached bitmap and deletes the PNG; for a widget pin it does the same and releases
     * the widget id. Errors in this cleanup are ignored or printed. The final save() writes only
     * if something was removed.
     */
    public static void removePin(int dispPos) {
        synchronized (pins) {
            int i = 0;
            while (i < pins.size()) {
                PinItem pin = (PinItem) pins.get(i);
                if (pin == null) {
                    pins.remove(i);
                    dirty = true;
                    save();
                    i--;
                } else if (pin.dispPos == dispPos) {
                    pins.remove(i);
                    dirty = true;
                    if (pin instanceof ImagePin) {
                        try {
                            synchronized (iconCache) {
                                iconCache.remove(dispPos);
                                new File(((ImagePin) pin).icon).delete();
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (pin instanceof WidgetPin) {
                        try {
                            synchronized (widgetCache) {
                                widgetCache.remove(dispPos);
                                new File(((WidgetPin) pin).icon).delete();
                            }
                            SysWidgetManager.getInstance().deleteWidgetId(((WidgetPin) pin).appWidgetId);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    i = -1;
                }
                i++;
            }
            save();
        }
    }

    /**
     * Removes every type 1 pin whose pkg, activity and luckyType all match. Activities are
     * compared with AndroidUtils.equalsIgnoreCaseNullable, and lucky app pins are never touched.
     */
    public static void removeAppPin(String pkg, String activity, int luckyType) {
        synchronized (pins) {
            int i = 0;
            while (i < pins.size()) {
                PinItem pin = (PinItem) pins.get(i);
                if (pin == null) {
                    pins.remove(i);
                    dirty = true;
                    save();
                    i--;
                } else if (pin.type == 1) {
                    AppPin ap = (AppPin) pin;
                    if (ap.pkg.equals(pkg) && AndroidUtils.equalsIgnoreCaseNullable(activity, ap.activity) && ap.luckyType == luckyType) {
                        pins.remove(i);
                        dirty = true;
                        i = -1;
                    }
                }
                i++;
            }
            save();
        }
    }

    /**
     * A null arg1 matches only a pin with a null arg1. The return value is the shared dirty flag
     * after the scan, and save() then writes and clears it.
     */
    public static boolean removeActionPin(String arg1, int action) {
        synchronized (pins) {
            int i = 0;
            while (i < pins.size()) {
                PinItem pin = (PinItem) pins.get(i);
                if (pin == null) {
                    pins.remove(i);
                    dirty = true;
                    save();
                    i--;
                } else if (pin.type == 6) {
                    ActionPin ap = (ActionPin) pin;
                    if (ap.action == action && (ap.arg1 == null ? arg1 == null : ap.arg1.equals(arg1))) {
                        pins.remove(i);
                        dirty = true;
                        i = -1;
                    }
                }
                i++;
            }
            if (!dirty) {
                return false;
            }
            save();
        }
        return true;
    }

    /**
     * Sets arg1 on every matching action pin in place. Nothing is removed, so the scan never
     * restarts. A null oldArg1 matches pins whose arg1 is null, and the return value follows the
     * same dirty rule as removeActionPin.
     */
    public static boolean setActionArg(String oldArg1, String arg1, int action) {
        synchronized (pins) {
            int i = 0;
            while (i < pins.size()) {
                PinItem pin = (PinItem) pins.get(i);
                if (pin == null) {
                    pins.remove(i);
                    dirty = true;
                    save();
                    i--;
                } else if (pin.type == 6) {
                    ActionPin ap = (ActionPin) pin;
                    if (ap.action == action && (oldArg1 == null ? ap.arg1 == null : oldArg1.equals(ap.arg1))) {
                        ap.arg1 = arg1;
                        dirty = true;
                    }
                }
                i++;
            }
            if (!dirty) {
                return false;
            }
            save();
        }
        return true;
    }

    /**
     * Returns the dispPos of the first matching type 1 pin, or -1 when none matches, and drops any
     * null entries met along the way.
     */
    public static int findAppPinId(String pkg, String activity, int luckyType) {
        synchronized (pins) {
            int i = 0;
            while (i < pins.size()) {
                PinItem pin = (PinItem) pins.get(i);
                if (pin == null) {
                    pins.remove(i);
                    dirty = true;
                    save();
                    i--;
                } else if (pin.type == 1 && ((AppPin) pin).pkg.equals(pkg) && AndroidUtils.equalsIgnoreCaseNullable(activity, ((AppPin) pin).activity) && ((AppPin) pin).luckyType == luckyType) {
                    return ((AppPin) pin).dispPos;
                }
                i++;
            }
            return -1;
        }
    }

    public static PinItem getPin(int dispPos) {
        // Negative slots return at once, which covers the -1 that fromDict and findAppPinId use
        // for "none".
        if (dispPos < 0) {
            return null;
        }
        synchronized (pins) {
            int i = 0;
            while (i < pins.size()) {
                if (pins.get(i) == null) {
                    pins.remove(i);
                    dirty = true;
                    save();
                    i--;
                } else if (((PinItem) pins.get(i)).dispPos == dispPos) {
                    return (PinItem) pins.get(i);
                }
                i++;
            }
            return null;
        }
    }

    /**
     * Looks the bitmap up in the cache by dispPos and decodes the PNG only on a miss. A missing or
     * undecodable file gives null, and that null is not cached, so the next call tries again.
     * Lookup and decoding both run under the iconCache lock.
     */
    public static Bitmap loadImage(ImagePin pin) {
        Bitmap bitmap = null;
        synchronized (iconCache) {
            try {
                bitmap = (Bitmap) iconCache.get(pin.dispPos);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(pin.icon);
                    if (bitmap != null) {
                        iconCache.put(pin.dispPos, bitmap);
                    }
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Same lazy decoding as loadImage, using widgetCache.
     */
    public static Bitmap loadWidgetImage(WidgetPin pin) {
        Bitmap bitmap = null;
        synchronized (widgetCache) {
            try {
                bitmap = (Bitmap) widgetCache.get(pin.dispPos);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(pin.icon);
                    if (bitmap != null) {
                        widgetCache.put(pin.dispPos, bitmap);
                    }
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Does nothing if any hidden entry has the same package, even with a different activity. The
     * new entry has type 1, dispPos 0 and luckyType 0. removeAppPin then drops the matching app
     * pins with luckyType 0 and saves, with dirty already set, so the new hidden entry is written
     * as well.
     */
    public static void hideApp(String pkg, String activity) {
        synchronized (pins) {
            for (int i = 0; i < hiddenApps.size(); i++) {
                if (((AppPin) hiddenApps.get(i)).pkg.equals(pkg)) {
                    return;
                }
            }
            AppPin pin = new AppPin();
            pin.type = 1;
            pin.dispPos = 0;
            pin.pkg = pkg;
            pin.activity = activity;
            hiddenApps.add(pin);
            dirty = true;
            removeAppPin(pkg, activity, 0);
            save();
        }
    }

    /**
     * Removes every hidden entry for pkg with luckyType 0, restarting the scan after each removal;
     * activity plays no part. hideApp always stores luckyType 0.
     */
    public static void unhideApp(String pkg, String activity) {
        synchronized (pins) {
            int i = 0;
            while (i < hiddenApps.size()) {
                AppPin pin = (AppPin) hiddenApps.get(i);
                if (pin.pkg.equals(pkg) && pin.luckyType == 0) {
                    hiddenApps.remove(i);
                    dirty = true;
                    i = -1;
                }
                i++;
            }
            save();
        }
    }

    /**
     * Matches on package alone; activity and luckyType are not checked.
     */
    public static boolean isAppHidden(String pkg, String activity, int luckyType) {
        synchronized (pins) {
            for (int j = 0; j < hiddenApps.size(); j++) {
                if (((AppPin) hiddenApps.get(j)).pkg.equals(pkg)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Rewrites the whole file from both lists. dirty is cleared before writing, and an exception
     * during the write is swallowed, so a failed write is not attempted again until another change
     * sets dirty.
     */
    public static void save() {
        synchronized (pins) {
            if (dirty) {
                dirty = false;
                try {
                    BinaryBundle d = new BinaryBundle();
                    // An empty list leaves its key out entirely, and load() treats a missing key
                    // as an empty list.
                    if (pins.size() > 0) {
                        BinaryBundle[] pinsArray = new BinaryBundle[pins.size()];
                        for (int i = 0; i < pins.size(); i++) {
                            pinsArray[i] = toDict((PinItem) pins.get(i));
                        }
                        d.putObjectArray("items", pinsArray);
                    }
                    if (hiddenApps.size() > 0) {
                        BinaryBundle[] hiddenArray = new BinaryBundle[hiddenApps.size()];
                        for (int i2 = 0; i2 < hiddenApps.size(); i2++) {
                            hiddenArray[i2] = toDict((PinItem) hiddenApps.get(i2));
                        }
                        d.putObjectArray("hideApps", hiddenArray);
                    }
                    FileUtils.writeBytesToPath(pinConfigPath, d.toBytes());
                } catch (Exception e) {
                }
            }
        }
    }
}
