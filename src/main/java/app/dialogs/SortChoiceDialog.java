/*
 * A single-choice list of sort criteria in which each row has two icons. Tapping a row label flips
 * the direction of the current criterion or picks a default, and tapping an icon picks that
 * direction directly. Every option goes through addOptionAt, which keeps six lists index-aligned
 * so the three click handlers can index them by the clicked row. Each criterion has a pair of
 * codes: the first is tied to the ascending icon (sortKeys) and the second to the descending icon
 * (descendingKeys), for example 10/11 for name and 30/31 for size.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.sort.ViewSortUtil;
import app.util2.ResourceUtil;
import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SortChoiceDialog extends ChoiceDialog {
    /**
     * Parallel lists: index i of each describes row i. itemValues holds the code a row tap sends;
     * the icon lists and sortKeys/descendingKeys hold the icon pair and its codes.
     */
    final List labels = new ArrayList();
    final List itemValues = new ArrayList();
    final List ascendingIcons = new ArrayList();
    final List sortKeys = new ArrayList();
    final List descendingIcons = new ArrayList();
    final List descendingKeys = new ArrayList();

    /**
     * This overload passes false for the four later criteria: resolution, taken time, access time
     * and duration.
     */
    public SortChoiceDialog(Context context, String sortId, OnSortSelectedListener listener, TaskContext taskContext, boolean name, boolean size, boolean type, boolean time, boolean folder, boolean music, boolean frequency) {
        this(context, sortId, listener, taskContext, name, size, type, time, folder, music, frequency, false, false, false, false);
    }

    public static final SortChoiceDialog createMusicSort(Context context, OnSortSelectedListener onSortSelectedListener, TaskContext taskContext) {
        // Music sorting offers name, size, type, modified, folder, artist, album and duration.
        return new SortChoiceDialog(context, "VIEW_SORT_MUSIC", onSortSelectedListener, taskContext, true, true, true, true, true, true, false, false, false, false, true);
    }

    public static final SortChoiceDialog createVideoSort(Context context, OnSortSelectedListener onSortSelectedListener, TaskContext taskContext) {
        // Video sorting offers name, size, type, modified, folder, access time and duration.
        return new SortChoiceDialog(context, "VIEW_SORT_VIDEO", onSortSelectedListener, taskContext, true, true, true, true, true, false, false, false, false, true, true);
    }

    private void addOption(String label, int current, int valueA, int valueB, int defaultValue) {
        addOptionAt(label, current, valueA, valueB, defaultValue, false);
    }

    /**
     * If current equals valueA, the ascending icon is marked and a row tap sends valueB. If it
     * equals valueB, the descending icon is marked and a row tap sends valueA. Otherwise the row
     * sends defaultValue. For example, current 30 gives the size row 31, while current 40 gives
     * the size row its default 31. With top set, the option is inserted at index 0 of all six
     * lists.
     */
    private void addOptionAt(String label, int current, int valueA, int valueB, int defaultValue, boolean top) {
        if (!top) {
            this.labels.add(label);
            if (current == valueA) {
                this.ascendingIcons.add(Integer.valueOf(R.drawable.sort_ascending_selected));
                this.descendingIcons.add(Integer.valueOf(R.drawable.sort_descending));
                this.itemValues.add(Integer.valueOf(valueB));
            } else if (current == valueB) {
                this.ascendingIcons.add(Integer.valueOf(R.drawable.sort_ascending));
                this.descendingIcons.add(Integer.valueOf(R.drawable.sort_descending_selected));
                this.itemValues.add(Integer.valueOf(valueA));
            } else {
                this.ascendingIcons.add(Integer.valueOf(R.drawable.sort_ascending));
                this.descendingIcons.add(Integer.valueOf(R.drawable.sort_descending));
                this.itemValues.add(Integer.valueOf(defaultValue));
            }
            this.sortKeys.add(Integer.valueOf(valueA));
            this.descendingKeys.add(Integer.valueOf(valueB));
            return;
        }
        this.labels.add(0, label);
        if (current == valueA) {
            this.ascendingIcons.add(0, Integer.valueOf(R.drawable.sort_ascending_selected));
            this.descendingIcons.add(0, Integer.valueOf(R.drawable.sort_descending));
            this.itemValues.add(0, Integer.valueOf(valueB));
        } else if (current == valueB) {
            this.ascendingIcons.add(0, Integer.valueOf(R.drawable.sort_ascending));
            this.descendingIcons.add(0, Integer.valueOf(R.drawable.sort_descending_selected));
            this.itemValues.add(0, Integer.valueOf(valueA));
        } else {
            this.ascendingIcons.add(0, Integer.valueOf(R.drawable.sort_ascending));
            this.descendingIcons.add(0, Integer.valueOf(R.drawable.sort_descending));
            this.itemValues.add(0, Integer.valueOf(defaultValue));
        }
        this.sortKeys.add(0, Integer.valueOf(valueA));
        this.descendingKeys.add(0, Integer.valueOf(valueB));
    }

    /**
     * Matches on the ascending codes and relabels every row with that code.
     */
    public void renameOption(int valueA, String newName) {
        for (int i = 0; i < this.sortKeys.size(); i++) {
            if (((Integer) this.sortKeys.get(i)).intValue() == valueA) {
                this.labels.set(i, newName);
            }
        }
    }

    public void addDefaultOption(int current) {
        // The default option uses codes 1001/1002 and is always inserted as the first row.
        addOptionAt(ResourceUtil.getString(StringIds.setting_default), current, 1001, 1002, 1001, true);
    }

    public interface OnSortSelectedListener {
        void onSortSelected(int sortMode);
    }

    public SortChoiceDialog(Context context, String sortId, OnSortSelectedListener listener, TaskContext taskContext, boolean name, boolean size, boolean type, boolean time, boolean folder, boolean music, boolean frequency, boolean pictureResolution, boolean pictureTakenTime, boolean accessTime, boolean duration) {
        this(context, ViewSortUtil.getSortCode(sortId), listener, taskContext, name, size, type, time, folder, music, frequency, pictureResolution, pictureTakenTime, accessTime, duration);
    }

    /**
     * Options are always added in this fixed order, whatever order the flags are in: name, size,
     * type, modified, taken time, folder, frequency, artist, album, resolution, access time,
     * duration.
     */
    public SortChoiceDialog(Context context, int currentSort, final OnSortSelectedListener listener, TaskContext taskContext, boolean name, boolean size, boolean type, boolean time, boolean folder, boolean music, boolean frequency, boolean pictureResolution, boolean pictureTakenTime, boolean accessTime, boolean duration) {
        super(context, taskContext);
        if (name) {
            addOption(ResourceUtil.getString(StringIds.name), currentSort, 10, 11, 10);
        }
        if (size) {
            addOption(ResourceUtil.getString(StringIds.size), currentSort, 30, 31, 31);
        }
        if (type) {
            addOption(ResourceUtil.getString(StringIds.type), currentSort, 20, 21, 20);
        }
        if (time) {
            addOption(ResourceUtil.getString(StringIds.modified), currentSort, 40, 41, 41);
        }
        if (pictureTakenTime) {
            addOption(ResourceUtil.getString(StringIds.pic_video_taken_time), currentSort, 100, 101, 101);
        }
        if (folder) {
            addOption(ResourceUtil.getString(StringIds.folder), currentSort, 80, 81, 80);
        }
        if (frequency) {
            addOption(ResourceUtil.getString(StringIds.sort_by_frequency), currentSort, 50, 51, 51);
        }
        if (music) {
            addOption(ResourceUtil.getString(StringIds.music_artist), currentSort, 60, 61, 60);
            addOption(ResourceUtil.getString(StringIds.music_album), currentSort, 70, 71, 70);
        }
        if (pictureResolution) {
            addOption(ResourceUtil.getString(StringIds.picture_resolution), currentSort, 90, 91, 91);
        }
        if (accessTime) {
            addOption(ResourceUtil.getString(StringIds.access_time), currentSort, 102, 103, 103);
        }
        if (duration) {
            addOption(ResourceUtil.getString(StringIds.duration), currentSort, 104, 105, 105);
        }
        // Row 0 is passed as the checked index. A row tap sends that row's itemValues code, which
        // depends on the current sort.
        setSingleChoiceItems(this.labels, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int sortMode = ((Integer) SortChoiceDialog.this.itemValues.get(which)).intValue();
                if (listener != null) {
                    listener.onSortSelected(sortMode);
                }
                SortChoiceDialog.this.dismiss();
            }
        });
        // The icon taps send the fixed ascending or descending code of the clicked row, whatever
        // the current sort.
        setRightIcons(this.ascendingIcons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int sortMode = ((Integer) SortChoiceDialog.this.sortKeys.get(which)).intValue();
                if (listener != null) {
                    listener.onSortSelected(sortMode);
                }
                SortChoiceDialog.this.dismiss();
            }
        }, this.descendingIcons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int sortMode = ((Integer) SortChoiceDialog.this.descendingKeys.get(which)).intValue();
                if (listener != null) {
                    listener.onSortSelected(sortMode);
                }
                SortChoiceDialog.this.dismiss();
            }
        });
        // The radio is hidden because the selected icon already shows the current sort.
        setShowRadio(false);
    }
}
