/*
 * Builds the hide-setting dialog body and lets the user pick a hide mode for one app, one
 * activity, several apps, the global scope or the defaults. Two ModeChooser rows map tapped icons
 * to integer modes; the first row is the main result and mirrors its position into the second
 * while that row is visible. After construction the caller fills the dialog through showApp,
 * showMultiApps, showGlobalSetting or showDefaultSetting, then reads getMode, getAppMode,
 * getLabel, isGlobalChecked and isActivityChecked. checkRadio keeps the app, activity and global
 * radios exclusive, and each scope row reloads the stored option for its scope when picked.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import callback.ChoicesChangeListener;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;

import app.config.AppHideConfig;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AppHideSettingDialog extends StandardDialog {
    View globalAppView;
    View currentAppView;
    View currentActivityView;

    LinearLayout currentAppRow;
    ImageView appIcon;
    ImageView activityIcon;

    View permissionHintView;

    RadioButton appRadio;
    RadioButton activityRadio;
    RadioButton globalRadio;

    TextView activityLabel;
    TextView appLabel;

    /**
     * appModeGroup is the main chooser. fullscreenModeGroup is only shown by showApp or
     * showDefaultSetting, and getMode reads it only while it is visible.
     */
    ModeChooser appModeGroup, fullscreenModeGroup;

    TextView singleLabel;
    View divider;

    public AppHideSettingDialog(Context context, TaskContext taskContext) {
        super(context, ResourceUtil.getString(R.string.hide_setting), taskContext);
        init(context);
    }

    /**
     * Set only by showApp when the activity's looked-up label differs from the app label;
     * otherwise it stays null, and getLabel returns that null.
     */
    private String selectedLabel = null;

    private void init(Context context) {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        View v = inflater.inflate(R.layout.app_hide_setting_dlg, null);
        setBodyView(v);

        appIcon = v.findViewById(R.id.app_icon);
        activityIcon = v.findViewById(R.id.app_activity_icon);
        divider = v.findViewById(R.id.v_line);
        singleLabel = v.findViewById(R.id.tv_single);

        View choiceContainer = v.findViewById(R.id.v_hide_choice);
        List<ImageView> iconViews = new ArrayList<>();
        iconViews.add(choiceContainer.findViewById(R.id.iv_mode_show_float));
        iconViews.add(choiceContainer.findViewById(R.id.iv_mode_show_line));
        iconViews.add(choiceContainer.findViewById(R.id.iv_mode_hide_line));
        iconViews.add(choiceContainer.findViewById(R.id.iv_mode_disable_line));

        // The loop below indexes labelList by icon position, so getOptionLabels must return at
        // least four labels. Label i is drawn on icon i and later shown as the description of the
        // mode at position i.
        List<String> labelList = new ArrayList<>();
        labelList.addAll(AppHideConfig.getOptionLabels());

        for (int i = 0; i < iconViews.size(); i++) {
            ((MenuImageView) iconViews.get(i)).setDrawText(labelList.get(i));
        }

        // Mode values run parallel to the icons: position i selects mode i until addItem or
        // removeFirstItem shifts the positions.
        List<Integer> modeList = new ArrayList<>();
        modeList.add(0);
        modeList.add(1);
        modeList.add(2);
        modeList.add(3);
        appModeGroup = new ModeChooser(choiceContainer, iconViews, labelList, modeList, (TextView) v.findViewById(R.id.tv_mode_desc));

        // Built the same way from fresh lists, so changes to one chooser's lists never reach the
        // other's.
        View fullscreenChoiceContainer = v.findViewById(R.id.v_fullscreen_hide_choice);
        List<ImageView> fullscreenIconViews = new ArrayList<>();
        fullscreenIconViews.add(fullscreenChoiceContainer.findViewById(R.id.iv_fullscreen_mode_show_float));
        fullscreenIconViews.add(fullscreenChoiceContainer.findViewById(R.id.iv_fullscreen_mode_show_line));
        fullscreenIconViews.add(fullscreenChoiceContainer.findViewById(R.id.iv_fullscreen_mode_hide_line));
        fullscreenIconViews.add(fullscreenChoiceContainer.findViewById(R.id.iv_fullscreen_mode_disable_line));
        List<String> fullscreenLabelList = new ArrayList<>();
        fullscreenLabelList.addAll(AppHideConfig.getOptionLabels());
        for (int i = 0; i < fullscreenIconViews.size(); i++) {
            ((MenuImageView) fullscreenIconViews.get(i)).setDrawText(fullscreenLabelList.get(i));
        }
        List<Integer> fullscreenModeList = new ArrayList<>();
        fullscreenModeList.add(0);
        fullscreenModeList.add(1);
        fullscreenModeList.add(2);
        fullscreenModeList.add(3);
        fullscreenModeGroup = new ModeChooser(fullscreenChoiceContainer, fullscreenIconViews, fullscreenLabelList, fullscreenModeList, (TextView) v.findViewById(R.id.tv_fullscreen_mode_desc));


        currentAppRow = v.findViewById(R.id.app_hide_current_app_row);
        globalAppView = currentAppRow.findViewById(R.id.v_global_app);
        ImageView iv = globalAppView.findViewById(R.id.global_app_icon);
        iv.setColorFilter(0xFF689F38);

        currentAppView = currentAppRow.findViewById(R.id.v_current_app);
        currentActivityView = currentAppRow.findViewById(R.id.v_current_activity);

        appRadio = currentAppView.findViewById(R.id.rb_app);
        globalRadio = currentAppRow.findViewById(R.id.rb_global);
        activityRadio = currentActivityView.findViewById(R.id.rb_activity);

        appLabel = currentAppView.findViewById(R.id.tv_app_label);
        activityLabel = currentActivityView.findViewById(R.id.tv_app_label_activity);
        permissionHintView = v.findViewById(R.id.v_permission_hint);

        // Mirrors by position, not by mode value. While the fullscreen row is visible, tapping the
        // third app icon also selects the third fullscreen icon. The constructor's own
        // selectIndex(0) ran before this listener was set, so it caused no mirroring.
        appModeGroup.setSelectionListener(new ChoicesChangeListener() {
            @Override
            public void onChoiceChanged(int position, Object value) {
                if (fullscreenModeGroup.getContainerVisibility() == View.VISIBLE) {
                    fullscreenModeGroup.selectIndex(position);
                }
            }
        });

        // With AppHideConfig.enabled set, the fullscreen row starts hidden and getMode falls back
        // to the app row. Each show method either checks enabled before showing the row or hides
        // it.
        if (AppHideConfig.enabled) {
            fullscreenModeGroup.setContainerVisibility(View.GONE);
        }

    }

    /**
     * Sets all three radios explicitly so only one stays checked. Any button other than appRadio
     * or globalRadio, null included, checks activityRadio.
     */
    private void checkRadio(RadioButton selectedBtn) {
        if (selectedBtn == appRadio) {
            appRadio.setChecked(true);
            activityRadio.setChecked(false);
            globalRadio.setChecked(false);
        } else if (selectedBtn == globalRadio) {
            appRadio.setChecked(false);
            activityRadio.setChecked(false);
            globalRadio.setChecked(true);
        } else {
            appRadio.setChecked(false);
            activityRadio.setChecked(true);
            globalRadio.setChecked(false);
        }
    }

    public String getLabel() {
        return selectedLabel;
    }

    public int getAppMode() {
        return appModeGroup.getSelectedMode();
    }

    /**
     * A hidden fullscreen row is ignored even if it has a selection, such as the one
     * showGlobalSetting makes.
     */
    public int getMode() {
        if (fullscreenModeGroup.getContainerVisibility() != View.VISIBLE) {
            return getAppMode();
        }
        return fullscreenModeGroup.getSelectedMode();
    }

    /**
     * isShown is false when the radio or any ancestor is not visible. A checked global radio
     * therefore counts only while setGlobalRowVisible(true) is in effect and the parent rows are
     * showing.
     */
    public boolean isGlobalChecked() {
        return globalRadio.isShown() && globalRadio.isChecked();
    }

    /**
     * Unlike isGlobalChecked, this ignores visibility, so a checked activity radio counts even
     * when its row is hidden.
     */
    public boolean isActivityChecked() {
        return activityRadio.isChecked();
    }

    /**
     * A null or empty list leaves the dialog untouched, and a single item goes through showApp.
     * For several items, the per-app row, the activity row and the app radio are hidden, the
     * joined labels are shown instead, and the stored default hide mode is selected.
     */
    public void showMultiApps(List<AppCache.AppItem> items, AppHideConfig.AppHideEntry hideEntry, boolean isKeyboard) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int total = items.size();
        if (total == 1) {
            showApp(items.get(0), hideEntry, isKeyboard);
        } else {
            AndroidUtils.setVisibilitySafe(appIcon, View.GONE);
            StringBuilder labelBuilder = new StringBuilder();
            // i counts the items so the separator goes only between labels. Labels A, B and C give
            // "A , B , C", with nothing after C.
            int i=0;
            for (AppCache.AppItem item : items) {
                labelBuilder.append(item.label);
                if (i < total-1) {
                    labelBuilder.append(" , ");
                }
                i++;
            }
            singleLabel.setVisibility(View.VISIBLE);
            singleLabel.setText(labelBuilder.toString());
            currentAppView.setVisibility(View.GONE);
            appModeGroup.selectMode(AppHideConfig.getDefaultHide());
            currentActivityView.setVisibility(View.GONE);
            appRadio.setVisibility(View.GONE);
        }
    }

    /**
     * Takes one of three branches: an existing hide entry ai, a keyboard request with no entry, or
     * a new package row. The first two return early, so only the package-row branch wires the
     * global row and picks the starting radio.
     */
    public void showApp(AppCache.AppItem appItem, AppHideConfig.AppHideEntry ai, boolean isKeyboard) {
        if (appItem == null) {
            return;
        }

        final boolean isFakeApp = AndroidUtils.isFakeKeyApp(appItem.packageName);
        if (isFakeApp) {
            AndroidUtils.setVisibilitySafe(appIcon, View.GONE);
        } else {
            AndroidUtils.setVisibilitySafe(appIcon, View.VISIBLE);
            if (ai != null && ai.hasActivity()) {
                ImageLoader.displayImageWithOptions("app://" + AndroidUtils.joinWithComma(ai.pkg, ai.activity), appIcon, ImageLoader.getDisplayOptions());
            } else if (!TextUtils.isEmpty(appItem.sourceDir)) {
                ImageLoader.displayImageWithOptions(appItem.sourceDir, appIcon, ImageLoader.getDisplayOptions());
            } else {
                // no sourceDir, load the icon by package and activity
                ImageLoader.displayImageWithOptions("app://" + AndroidUtils.joinWithComma(appItem.packageName, appItem.activityName), appIcon, ImageLoader.getDisplayOptions());
            }
        }

        // For this fixed marker package name, an auto item with mode 4 is put in front of the app
        // row. The values become 4,0,1,2,3, so selectMode(2) then picks position 3.
        if (appItem.packageName.equals("###FAKE##KEYBOARD##APP##KEY")) {
            MenuImageView auto_mode = (MenuImageView) getDialogView().findViewById(R.id.iv_mode_small_size);
            auto_mode.setDrawText(ResourceUtil.getString(R.string.auto));
            appModeGroup.addItem(auto_mode, ResourceUtil.getString(R.string.auto), 4);
        }
        appLabel.setText(appItem.label);
        if (ai != null) { // this app use custom settings, we should choose the right option item
            appModeGroup.selectMode(AppHideConfig.getDefaultHideOption(ai.pkg, ai.activity));

            // For an activity entry the label may span up to eight lines. If the cached item for
            // the package has a different label, the text reads "PackageLabel (ItemLabel)";
            // otherwise it reads "ItemLabel (activity)".
            if (ai.hasActivity()) {
                AppCache.AppItem appItem2 = AppCache.findItemByKeyPrefix(appItem.packageName);
                appLabel.setSingleLine(false);
                appLabel.setMaxLines(8);
                if (appItem2 == null || appItem2.label.equals(appItem.label)) {
                    appLabel.setText(appItem.label + " (" + ai.activity + ")");
                } else {
                    appLabel.setText(appItem2.label + " (" + appItem.label + ")");
                }
            }
            // An existing entry already fixes the scope, so the scope radios are hidden and the
            // app row loses its clickable background.
            currentActivityView.setVisibility(View.GONE);
            appRadio.setVisibility(View.GONE);
            currentAppView.setBackground(null);
            // The fullscreen row shows only when the config is not enabled, the entry is
            // package-wide and the app is real. Its selection comes from getHideOption, while the
            // app row used getDefaultHideOption.
            if (!AppHideConfig.enabled && !ai.hasActivity() && !isFakeApp) {
                fullscreenModeGroup.setContainerVisibility(View.VISIBLE);
                fullscreenModeGroup.selectMode(AppHideConfig.getHideOption(ai.pkg,ai.activity));
            } else {
                fullscreenModeGroup.setContainerVisibility(View.GONE);
            }
            return;
        } else if (isKeyboard) { // keyboard auto hide default
            appModeGroup.selectMode(AppHideConfig.getDefaultHide());
            currentActivityView.setVisibility(View.GONE);
            appRadio.setVisibility(View.GONE);
            currentAppView.setBackground(null);
            return;
        } else { // new app, it's a package row
            if (!isFakeApp) { // common app case
                // A blank activity name hides the activity row. Otherwise the label comes from a
                // PackageManager lookup, falling back to the raw activity name when the lookup
                // fails or gives the same label as the app.
                if (AndroidUtils.isBlank(appItem.activityName)) {
                    currentActivityView.setVisibility(View.GONE);
                } else {
                    AppCache.AppItem item = AppCache.getItem(mContext.getPackageManager(), appItem.packageName, appItem.activityName);
                    if (item == null || item.label.equals(appItem.label)) {
                        activityLabel.setText(appItem.activityName);
                    } else {
                        selectedLabel = item.label;
                        activityLabel.setText(selectedLabel);
                    }
                }
                // The title action dismisses this dialog first, then opens the settings page and
                // switches the main UI.
                setTitleActionIcon(R.drawable.toolbar_setting, ResourceUtil.getString(R.string.menu_setting), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppHideSettingDialog.this.dismiss();
                        GalnoNoMainUI.getInstance().showSettingsType(false, !FVMainUIService.getInstance().isReady(), 300);
                        FVMainUIService.getInstance().switchToMain(false, true, null);
                    }
                });
                ImageLoader.displayImageWithOptions("app://"+AndroidUtils.joinWithComma(appItem.packageName, appItem.activityName), activityIcon, ImageLoader.getDisplayOptions());
            }
            fullscreenModeGroup.setContainerVisibility(View.GONE);
            // Reacts only when the scope actually changes. If a package-wide entry exists, its
            // option is loaded; otherwise the current mode stays selected.
            currentAppView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!appRadio.isChecked()) {
                        checkRadio(appRadio);
                        if (AppHideConfig.containsEntry(appItem.packageName, null)) {
                            appModeGroup.selectMode(AppHideConfig.getDefaultHideOption(appItem.packageName, null));
                        }
                    }
                }
            });

            // Real apps show the app radio and, when the activity name is not blank, the activity
            // row. Fake key apps hide both rows and leave only the global choice.
            if (!isFakeApp) {
                appRadio.setVisibility(View.VISIBLE);
                if (!AndroidUtils.isBlank(appItem.activityName)) {
                    currentActivityView.setVisibility(View.VISIBLE);
                    currentActivityView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!activityRadio.isChecked()) {
                                checkRadio(activityRadio);
                                if (AppHideConfig.containsEntry(appItem.packageName, appItem.activityName)) {
                                    appModeGroup.selectMode(AppHideConfig.getDefaultHideOption(appItem.packageName, appItem.activityName));
                                }
                            }
                        }
                    });
                }
            } else {
                appRadio.setVisibility(View.GONE);
                currentAppView.setBackground(null);
                currentActivityView.setVisibility(View.GONE);
            }
        }


        // Picking the global row loads the global mode option into the app row.
        globalAppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!globalRadio.isChecked()) {
                    checkRadio(globalRadio);
                    appModeGroup.selectMode(AppHideConfig.getModeHideOption());
                }
            }
        });

        // Starting scope, in priority order: for a real app a non-zero global mode option wins;
        // then an activity entry; then package scope. For example, a real app with global option 0
        // and a stored activity entry starts with the activity radio checked and that entry's
        // option selected.
        if (!isFakeApp && AppHideConfig.getModeHideOption() != 0) {
            // use global app mode condition
            checkRadio(globalRadio);
            appModeGroup.selectMode(AppHideConfig.getModeHideOption());
        } else {
            if (!TextUtils.isEmpty(appItem.activityName) && AppHideConfig.containsEntry(appItem.packageName, appItem.activityName)) { // activity setting condition
                checkRadio(activityRadio);
                appModeGroup.selectMode(AppHideConfig.getDefaultHideOption(appItem.packageName, appItem.activityName));
            } else { // app setting condition
                checkRadio(appRadio);
                // A real app with no package entry gets the stored default. A fake key app that
                // reaches package scope always reads its stored package option.
                if (!isFakeApp && !AppHideConfig.containsEntry(appItem.packageName, null)) {
                    appModeGroup.selectMode(AppHideConfig.getDefaultHide());
                } else {
                    appModeGroup.selectMode(AppHideConfig.getDefaultHideOption(appItem.packageName, null));
                }
            }
        }
    }

    /**
     * Hides the per-app rows and adapts position 0 of the app row. removeFirstItem drops mode 0,
     * so the values become 1,2,3. Otherwise mode 0 keeps its value but gets the auto icon and a
     * combined label.
     */
    public void showGlobalSetting(int defaultMode, boolean canAutoTrigger) {
        currentAppView.setVisibility(View.GONE);
        currentActivityView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        if (!canAutoTrigger)
            appModeGroup.removeFirstItem();
        else
            appModeGroup.replaceItem(0, R.drawable.toolbar_hide_all_auto, ResourceUtil.getString(R.string.auto) + "," + ResourceUtil.getString(R.string.current_window));

        // Selection runs after the list change so that selectedIndex is recomputed from
        // defaultMode against the new positions.
        appModeGroup.setContainerVisibility(View.VISIBLE);
        appModeGroup.selectMode(defaultMode);

        // The fullscreen row gets a selection but stays hidden, so getMode returns the app row's
        // mode.
        fullscreenModeGroup.setContainerVisibility(View.GONE);
        fullscreenModeGroup.selectMode(AppHideConfig.getGlobalHideOption());

        this.setTitle(ResourceUtil.getString(R.string.hide_setting));
    }

    public void showDefaultSetting(boolean showPermHint) {
        currentAppView.setVisibility(View.GONE);
        currentActivityView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        appModeGroup.setContainerVisibility(View.VISIBLE);
        appModeGroup.selectMode(AppHideConfig.getDefaultHide());
        fullscreenModeGroup.setContainerVisibility(AppHideConfig.enabled ? View.GONE : View.VISIBLE);
        fullscreenModeGroup.selectMode(AppHideConfig.getGlobalHideOption());
        this.setTitle(ResourceUtil.getString(R.string.setting_default));

        // The hint text is underlined. Tapping the row opens the permission request screen and
        // then dismisses this dialog.
        if (showPermHint) {
            permissionHintView.setVisibility(View.VISIBLE);
            TextView tv = permissionHintView.findViewById(R.id.tv_permission_hint);
            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv.setText(ResourceUtil.getString(R.string.permission_hint_app_hide) + " >>>");
            permissionHintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionRequestActivity.startPermissionActivity(FooApp.context, ResourceUtil.getString(R.string.hide_setting), true, 4, false);
                    dismiss();
                }
            });
        }
    }

    public void setGlobalRowVisible(boolean visible) {
        AndroidUtils.setVisibilitySafe(globalAppView, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps three parallel lists by position: icon views, labels and mode values, with
     * selectedIndex pointing into all three. The lists are held by reference, not copied, so the
     * constructor's click handlers, which call indexOf on iconViews, see items that are inserted
     * or removed later.
     */
    class ModeChooser {
        View container;
        List<ImageView> selections;
        List<String> labels;
        List<Integer> values;
        int selectedIndex = 0;
        ChoicesChangeListener itemSelectionListener;
        TextView descView;

        /**
         * Selecting position 0 at the end sets the description text. It fires no callback, because
         * no listener is set yet.
         */
        ModeChooser(View container, List<ImageView> iconViews, List<String> labels, List<Integer> modeList, TextView descView) {
            this.container = container;
            this.selections = iconViews;
            this.labels = labels;
            this.values = modeList;
            this.descView = descView;
            for (int i = 0; i < iconViews.size(); i++) {
                iconViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectIndex(iconViews.indexOf(v));
                    }
                });

                iconViews.get(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press shows the label for the icon's current position.
                        ToastUtils.show(labels.get(iconViews.indexOf(v)), Toast.LENGTH_LONG);
                        return true;
                    }
                });
            }
            selectIndex(0);
        }

        /**
         * The current highlight is cleared first because, after the insert at position 0,
         * selectedIndex would point at a different icon. The new item then becomes selected at
         * position 0, and the listener fires.
         */
        public void addItem(ImageView imgv, String label, Integer mode) {
            if (selectedIndex >= 0) {
                selections.get(selectedIndex).setColorFilter(null);
                selections.get(selectedIndex).setSelected(false);
            }
            selections.add(0, imgv);
            labels.add(0, label);
            values.add(0, mode);

            imgv.setVisibility(View.VISIBLE);

            imgv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectIndex(selections.indexOf(v));
                }
            });

            imgv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ToastUtils.show(labels.get(selections.indexOf(v)), Toast.LENGTH_LONG);
                    return true;
                }
            });
            selectIndex(0);
        }

        /**
         * Only the icon and label change; the value at idx stays. For example, replaceItem(0, ...)
         * still maps position 0 to mode 0.
         */
        public void replaceItem(int idx, int resId, String label) {
            selections.get(idx).setImageResource(resId);
            labels.set(idx, label);
        }

        int getSelectedMode() {
            return values.get(selectedIndex);
        }

        public int getContainerVisibility() {
            return container.getVisibility();
        }

        /**
         * Leaves selectedIndex and the highlight unchanged, so callers select again afterwards, as
         * showGlobalSetting does.
         */
        public void removeFirstItem() {
            ImageView imgv = selections.remove(0);
            imgv.setVisibility(View.GONE);
            labels.remove(0);
            values.remove(0);
        }

        void setSelectionListener(ChoicesChangeListener listener) {
            this.itemSelectionListener = listener;
        }

        /**
         * Maps a value to its first matching position. With values 1,2,3, option 2 gives index 1.
         */
        public void selectMode(int option) {
            int index = values.indexOf(option);
            selectIndex(index);
        }

        /**
         * Order: unhighlight the old icon, tint and mark the new one, notify the listener with the
         * position and label, then update the description.
         */
        public void selectIndex(int index) {
            if (selectedIndex > -1) {
                selections.get(selectedIndex).setColorFilter(null);
                selections.get(selectedIndex).setSelected(false);
            }
            selectedIndex = index;
            ThemeManager2.setTintColor(selections.get(selectedIndex), ResourceUtil.getColor2(R.color.filter_icon_select));
            selections.get(index).setSelected(true);

            if (itemSelectionListener != null) {
                itemSelectionListener.onChoiceChanged(selectedIndex, labels.get(selectedIndex));
            }
            descView.setText(labels.get(index));
        }

        public void setContainerVisibility(int visibility) {
            container.setVisibility(visibility);
        }
    }
}
