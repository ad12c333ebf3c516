/*
 * Edits the events of one WaitActivity and the operators that join them. The container holds item
 * rows and operator rows in turn: event i sits at child 2i, and the operator between events j and
 * j+1 sits at child 2j+1. Every add, delete and refresh below relies on that index rule.
 * addCondition and the delete listener keep one eventOps entry per event; the operator row after
 * event i writes eventOps[i], so the last entry has no row. The add flows run through chooser
 * dialogs and this package's small listener classes and end in addCondition or refreshItem.
 */
package app.picker2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.autotasks.ui.WfConditionItemUI;
import com.galnono.android.autotasks.ui.WfConditionOpUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.DateTimeDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;

import java.util.ArrayList;
import java.util.List;

import app.item.AppEntry;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.permission2.PermissionManager;
import app.schedule.LocationTrigger;
import app.schedule.RepeatingTimeTrigger;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ViewDimens;
import app.workflow2.WaitActivity;
import workflow3.AppItem;
import workflow3.BroadcastItem;
import workflow3.DateItem;
import workflow3.LongValue;
import workflow3.Text;
import workflow2.EventDesc;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfConditionDialog extends StandardDialog {

    /**
     * Workflow being edited. Its autoStart and rootActivity decide whether this is the root wait,
     * and activityAttached is set true whenever the list or an operator changes.
     */
    Workflow task;
    /**
     * WaitActivity whose events and eventOps lists this dialog edits directly, with no copy.
     */
    WaitActivity conditions;
    /**
     * Supplies the broadcast and location input dialogs through onRun.
     */
    ActionListener callback;

    LinearLayout conditionsContainer;
    /**
     * Clickable placeholder that replaces the empty list, only for the root wait of an auto-start
     * workflow.
     */
    LinearLayout hintView;

    public WfConditionDialog(Context context, String title, TaskContext uiCreator , Workflow task, final WaitActivity conditions, ActionListener callback) {
        super(context, title, uiCreator);
        init(context, task, conditions, callback);
    }

    /**
     * Stores the fields, inflates the body and builds one row per existing event. rootSpace is
     * true only when the workflow starts automatically and this WaitActivity is its root. In that
     * case an empty list shows the hint, and the hint opens the same add chooser as the title
     * action.
     */
    private void init(Context context, Workflow mtask, WaitActivity mconditions, ActionListener callback) {
        task = mtask;
        conditions = mconditions;
        this.callback = callback;
        boolean rootSpace = task.autoStart && task.rootActivity == conditions;

        View conditionsPage = ThemeLayoutInflater.from(context).inflate(R.layout.wf_conditon_dlg, null);
        setBodyView(conditionsPage);

        hintView = (LinearLayout) conditionsPage.findViewById(R.id.wf_condition_dlg_hint);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addClickListener.onClick(v);
            }
        });
        conditionsContainer = (LinearLayout) conditionsPage.findViewById(R.id.wf_condition_dlg_conditions_container);

        // With no events, the hint replaces the list only for the root wait; any other wait shows
        // the empty container.
        if (conditions.events == null || conditions.events.size() == 0) {
            if (rootSpace) {
                hintView.setVisibility(View.VISIBLE);
                conditionsContainer.setVisibility(View.GONE);
            } else {
                hintView.setVisibility(View.GONE);
                conditionsContainer.setVisibility(View.VISIBLE);
            }

        } else {
            hintView.setVisibility(View.GONE);
            conditionsContainer.setVisibility(View.VISIBLE);
        }

        setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new), addClickListener);

        // Rebuilds the rows in order: event i takes its operator from eventOps[i - 1], and the
        // first event gets op 0, so no operator row goes before it. Example: three events with
        // eventOps [a, b, c], where a and b are non-zero, give item, a, item, b, item; c is kept
        // but not shown.
        if (conditions.events != null) {
            for (int i = 0; i < conditions.events.size(); ++i) {
                int op = 0;
                if (i > 0) {
                    op = (Integer) conditions.eventOps.get(i - 1);
                }
                EventDesc event = conditions.events.get(i);
                // i - 1 is the eventOps index the operator row writes to. It is -1 for the first
                // event, whose op 0 creates no operator row.
                addConditionView(event, op, i-1);
            }
        }
    }

    /**
     * Removes the event whose row fired, found by identity, together with its item row, its
     * eventOps entry and one operator row. If a later row exists, the operator row that followed
     * the deleted item has moved to 2i and is removed. If the deleted item was last, the operator
     * row before it at 2i - 1 is removed instead. Example: rows [I0, O0, I1, O1, I2] with i = 1
     * leave [I0, O0, I2] and eventOps [op0, op2]; with i = 2 they leave [I0, O0, I1].
     */
    DataCallback delListener = new DataCallback() {
        @Override
        public void onData(Object key, Object data) {
            WaitActivity waitActivity = conditions;
            boolean rootSpace = task.autoStart && task.rootActivity == conditions;
            int i = 0;
            for (; i < waitActivity.events.size(); ++i) {
                if (waitActivity.events.get(i) == data)
                    break;
            }
            // A row whose event is not in the list changes nothing except the visibility below.
            if (i < waitActivity.events.size()) {
                waitActivity.events.remove(i);
                conditionsContainer.removeViewAt(i * 2);
                waitActivity.eventOps.remove(i);
                if (conditionsContainer.getChildCount() > i * 2) {
                    conditionsContainer.removeViewAt(i * 2);
                } else if (conditionsContainer.getChildCount() == i * 2 && i > 0) {
                    conditionsContainer.removeViewAt(i * 2 - 1);
                }
                // Operator views shifted down; point each one at its new eventOps entry.
                for (int j = 1; j < conditionsContainer.getChildCount(); j += 2) {
                    ((WfConditionOpUI) conditionsContainer.getChildAt(j)).setOnOpListener(opListener, (j - 1) / 2);
                }
                task.activityAttached = true;
            }


            // Same visibility rule as init: when the last event goes, only the root wait swaps the
            // list for the hint.
            if (waitActivity.events == null || waitActivity.events.size() == 0) {
                if (rootSpace) {
                    hintView.setVisibility(View.VISIBLE);
                    conditionsContainer.setVisibility(View.GONE);
                } else {
                    hintView.setVisibility(View.GONE);
                    conditionsContainer.setVisibility(View.VISIBLE);
                }

            } else {
                hintView.setVisibility(View.GONE);
                conditionsContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Opens the editor that fits the tapped event. Time triggers reopen the time dialog prefilled,
     * location triggers go through the permission request again, and every other event goes to
     * editCondition in edit mode. The identity lookup drops taps from rows whose event is no
     * longer in the list.
     */
    DataCallback chgListener = new DataCallback() {
        @Override
        public void onData(Object key, Object data) {

            int i = 0;
            WaitActivity conditions1 = conditions;
            EventDesc event = null;
            for (; i < conditions1.events.size(); ++i) {
                if (conditions1.events.get(i) == data) {
                    event = conditions1.events.get(i);
                    break;
                }
            }

            if (event == null) {
                return;
            }

            if (event instanceof RepeatingTimeTrigger) {
                showConditionDialog((RepeatingTimeTrigger) event);
            } else if (event instanceof LocationTrigger) {
                LocationTrigger locationTrigger = (LocationTrigger) event;
                checkPermissionAndAdd(locationTrigger);
            } else {
                editCondition(event, true);
            }
            // Set as soon as an editor is opened, even if the user then backs out of it.
            task.activityAttached = true;
        }
    };

    /**
     * Called by an operator row with its eventOps index as the key and the chosen operator as the
     * data, and writes the operator straight into the list. The index is the one given to
     * setOnOpListener, so it is only correct while rows keep the 2j+1 layout.
     */
    DataCallback opListener = new DataCallback() {
        @Override
        public void onData(Object key, Object data) {
            int index = (int) key;
            conditions.eventOps.set(index, (int) data);
            task.activityAttached = true;
        }
    };

    /**
     * Shows the top-level chooser. Rows are built in a fixed order (location, time, app, system,
     * file/folder), and the click handler below dispatches on that position, so adding or
     * reordering a row means changing both places. Each icon is the drawable's bitmap, with the
     * theme colour that ThemeColorMap gives for that drawable as its flag.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ChoiceDialog chooser = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose), FloatWindowManager.getUICreatorOf(conditionsContainer));
            List<String> items = new ArrayList<>();
            List<String> subItems = new ArrayList<>();
            List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();

            items.add(ResourceUtil.getString(StringResources.location));
            // subItems gets one null per row so it lines up with items and icons.
            subItems.add(null);
            ChoiceDialog.ItemIconInfo item = new ChoiceDialog.ItemIconInfo();
            item.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.home_position);
            item.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_position));
            icons.add(item);

            items.add(ResourceUtil.getString(StringResources.time));
            subItems.add(null);
            ChoiceDialog.ItemIconInfo timeIcon = new ChoiceDialog.ItemIconInfo();
            timeIcon.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.home_time);
            timeIcon.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_time));
            icons.add(timeIcon);

            items.add(ResourceUtil.getString(StringResources.message_app_message));
            subItems.add(null);
            ChoiceDialog.ItemIconInfo appIcon = new ChoiceDialog.ItemIconInfo();
            appIcon.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_apps);
            appIcon.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_apps));
            icons.add(appIcon);

            items.add(ResourceUtil.getString(StringResources.system) + StoragePaths.separator + ResourceUtil.getString(StringResources.message));
            subItems.add(null);
            ChoiceDialog.ItemIconInfo systemIcon = new ChoiceDialog.ItemIconInfo();
            systemIcon.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_setting);
            systemIcon.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_setting));
            icons.add(systemIcon);

            items.add(ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.system) + StoragePaths.separator + ResourceUtil.getString(StringResources.message));
            subItems.add(null);
            ChoiceDialog.ItemIconInfo fileIcon = new ChoiceDialog.ItemIconInfo();
            fileIcon.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.home_file);
            fileIcon.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_file));
            icons.add(fileIcon);


            chooser.setItemsWithIcons(-1, items, subItems, icons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Location first shows a hint. The chooser stays open until Grant is pressed,
                    // and Deny closes only the hint; the return skips the chooser.dismiss at the
                    // end.
                    if (which == 0) {
                        final MessageDialog permissionHint = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.location_perm_hint), FloatWindowManager.getUICreatorOf(conditionsContainer));
                        permissionHint.setPositiveButton(StringResources.button_grant, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chooser.dismiss();
                                permissionHint.dismiss();
                                checkPermissionAndAdd(null);
                            }
                        });

                        permissionHint.setNegativeButton(StringResources.button_deny, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                permissionHint.dismiss();
                            }
                        });
                        permissionHint.show();
                        return;
                    } else if (which == 1) {
                        showConditionDialog(null);
                    } else if (which == 2) {
                        showAppChooser();
                    } else if (which == 3) {
                        showMessageChooser();
                    } else if (which == 4) {
                        // File/folder asks for the kind first, then opens the matching list of
                        // event types.
                        final ChoiceDialog kindChooser = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(conditionsContainer));
                        List<String> kinds = new ArrayList<>();
                        kinds.add(ResourceUtil.getString(StringResources.file));
                        kinds.add(ResourceUtil.getString(StringResources.folder));
                        kindChooser.setSingleChoiceItems(kinds, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                kindChooser.dismiss();
                                if (which == 0) {
                                    showFileChooser();
                                } else {
                                    showFolderChooser();
                                }
                            }

                        });
                        kindChooser.setShowRadio(false);
                        kindChooser.show();
                    }
                    // Every row except location closes the chooser right after it starts its
                    // follow-up dialog.
                    chooser.dismiss();
                }
            });
            chooser.applyLargeStyle();
            chooser.setShowRadio(false);
            chooser.show();
        }
    };

    /**
     * Redraws the row of an event whose condition was changed in place. The event is found by
     * identity, so an equal copy does not match and nothing happens. When it is found,
     * activityAttached is set and the item row at child 2i is replaced.
     */
    final void refreshItem(EventDesc event) {
        int i = 0;
        WaitActivity conditions1 = conditions;
        for (; i < conditions1.events.size(); ++i) {
            if (conditions1.events.get(i) == event)
                break;
        }
        if (i < conditions.events.size()) {
            task.activityAttached = true;
            addItemView(event, i);
        }
    }


    /**
     * Replaces rather than adds: the old item row at child index * 2 is removed and a freshly
     * bound row is inserted in its place, so operator rows keep their positions.
     */
    private void addItemView(EventDesc event, int index) {
        WfConditionItemUI item = (WfConditionItemUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_condition_item, conditionsContainer, false);
        item.bind(event);
        item.setOnDelListener(delListener);
        item.setOnChgListener(chgListener);
        conditionsContainer.removeViewAt(index * 2);
        conditionsContainer.addView(item, index * 2);
    }

    /**
     * For the event types that editCondition routes here, other than type 19, this first asks
     * whether to use any app or to choose apps; type 19 goes straight to chooseTarget. "Any app"
     * is stored as pkg "all" with the localized label. In edit mode it overwrites the AppItem of
     * the existing first condition, which must already be one, and redraws the row; otherwise it
     * builds a new event.
     */
    private void showTypeChooser(final EventDesc event, final boolean isEdit) {
        if (event.type != 19) {
            final ChoiceDialog subDlg = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(conditionsContainer));
            List<String> items = new ArrayList<>();
            List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();

            items.add(ResourceUtil.getString(StringResources.task_app_any));
            ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
            info.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.home_app);
            info.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_app));
            icons.add(info);

            items.add(ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name));
            ChoiceDialog.ItemIconInfo chooseIcon = new ChoiceDialog.ItemIconInfo();
            chooseIcon.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.home_app);
            chooseIcon.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_app));
            icons.add(chooseIcon);

            subDlg.setItemsWithSelection(-1, items, icons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    subDlg.dismiss();
                    if (which == 0) {
                        if (isEdit) {
                            EventDesc.Condition cond = event.conditions.get(0);
                            cond.accessor = null;
                            cond.op = 1;
                            AppItem appItem = (AppItem) cond.data;
                            appItem.pkg = "all";
                            appItem.label = ResourceUtil.getString(StringResources.task_app_any);
                            cond.data = appItem;
                            refreshItem(event);
                        } else {
                            // A fresh EventDesc of the same type is built, so the event passed in
                            // is left unchanged and is not added.
                            EventDesc e = new EventDesc(event.type);
                            EventDesc.Condition cond = new EventDesc.Condition();
                            cond.accessor = null;
                            cond.op = 1;
                            AppItem appItem = new AppItem();
                            appItem.pkg = "all";
                            appItem.label = ResourceUtil.getString(StringResources.task_app_any);
                            cond.data = appItem;
                            e.addCondition(cond);

                            addCondition(e);
                        }
                    } else if (which == 1) {
                        chooseTarget(event, isEdit);
                    }
                }
            });
            subDlg.applyLargeStyle();
            subDlg.setShowRadio(false);
            subDlg.show();
        } else {
            chooseTarget(event, isEdit);
        }
    }

    /**
     * Adding a type other than 19 allows many apps at once (count Integer.MAX_VALUE) and creates
     * one event per returned app, each appended through addCondition. Type 19, and every edit,
     * picks a single app through ItemPickerRunnable, which reuses the existing condition when
     * editing. Both paths are posted to the main handler rather than run inline.
     */
    private void chooseTarget(final EventDesc event, final boolean isEdit) {
        if (event.type != 19 && !isEdit) {
            FooApp.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    FooApp.WebWidgetHelper.chooseApp(ResourceUtil.getString(StringResources.action_choose), Integer.MAX_VALUE, null, null,
                            new DataCallback() {
                                @Override
                                public void onData(Object key, Object data) {
                                    List<AppEntry> apps = (List<AppEntry>) data;
                                    // A null list adds nothing. The event passed in is never added
                                    // itself, only new events of its type, one per app.
                                    for (int i = 0; apps != null && i < apps.size(); i++) {
                                        EventDesc e = new EventDesc(event.type);
                                        EventDesc.Condition cond = new EventDesc.Condition();
                                        cond.accessor = null;
                                        cond.op = 1;
                                        AppItem appItem = new AppItem();
                                        appItem.pkg = apps.get(i).getAppInfo().packageName;
                                        appItem.label = apps.get(i).getAppInfo().label;
                                        appItem.path = apps.get(i).getAppInfo().sourceDir;
                                        appItem.activity = null;
                                        cond.data = appItem;
                                        e.addCondition(cond);

                                        addCondition(e);
                                    }
                                }
                            }, uiCreator);
                }
            });
        } else {
            FooApp.mainHandler.post(new ItemPickerRunnable(this, isEdit, event));
        }
    }

    /**
     * Appends an event and draws its row. Each event gets eventOps entry 32, and the operator
     * shown before the new row is the entry already stored for the previous event, at size - 2.
     * Example: the first add gives [32], op 0 and no operator row; the second gives [32, 32], op
     * 32 and an operator row bound to index 0. Both lists are created together on first use.
     */
    final void addCondition(EventDesc event) {
        int op = 0;
        WaitActivity conditions1 = conditions;
        if (conditions1.events == null) {
            conditions1.events = new ArrayList<>();
            conditions1.eventOps = new ArrayList<>();
        }

        conditions1.events.add(event);
        conditions1.eventOps.add(32);
        task.activityAttached = true;
        if (conditions1.events.size() > 1) {
            op = (Integer) conditions1.eventOps.get(conditions1.eventOps.size() - 2);
        }
        addConditionView(event, op, conditions1.eventOps.size() - 2);
    }

    /**
     * Appends an operator row bound to eventOps[index] when op is non-zero, then the item row.
     * Inflating with the container as root, without attaching, makes the inflater build
     * LinearLayout.LayoutParams, which the cast relies on; the 8 dp top and bottom margins are set
     * on those params. The hint is then hidden and the list shown, since a row now exists.
     */
    private void addConditionView(EventDesc event, int op, int index) {
        if (op != 0) { // not the first
            WfConditionOpUI opUI = (WfConditionOpUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_condition_op, conditionsContainer, false);
            opUI.initViews();
            opUI.setOP(op);
            opUI.setOnOpListener(opListener, index);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) opUI.getLayoutParams();
            lp.topMargin = lp.bottomMargin = ViewDimens.dpToPx(8);
            conditionsContainer.addView(opUI);
            opUI.setLayoutParams(lp);
        }
        WfConditionItemUI item = (WfConditionItemUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_condition_item, conditionsContainer, false);
        item.bind(event);
        item.setOnDelListener(delListener);
        item.setOnChgListener(chgListener);
        conditionsContainer.addView(item);
        AndroidUtils.setVisibilitySafe(hintView, View.GONE);
        AndroidUtils.setVisibilitySafe(conditionsContainer, View.VISIBLE);
    }

    /**
     * Builds the system-message list. items and ids are filled in step, so row n maps to ids[n],
     * which ChoiceItemClickListener turns into the event type. All rows share one icon object.
     */
    public void showMessageChooser() {
        final ChoiceDialog chooser = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose), FloatWindowManager.getUICreatorOf(conditionsContainer));
        List<String> items = new ArrayList<>();
        List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();

        items.add(ResourceUtil.getString(StringResources.message_wifi_on));
        ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
        info.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_setting);
        info.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_setting));
        icons.add(info);
        ids.add(8);

        items.add(ResourceUtil.getString(StringResources.message_wifi_off));
        icons.add(info);
        ids.add(9);

        items.add(ResourceUtil.getString(StringResources.message_mobile_on));
        icons.add(info);
        ids.add(10);

        items.add(ResourceUtil.getString(StringResources.message_mobile_off));
        icons.add(info);
        ids.add(11);

        items.add(ResourceUtil.getString(StringResources.message_screen_on));
        icons.add(info);
        ids.add(12);

        items.add(ResourceUtil.getString(StringResources.message_screen_off));
        icons.add(info);
        ids.add(13);

        items.add(ResourceUtil.getString(StringResources.message_broadcast));
        icons.add(info);
        ids.add(14);

        items.add(ResourceUtil.getString(StringResources.set_ringtone_notification));
        icons.add(info);
        ids.add(15);

        items.add(ResourceUtil.getString(StringResources.clipboard));
        icons.add(info);
        ids.add(16);

        chooser.setItemsWithSelection(-1, items, icons, new ChoiceItemClickListener(this, chooser, ids));
        chooser.applyLargeStyle();
        chooser.setShowRadio(false);
        chooser.show();
    }

    /**
     * Same pattern for app events: row n maps to ids[n], and each choice goes to editCondition as
     * a new event. Every id in this list is one that editCondition sends on to showTypeChooser.
     */
    public void showAppChooser() {
        final ChoiceDialog chooser = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose), FloatWindowManager.getUICreatorOf(conditionsContainer));
        List<String> items = new ArrayList<>();
        List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();

        items.add(ResourceUtil.getString(StringResources.message_app_opened));
        ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
        info.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_apps);
        info.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_apps));
        icons.add(info);
        ids.add(1);

        items.add(ResourceUtil.getString(StringResources.message_app_closed));
        icons.add(info);
        ids.add(2);

        items.add(ResourceUtil.getString(StringResources.message_app_installed));
        icons.add(info);
        ids.add(6);

        items.add(ResourceUtil.getString(StringResources.message_app_uninstalled));
        icons.add(info);
        ids.add(7);

        items.add(ResourceUtil.getString(StringResources.message_app_page_opened));
        icons.add(info);
        ids.add(19);

        items.add(ResourceUtil.getString(StringResources.message_app_upgrade));
        icons.add(info);
        ids.add(23);


        chooser.setItemsWithSelection(-1, items, icons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooser.dismiss();
                EventDesc event = new EventDesc(ids.get(which));
                editCondition(event, false);
            }
        });
        chooser.applyLargeStyle();
        chooser.setShowRadio(false);
        chooser.show();
    }

    /**
     * Opens the time dialog, empty for a new trigger or prefilled from an existing one. Mode 5
     * reads the delay from a LongValue narrowed to int; other modes read a DateItem. allowDelay is
     * the inverse of preciseTiming, and refreshViews runs only after every field is set. The
     * trigger passed to ConfirmClickListener later decides whether confirming adds a condition or
     * refreshes one.
     */
    public void showConditionDialog(RepeatingTimeTrigger event) {
        // show time dialog
        boolean rootSpace = task.autoStart && task.rootActivity == conditions;
        DateTimeDialog timeDlg = new DateTimeDialog(FooApp.context, null, FloatWindowManager.getUICreatorOf(conditionsContainer), rootSpace, true);
        if (event != null) {
            timeDlg.weekDays = event.repeatDays;
            timeDlg.repeatMode = event.repeatMode;
            if (timeDlg.repeatMode == 5) {
                timeDlg.delaySeconds = (int) ((LongValue) event.timeSpec).value;
            } else {
                DateItem dateItem = (DateItem) event.timeSpec;
                timeDlg.year = dateItem.year;
                timeDlg.month = dateItem.month;
                timeDlg.day = dateItem.day;
                timeDlg.hour = dateItem.hour;
                timeDlg.minute = dateItem.minute;
            }
            timeDlg.allowDelay = !event.preciseTiming;
            timeDlg.refreshViews();
        }
        timeDlg.setDefaultNegativeButton();
        timeDlg.setPositiveButton(StringResources.button_confirm, new ConfirmClickListener(this, event, timeDlg));
        timeDlg.show();
    }

    /**
     * Routes an event to the input that fits its type. isEdit true means the event is already
     * listed and its first condition is overwritten; false means a new condition is created and
     * the event appended. Types 24–29 pick a file and 30–38 a folder, stored as Text. The listed
     * app types go to showTypeChooser, and type 14 picks a broadcast. Any other type matches no
     * branch, and nothing opens.
     */
    public void editCondition(final EventDesc event, final boolean isEdit) {
        boolean isFile = event.type >= 24 && event.type <= 29;
        boolean isFolder = event.type >= 30 && event.type <= 38;
        if (isFile || isFolder) {
            FooApp.WebWidgetHelper.chooseFile(StoragePaths.sdcardPath, false, isFile,
                    ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(isFile ? StringResources.file : StringResources.folder),
                    null, new DataCallback() {
                        @Override
                        public void onData(Object key, Object data) {
                            // The chooser may return a path string or a FileItem2, whose
                            // identifier is used as the path; any other result, like null, adds
                            // nothing.
                            if (data == null) {
                                return;
                            }
                            String path = "";
                            if (data instanceof String) {
                                path = (String) data;
                            } else if (data instanceof FileItem2) {
                                FileItem2 item = (FileItem2) data;
                                path = item.getIdentifier();
                            } else {
                                return;
                            }

                            EventDesc.Condition cond = isEdit ? event.conditions.get(0) : new EventDesc.Condition();
                            cond.accessor = null;
                            cond.op = 1;
                            cond.data = new Text(path);

                            if (!isEdit) {
                                event.addCondition(cond);
                                addCondition(event);
                            } else {
                                refreshItem(event);
                            }

                        }
                    }, FloatWindowManager.getUICreatorOf(conditionsContainer));
        } else if (event.type == 1
                || event.type == 2
                || event.type == 6
                || event.type == 7
                || event.type == 15
                || event.type == 19 || event.type == 23
                || event.type == 22) {
            showTypeChooser(event, isEdit);
        } else if (event.type == 14) {

            // One-slot array shared with ReceiverPickListener and PhonePermissionCallback: they
            // store the chosen item there, and onDone reads it when it builds the condition.
            final BroadcastItem[] item = new BroadcastItem[1];
            final Runnable onDone = new Runnable() {
                @Override
                public void run() {
                    final EventDesc.Condition cond = isEdit ? event.conditions.get(0) : new EventDesc.Condition();
                    cond.accessor = null;
                    cond.op = 1;
                    cond.data = item[0];
                    if (!isEdit) {
                        event.addCondition(cond);
                        addCondition(event);
                    } else {
                        refreshItem(event);
                    }
                }
            };
            WorkflowActivity.ActivityArg args = new WorkflowActivity.ActivityArg();
            args.indices = new int[]{16};
            args.name = "Action";
            args.showLabel = false;
            args.editable = false;
            // When editing, the current broadcast is passed as the picker's starting value; a new
            // condition starts from null.
            callback.onRun(ResourceUtil.getString(StringResources.message_broadcast),
                    isEdit ? event.conditions.get(0).data : null,
                    null, args, new ReceiverPickListener(this, item, onDone));
        }
    }


    public void showFileChooser() {
        final ChoiceDialog chooser = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose), FloatWindowManager.getUICreatorOf(conditionsContainer));
        List<String> items = new ArrayList<>();
        List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();

        ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
        info.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.home_file);
        info.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_file));

        // One array drives both the labels and the event created, so row which always maps to
        // types[which]. These are the file range (24–29) that editCondition checks.
        final int[] types = new int[]{24, 25, 26, 27, 28, 29};
        for (int type : types) {
            items.add(EventDesc.describeType(type));
            icons.add(info);
        }


        chooser.setItemsWithSelection(-1, items, icons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooser.dismiss();
                EventDesc event = new EventDesc(types[which]);
                editCondition(event, false);
            }
        });
        chooser.applyLargeStyle();
        chooser.setShowRadio(false);
        chooser.show();
    }

    public void showFolderChooser() {
        final ChoiceDialog chooser = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose), FloatWindowManager.getUICreatorOf(conditionsContainer));
        List<String> items = new ArrayList<>();
        List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();

        ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
        info.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.file_format_folder);
        info.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.file_format_folder));

        // The order differs from numeric order, but labels and events come from the same array, so
        // each row still yields its own type. All values lie in the folder range 30–38 that
        // editCondition checks.
        final int[] types = new int[]{30, 31, 32, 33, 34, 37, 36, 35, 38};
        for (int type : types) {
            items.add(EventDesc.describeType(type));
            icons.add(info);
        }


        chooser.setItemsWithSelection(-1, items, icons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooser.dismiss();
                EventDesc event = new EventDesc(types[which]);
                editCondition(event, false);
            }
        });
        chooser.applyLargeStyle();
        chooser.setShowRadio(false);
        chooser.show();
    }

    /**
     * Requests permission 1. Once it is granted, a null trigger leads to a new location condition
     * and a non-null one is edited in place; on denial only PermissionRequestCallback's toast
     * appears.
     */
    public void checkPermissionAndAdd(final LocationTrigger trigger) {
        PermissionManager.getInstance().requestPermission(1, null, null, new PermissionRequestCallback(this, trigger));
    }
}
