/*
 * Maps sort-setting keys to comparators and wraps the app settings for sort codes, view types and
 * flags. createSort turns a key's stored sort code, or its default code when none is stored, into
 * a comparator. Codes come in pairs for each comparator, the first of a pair passing true and the
 * second false. The clipboard key has its own lookup, which reads codes 20 and 21 as the clipboard
 * comparator.
 */
package app.sort;

import com.galnono.android.AppSettings2;

import sort.AltNameComparator;
import sort.BaseComparator;
import sort.ClipboardComparator;
import sort.DefaultNaturalComparator;
import sort.DurationComparator;
import sort.ExtensionComparator;
import sort.FolderFirstDateComparator;
import sort.ModifiedTimeComparator;
import sort.NameComparator;
import sort.NaturalComparator;
import sort.PositionComparator;
import sort.RankComparator;
import sort.SizeComparator;
import sort.TimeComparator;
import sort.ValueComparator;

public abstract class ViewSortUtil {
    /**
     * For example, VIEW_SORT_VIDEO gives 103, a DurationComparator with false, and any key not
     * listed, VIEW_SORT_CLIPBOARD included, gives 41, a ModifiedTimeComparator with false.
     */
    public static int getDefaultSortCode(String key) {
        int sortCode;
        
        if ("VIEW_SORT_DISK_USAGE".equals(key)) {
            sortCode = 31;
        } else if ("VIEW_SORT_SHARED_WORKFLOW".equals(key)) {
            sortCode = 101;
        } else if ("VIEW_SORT_VIDEO".equals(key)) {
            sortCode = 103;
        } else if ("VIEW_SORT_FVAPP".equals(key)) {
            // VIEW_SORT_FVAPP defaults to 1001, a RankComparator with true.
            sortCode = 1001;
        } else if ("VIEW_SORT_FILE".equals(key) ||
                    "VIEW_SORT_APP".equals(key) ||
                    "VIEW_SORT_APK".equals(key) ||
                    "VIEW_SORT_ACTION".equals(key) ||
                    "VIEW_SORT_GROUP".equals(key) ||
                    "VIEW_SORT_SHORTCUT".equals(key) ||
                    "VIEW_SORT_WIDGET".equals(key)) {
            // These list keys all default to 10, a NaturalComparator with true.
            sortCode = 10;
        }
        else {
            sortCode = 41;
        }
        
        return sortCode;
    }

    /**
     * Codes outside the listed set, such as 0 or 12, return null, so callers must handle a missing
     * comparator.
     */
    public static BaseComparator createSort(int sortCode) {
        switch (sortCode) {
            case 10:
                return new NaturalComparator(true);
            case 11:
                return new NaturalComparator(false);
            case 20:
                return new ExtensionComparator(true);
            case 21:
                return new ExtensionComparator(false);
            case 30:
                return new FolderFirstDateComparator(true);
            case 31:
                return new FolderFirstDateComparator(false);
            case 40:
                return new ModifiedTimeComparator(true);
            case 41:
                return new ModifiedTimeComparator(false);
            case 50:
                return new AltNameComparator(true);
            case 51:
                return new AltNameComparator(false);
            case 60:
                return new NameComparator(true);
            case 61:
                return new NameComparator(false);
            case 70:
                return new DefaultNaturalComparator(true);
            case 71:
                return new DefaultNaturalComparator(false);
            case 80:
                return new SizeComparator(true);
            case 81:
                return new SizeComparator(false);
            case 90:
                return new TimeComparator(true);
            case 91:
                return new TimeComparator(false);
            case 100:
                return new ValueComparator(true);
            case 101:
                return new ValueComparator(false);
            case 102:
                return new DurationComparator(true);
            case 103:
                return new DurationComparator(false);
            case 104:
                return new PositionComparator(true);
            case 105:
                return new PositionComparator(false);
            case 1001:
                return new RankComparator(true);
            case 1002:
                return new RankComparator(false);
            default:
                return null;
        }
    }

    public static BaseComparator createSortByKey(String viewKey) {
        if ("VIEW_SORT_CLIPBOARD".equals(viewKey)) {
            return createClipboardSort(viewKey);
        }
        // A stored code takes precedence over the default; a stored code that createSort does not
        // know yields null.
        int sortCode = AppSettings2.getInstance().getIntPrefDirect(viewKey, getDefaultSortCode(viewKey));
        return createSort(sortCode);
    }
    
    private static BaseComparator createClipboardSort(String viewKey) {
        int sortCode = AppSettings2.getInstance().getIntPrefDirect(viewKey, getDefaultSortCode(viewKey));
        // For this key, 20 and 21 select the clipboard comparator rather than the extension
        // comparator they select elsewhere; all other codes go through createSort.
        if(sortCode == 20) {
            return new ClipboardComparator(true);
        } else if(sortCode == 21) {
            return new ClipboardComparator(false);        
        }
        return createSort(sortCode);
    }

    /**
     * The view type defaults to 3 for VIEW_VIEW_PICTURE and to 1 for every other key, and is read
     * with getIntValue rather than getIntPrefDirect.
     */
    public static int getViewType(String viewKey){
        AppSettings2 appSetting = AppSettings2.getInstance();
        int defaultViewType = 1;

        if ("VIEW_VIEW_PICTURE".equals(viewKey)) {
            defaultViewType = 3;
        }

        return appSetting.getIntValue(viewKey, defaultViewType);
    }

    /**
     * Same lookup as createSortByKey, returning the code instead of a comparator.
     */
    public static int getSortCode(String viewKey){
        return AppSettings2.getInstance().getIntPrefDirect(viewKey, ViewSortUtil.getDefaultSortCode(viewKey));
    }

    public static boolean getBoolSetting(String key, boolean defaultVal) {
        return AppSettings2.getInstance().getBoolean(key, defaultVal);
    }

    public static void setSortCode(String viewKey, int sortCode) {
        AppSettings2.getInstance().setIntValue(viewKey, sortCode);
    }

    public static void setBoolSetting(String key, boolean val) {
        AppSettings2.getInstance().setBooleanPref(key,val);
    }

    public static void setIntSetting(String key, int val) {
        AppSettings2.getInstance().setIntValueAlt(key, val);
    }
}
