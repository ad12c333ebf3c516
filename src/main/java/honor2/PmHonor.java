/*
 * Tracks which of a fixed set of ids have been selected and stores them under the PM key as a
 * comma-separated string. Progress is not a stored counter: getProgress reloads the string and
 * counts the allowed ids it contains. select adds one id, saves, and reports completion once every
 * allowed id is present.
 */
package honor2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.util2.ArrayUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import honor.BaseHonor;
import honor.HonorPrefs;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PmHonor extends BaseHonor {
    /**
     * These 27 ids are the full set. getTarget returns the size of idSet built from them, so the
     * target is 27.
     */
    private final int[] allIds = new int[]{1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 21, 22, 23, 25, 27, 28, 30, 31, 32, 33, 35, 36};
    private final Set idSet = new HashSet();
    /**
     * This is an in-memory copy of the stored selection. load() clears and rebuilds it, so
     * anything not yet saved is lost on the next load.
     */
    private Map selected = new HashMap();
    final char separator = ',';

    public PmHonor() {
        for (int id : allIds) {
            idSet.add(id);
        }
    }

    @Override
    public String getKey() {
        return "PM";
    }

    @Override
    public String getTitle() {
        return ResourceUtil.getString(StringResources.honor_pm);
    }

    @Override
    public String getDescription() {
        return ResourceUtil.getString(StringResources.honor_desc_pm);
    }

    @Override
    public int getIcon() {
        return R.drawable.honor_pm;
    }

    @Override
    public int getTarget() {
        // This is computed from the id set rather than fixed, so adding or removing an id in
        // allIds moves the target with it.
        return idSet.size();
    }

    @Override
    public int getProgress() {
        // Each call reloads from preferences first. Stored ids that are not in idSet are skipped
        // in the count.
        load();
        int count = 0;
        for (Object id : idSet) {
            if (selected.containsKey((Integer) id)) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void saveProgress(int progress) {

    }

    public int countEnabled(String ids) {
        int count = 0;
        // Empty pieces, as from a trailing comma, are skipped. A non-numeric piece throws
        // NumberFormatException from parseInt.
        for (String id : ids.split(",")) {
            if (!TextUtils.isEmpty(id) && idSet.contains(Integer.parseInt(id))) {
                count++;
            }
        }
        return count;
    }

    public void select(int id) {
        // Ids that are already selected, or not part of the allowed set, are ignored before
        // anything is read or written.
        if (selected.containsKey(id) || !idSet.contains(id)) return;

        int oldProgress = getProgress();
        selected.put(id, true);
        // The save must happen before the second getProgress, because that call reloads from
        // preferences and would otherwise drop the id just added. For example, with 26 of 27
        // stored, old is 26 and new is 27, so notifyCompleted fires.
        save();
        int progress = getProgress();

        if (oldProgress < getTarget() && progress >= getTarget()) {
            notifyCompleted();
        }
    }

    public boolean isSelected(int id) {
        load();
        return selected.containsKey(id);
    }

    public void load() {
        selected.clear();
        // A missing key defaults to an empty string, which splits into a single empty piece that
        // the isEmpty check skips.
        String[] ids = HonorPrefs.getInstance().getString(getKey(), "").split(",");
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                selected.put(Integer.parseInt(id), true);
            }
        }
    }

    public void save() {
        // The key set is joined with the same comma that load() and countEnabled split on.
        String val = ArrayUtils.join(selected.keySet(), separator);
        saveString(val);
    }

    public void saveString(String val) {
        HonorPrefs.getInstance().putString(getKey(), val);
    }
}
