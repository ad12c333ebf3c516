/*
 * Handles confirm on the ActionFilePage opened by ActionPicker.pickListItems. Each selected entry
 * becomes a type 6 ShortcutItem holding its action id, and the list, or its first item when
 * maxCount is 1, goes into ActionPicker's pending slot before the page closes and callback runs.
 * Action ids 20, 19, 42 and 10 can need an extra step first: an action-set choice, a permission,
 * the accessibility service, or lock-screen permission. When one does, onClick returns at once and
 * that step may later store only that item. The lock-screen step continues in LockStateCallback,
 * LockStateRunnable and DismissRunnable.
 */
package app.picker;

import app.util2.AndroidVersion;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.accessibility.ScreenLocker;
import app.dialogs.ActionFilePage;
import app.items.ShortcutItem;
import app.model.FloatWindow;
import app.model.TaskContext;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import accessibility.input.ActionSetManager;

import java.util.ArrayList;
import java.util.List;

class ItemConfirmListener implements View.OnClickListener {
    final ActionFilePage dialog;
    /**
     * Holds pickListItems' supportSingleChoice argument. When it is false, action 20 opens the
     * action-set choice.
     */
    final boolean allowMultiple;
    final TaskContext taskContext;
    final Runnable callback;
    /**
     * A value of 1 makes the stored result a single ShortcutItem instead of a list.
     */
    final int maxCount;

    ItemConfirmListener(ActionFilePage actionFilePage,
                        boolean multiple, TaskContext context, Runnable runnable, int i) {
        this.dialog = actionFilePage;
        this.allowMultiple = multiple;
        this.taskContext = context;
        this.callback = runnable;
        this.maxCount = i;
    }

    @Override
    public void onClick(View v) {
        List selected = this.dialog.getSelectedItems(true);
        if (selected != null && selected.size() > 0) {
            List result = new ArrayList();
            Object selectResult = result;
            // Exceptions are swallowed per entry, so an entry that fails is left out of result.
            for (int i = 0; i < selected.size(); i++) {
                try {
                    app.item.ActionItem actionItem = (app.item.ActionItem) selected.get(i);
                    ShortcutItem shortcutItem = new ShortcutItem();
                    shortcutItem.type = 6;
                    shortcutItem.action = actionItem.getActionId();
                    shortcutItem.arg1 = null;
                    shortcutItem.title = actionItem.getTitle2();
                    shortcutItem.setAction(shortcutItem.action);
                    // Action 20 with allowMultiple false: with no action sets, a toast appears and
                    // the page stays open. Otherwise a second ChoiceDialog lists the sets, each
                    // with an icon generated from the set.
                    if (shortcutItem.action == 20 && !this.allowMultiple) {
                        if (ActionSetManager.getActionSetCount() == 0) {
                            ToastUtils.show(R.string.no_action_found_toast, Toast.LENGTH_LONG);
                            return;
                        } else {
                            List actionSetNames = ActionSetManager.getActionSetNames();
                            List icons = new ArrayList();
                            for (int k = 0; k < actionSetNames.size(); k++) {
                                ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
                                iconInfo.bitmap = ActionSetManager.generateIcon(ActionSetManager.getActionSet((String) actionSetNames.get(k)));
                                iconInfo.bitmapFlag = -1;
                                icons.add(iconInfo);
                            }
                            ChoiceDialog dialog2 = new ChoiceDialog(FooApp.context, this.taskContext);
                            dialog2.setShowRadio(false);
                            final ChoiceDialog dialog = dialog2;
                            final List list = actionSetNames;
                            final ShortcutItem shortcutItem2 = shortcutItem;
                            dialog2.setItemsWithSelection(-1, actionSetNames, icons,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                String name = (String) list.get(i);
                                                shortcutItem2.arg1 = name;
                                                shortcutItem2.title = name;
                                                // The tapped set name becomes arg1 and title, and
                                                // only this one item is stored, even if other
                                                // entries were selected. Both dialogs close before
                                                // callback runs.
                                                ActionPicker.setPendingResult(shortcutItem2);
                                                dialog.dismiss();
                                                ItemConfirmListener.this.dialog.dismiss();
                                                ItemConfirmListener.this.callback.run();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                            dialog2.show();
                            // onClick ends here, and the page stays open until a set is tapped.
                            return;
                        }
                    } else if (shortcutItem.action == 19) {
                        boolean notificationAccessEnabled = PermissionUtils.isNotificationListenerEnabled(FooApp.context);
                        // Captured before any hiding, so the restore below uses the state from
                        // before the hide.
                        final boolean wasVisible = FooApp.WebWidgetHelper.isVisible();
                        // The window is hidden only when notification access is off, but the
                        // restore in onResult runs in both cases.
                        if (!notificationAccessEnabled) {
                            FloatWindow window = this.taskContext.getDlgContainer();
                            if (window.isPinned()) {
                                FooApp.WebWidgetHelper.setAnimated(true, true);
                            } else {
                                if (wasVisible) {
                                    FooApp.WebWidgetHelper.setAnimated(true, true);
                                }

                                window.setWindowVisible(false);
                            }

                        }

                        final ShortcutItem pulldownItem = shortcutItem;
                        // The reply is handled on the main handler. Only a grant stores this item,
                        // closes the page and runs callback; a denial leaves the page open.
                        PermissionManager.getInstance().requestPermission(5,
                                ResourceUtil.getString(R.string.show_last_notification),
                                FooApp.uiCreator, new PermissionManager.ResultCallback2() {

                                    @Override
                                    public void onResult(final boolean granted) {
                                        FooApp.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                FloatWindow window = ItemConfirmListener.this.taskContext.getDlgContainer();
                                                if (window.isPinned()) {
                                                    FooApp.WebWidgetHelper.setWindowFlags(true, true);
                                                } else {
                                                    if (wasVisible) {
                                                        FooApp.WebWidgetHelper.setWindowFlags(true, true);
                                                    }

                                                    window.setWindowVisible(true);
                                                }
                                                if (granted) {
                                                    ActionPicker.setPendingResult(pulldownItem);
                                                    ItemConfirmListener.this.dialog.dismiss();
                                                    ItemConfirmListener.this.callback.run();
                                                }
                                            }
                                        });
                                    }

                                });
                        return;
                    } else if (shortcutItem.action == 42) {
                        // If the accessibility service is already running, action 42 falls through
                        // and is added like any other entry. Otherwise a warning dialog offers to
                        // open the accessibility settings.
                        if (!AccessServiceManager.isFooAccessibilityRunning(FooApp.context)) {
                            final MessageDialog messageDialog = new MessageDialog(FooApp.context, null, taskContext);
                            String message = ResourceUtil.getString(R.string.guide_action_require) + ":" +
                                    ResourceUtil.getString(R.string.galnono_accessibility_adv_name);
                            SpannableString spanMsg = new SpannableString(message);
                            spanMsg.setSpan(new ForegroundColorSpan(ResourceUtil.getColor2(R.color.text_warning)), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            messageDialog.setMessage(spanMsg);
                            messageDialog.setDefaultNegativeButton();
                            final ShortcutItem accessibilityItem = shortcutItem;
                            messageDialog.setPositiveButton(R.string.action_open, new View.OnClickListener() {
                                public void onClick(View view) {
                                    // Opening settings goes through the privacy dialog first. Its
                                    // runnable opens the system accessibility settings, closes the
                                    // message and starts the polling task.
                                    PermissionUtils.showAccessibilityPrivacyDialog(FooApp.context, new Runnable() {
                                        public void run() {
                                            AndroidUtils.startActivitySafe(FooApp.context, new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                                            FooApp.WebWidgetHelper.setAnimated(true, true);
                                            messageDialog.dismiss();
                                            // notifyTaskStart is paired with notifyTaskEnd on both
                                            // the timeout branch and the success branch below.
                                            AndroidUtils.notifyTaskStart();
                                            // poll once a second, for at most 60 tries, until the service runs
                                            FooApp.mainHandler.postDelayed(new Runnable() {
                                                int count = 0;

                                                public void run() {
                                                    // count rises before the test, so the sixtieth run
                                                    // ends the task without checking. The service is
                                                    // therefore checked at most 59 times, one second
                                                    // apart.
                                                    this.count++;
                                                    if (this.count >= 60) {
                                                        AndroidUtils.notifyTaskEnd();
                                                    } else if (AccessServiceManager.isFooAccessibilityRunning(FooApp.context)) {
                                                        AndroidUtils.notifyTaskEnd();
                                                        FooApp.WebWidgetHelper.setWindowFlags(true, true);
                                                        ActionPicker.setPendingResult(accessibilityItem);
                                                        ItemConfirmListener.this.dialog.dismiss();
                                                        ItemConfirmListener.this.callback.run();
                                                    } else {
                                                        FooApp.mainHandler.postDelayed(this, 1000);
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    }, null, ItemConfirmListener.this.taskContext);
                                }
                            });
                            messageDialog.show();
                            return;
                        }
                    } else {
                        // Action 10 needs this step only below Android P (API 28). From P on it is
                        // added like the other entries.
                        if (shortcutItem.action == 10 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.P) {
                            boolean adminActive = ScreenLocker.isAdminActive2();
                            boolean wasVisible = FooApp.WebWidgetHelper.isVisible();
                            if (!adminActive) {
                                // When device admin is not active and DeviceUtils.isMiui() is
                                // true, the user only gets a toast naming the needed permission,
                                // and the page stays open.
                                if (DeviceUtils.isMiui()) {
                                    ToastUtils.show(ResourceUtil.getFormattedString(R.string.perms_need_hint,
                                            ResourceUtil.getString(R.string.lock_screen)) + ": " +
                                                    ResourceUtil.getString(R.string.device_admin), Toast.LENGTH_LONG);
                                    return;
                                }
                                // Otherwise the window is hidden only while admin is not yet
                                // active. LockStateRunnable restores it under the same condition.
                                FloatWindow window = taskContext.getDlgContainer();
                                if (window.isPinned()) {
                                    FooApp.WebWidgetHelper.setAnimated(true, true);
                                } else {
                                    if (wasVisible) {
                                        FooApp.WebWidgetHelper.setAnimated(true, true);
                                    }
                                    window.setWindowVisible(false);
                                }
                            }
                            // The permission reply goes to LockStateCallback, which carries this
                            // listener, the admin and visibility state captured above, and the
                            // item.
                            PermissionManager.getInstance().requestPermission(4,
                                    ResourceUtil.getString(R.string.lock_screen), FooApp.uiCreator,
                                    new LockStateCallback(this, adminActive, wasVisible, shortcutItem));

                            return;
                        }
                    }
                    result.add(shortcutItem);
                } catch (Exception e) {
                }
            }
            // maxCount 1 stores the first converted item; any other count stores the full list.
            ActionPicker.setPendingResult(maxCount == 1 ? result.get(0) : selectResult);
            dialog.dismiss();
            callback.run();
            return;
        }
        // For an empty or null selection the page closes but callback does not run, so the
        // category menu stays open with nothing delivered.
        dialog.dismiss();
    }
}
