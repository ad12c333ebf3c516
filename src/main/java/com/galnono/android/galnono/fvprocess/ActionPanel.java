/*
 * Records a sequence of user actions into an ActionList through two windows, this floating panel
 * and a full-screen overlay, and shows the list as it grows. Accessibility events are handed to
 * accessibilityTask through pendingEvent, matched against cached ViewNode trees in a ten-slot
 * ring, and turned into click or text-input actions. Touches on the overlay collect x,y pairs in
 * gesturePoints, which become GestureAction entries that are replayed on screen. Every list change
 * goes through the main handler so the adapter only changes on the UI thread. setupViews must run
 * before start4, which uses the list view, adapter and pause icon; the done icon calls stop and
 * then either runs the finish callback or opens a save dialog that stores the list through
 * ActionSetManager.
 */
package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callback.DismissListener2;
import callback.ResultListener;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.fooclasses.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import app.config.GestureConfig;
import app.items.ShortcutItem;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import accessibility.input.BaseAction;
import accessibility.input.DelayAction;
import accessibility.input.GestureAction;
import accessibility.input.GlobalAction;
import accessibility.input.KeyAction;
import accessibility.input.ScrollClickTask;
import accessibility.input.ScrollInputAction;
import accessibility.input.StartAppAction;
import accessibility.input.ViewNode;

/**
 * The view is the content of the panel window and also owns the overlay window, its layout params
 * and all recording state, so both windows are added in start4 and removed in stop.
 */
public class ActionPanel extends LinearLayout {
    /**
     * Shows the recorded actions through adapter; bound in setupViews, detached while the save
     * dialog borrows the adapter, and reattached in start4.
     */
    ListView actionList;
    ImageView moveIcon;
    ImageView doneIcon;
    ImageView pauseIcon;
    ImageView addIcon;
    TextView maskView;
    ActionAdapter adapter;
    /**
     * Only used by the save dialog, which calls closeDialog on it after a successful save.
     */
    FVMainServiceWrapper callback;

    /**
     * The delete icon's tag holds the row position set in getView; removing by index shifts every
     * later entry up by one, so the refresh is needed to renumber the rows and their tags.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            getActionSetOf(ActionPanel.this).actions.remove(pos);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows the full text of a tapped row as a long toast; this is the default row click, which
     * getView replaces for some action types.
     */
    private View.OnClickListener toastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof TextView))
                return;

            ToastUtils.show(((TextView)v).getText().toString(), Toast.LENGTH_LONG);
        }
    };

    /**
     * Only attached by getView to DelayAction rows, so the cast matches the entry at the tagged
     * position; the dialog starts with the current delay and, on confirm, changes that same action
     * instead of adding a new one.
     */
    private View.OnClickListener delayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            DelayAction da = (DelayAction) getActionSetOf(ActionPanel.this).actions.get(pos);
            if (da == null)
                return;
            // The unit string is placed in parentheses after the dialog title, for example
            // "Input(ms)" if those are the resource texts.
            String unit = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.time_unit_milliseconds);
            final EditTextDialog dialog = new EditTextDialog(FooApp.context,
                    ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_input) + "(" + unit + ")", da.getDelayMillis() + "", null);

            dialog.selectAll();
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int millis;
                    try {
                        // Any text that is not a whole int, for example "1.5" or an empty field,
                        // shows the format error toast and returns with the dialog still open and
                        // the delay unchanged.
                        millis = Integer.parseInt(dialog.getText());
                    } catch (Exception e) {
                        ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.format_error, Toast.LENGTH_LONG);
                        return;
                    }
                    da.setDelayMillis(millis);
                    // The refresh is posted so it runs on the main thread after the click handling
                    // returns, then the list scrolls to its last row.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            actionList.setSelection(adapter.getCount() - 1);
                        }
                    });
                    dialog.dismiss();
                }
            });
            // On dismiss the flag is cleared and the service is asked to refresh its window type;
            // a missing service skips this and any exception from the refresh is ignored.
            dialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    dialogShowing = false;
                    if (GalnoNoService.getInstance() != null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GalnoNoService.getInstance().refreshWindowType();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            });
            // isDialogShowing reports true from here until the dismiss listener clears the flag.
            dialogShowing = true;
            dialog.show();
            dialog.showKeyboard();
            // The window type refresh is also posted after show, so it runs once while the dialog
            // is open and once after it closes.
            if (GalnoNoService.getInstance() != null) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GalnoNoService.getInstance().refreshWindowType();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    };

    /**
     * Edits the text a recorded click looks for; getView only attaches this to ScrollClickTask
     * rows and only outside edit mode.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            final TextView clickView = (TextView) v;
            final ScrollClickTask sct = (ScrollClickTask) getActionSetOf(ActionPanel.this).actions.get(pos);
            if (sct == null)
                return;

            // The starting value is nodeText, else the first content text, else an empty string; a
            // task with an empty nodeText and contentTexts of {"Send"} starts with "Send".
            String originValue = sct.nodeText;
            if (AndroidUtils.isEmpty(originValue)) {
                originValue = sct.contentTexts == null ? null : sct.contentTexts[0];
            }
            originValue = AndroidUtils.isEmpty(originValue) ? "" : originValue;

            final String initial = originValue;
            final EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_edit), initial, null);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before its text is read, so the value reflects what
                    // was typed at the moment of the click.
                    dialog.dismiss();
                    String newValue = dialog.getText();
                    // The comparison ignores case, so changing "ok" to "OK" counts as no change
                    // and the task is left as it was.
                    if (AndroidUtils.equalsIgnoreCaseNullable(initial, newValue))
                        return;

                    sct.nodeText = newValue;
                    // textModify marks that the text was set by hand rather than taken from the
                    // event.
                    sct.textModify = true;
                    // Only the tapped row view is updated; the list is not refreshed here.
                    clickView.setText(newValue);
                }
            });
            dialog.selectAll();
            dialogShowing = true;
            dialog.show();
            dialog.showKeyboard();
            // The dismiss listener is set after show here; it clears the flag and posts the same
            // window type refresh as the other dialogs.
            dialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    dialogShowing = false;
                    if (GalnoNoService.getInstance() != null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GalnoNoService.getInstance().refreshWindowType();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            });

            if (GalnoNoService.getInstance() != null) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GalnoNoService.getInstance().refreshWindowType();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    };

    /**
     * Index into currentGesture.pathPoints for the next pair the playback adds; reset to 0 by
     * playListener.
     */
    int sequenceIndex = 0;
    /**
     * Non-null only while a gesture is being replayed; clearing it makes the next playback tick
     * stop.
     */
    GestureAction currentGesture = null;
    // replays the points of the current gesture step by step on the overlay
    Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {

            // A null gesture means playback was stopped, for example by resetOverlay, so the
            // runnable ends without posting itself again.
            if (currentGesture == null)
                return;

            if (gesturePoints == null)
                gesturePoints = new ArrayList<>();

            // Once every value in the flat x,y array has been used, playback ends by clearing
            // currentGesture.
            if (sequenceIndex >= currentGesture.pathPoints.length) {
                currentGesture = null;
                return;
            }

            // pathPoints holds values as x0,y0,x1,y1,..., so each tick adds one x,y pair to the
            // drawn line.
            gesturePoints.add(currentGesture.pathPoints[sequenceIndex]);
            gesturePoints.add(currentGesture.pathPoints[++sequenceIndex]);
            sequenceIndex++;

            // On the first tick a second pair is added at once, because onDraw needs at least four
            // values, two points, before it draws a line segment.
            if (gesturePoints.size() == 2) {
                gesturePoints.add(currentGesture.pathPoints[sequenceIndex]);
                gesturePoints.add(currentGesture.pathPoints[++sequenceIndex]);
                sequenceIndex++;
            }
            getOverlayView(ActionPanel.this).postInvalidate();
            // The delay is gestureTime divided by the point count, so a 1000 ms gesture with 20
            // values (10 points) advances every 100 ms.
            FooApp.mainHandler.postDelayed(this, currentGesture.gestureTime / (currentGesture.pathPoints.length / 2));
        }
    };

    /**
     * Tapping a gesture row arms re-recording: the row's position goes into pendingSlot so
     * addGesture replaces that entry instead of appending, and the full-screen overlay opens.
     */
    View.OnClickListener recordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recordPending = true;
            playing = false;
            pendingSlot = (int) v.getTag();
            showOverlay(null);
        }
    };

    /**
     * Replays a recorded gesture on the overlay: playing blocks the touch listener from recording,
     * and the first playback tick runs 400 ms after the overlay is shown.
     */
    View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playing = true;
            sequenceIndex = 0;
            recordPending = false;
            int pos = (int) v.getTag();
            try {
                // If the row at this position is not a GestureAction, the cast throws and the
                // catch below leaves everything unchanged apart from the flags set above.
                currentGesture = (GestureAction) getActionSetOf(ActionPanel.this).actions.get(pos);
                showOverlay(null);

                FooApp.mainHandler.postDelayed(playbackRunnable, 400);
            } catch (Exception e) {

            }
        }
    };

    /**
     * The list being recorded into; setActionSet can supply one, otherwise start4 creates an empty
     * list, and after stop the same list stays so a later start4 keeps appending to it.
     */
    private ActionList actionSet;
    /**
     * Set when the save dialog opens and reset in start4; rows then use black text and click tasks
     * lose their edit listener.
     */
    private boolean inEditMode = false;

    /**
     * Toggled by the pause icon; while false, setSystemKeyEvent and recordOpenApp drop their
     * input.
     */
    boolean running = false;

    /**
     * Its getHeight2 value is subtracted from raw screen y values to place points and node bounds
     * in overlay window coordinates.
     */
    GalnoNoService.FloatIconState offsetProvider = null;
    /**
     * True between start4 and stop; guards against adding or removing the windows twice and is
     * what isShown reports.
     */
    private boolean attached = false;

    public ActionPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves both windows to the TYPE_SYSTEM_ERROR based overlay type and records action 25, the
     * same action the add menu uses for opening quick settings.
     */
    public void attachAboveApps() {
        // foregroundMode is set even when the window type is already correct and the method
        // returns early below.
        foregroundMode = true;

        // The window type cannot simply be updated in place. When it is already the TYPE_SYSTEM_ERROR type
        // nothing is redone; otherwise both windows are removed and added again so the new type
        // applies.
        if (overlayLayoutParams.type == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR))
            return;

        overlayLayoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        AndroidUtils.removeViewImmediateSafe(windowManager, overlayView);
        AndroidUtils.addViewToWindow(windowManager, overlayView, overlayLayoutParams);

        panelLayoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        AndroidUtils.removeViewImmediateSafe(windowManager, this);
        AndroidUtils.addViewToWindow(windowManager, this, panelLayoutParams);
        // The action is not appended a second time when the list already ends with action 25.
        if (actionSet.actions != null && actionSet.actions.size() > 0) {
            BaseAction ba = actionSet.actions.get(actionSet.actions.size() - 1);
            if (ba instanceof GlobalAction && ((GlobalAction)ba).action == 25) {
                return;
            }
        }
        GlobalAction ga = GlobalAction.create(25);
        actionSet.addAction(ga);
        adapter.notifyDataSetChanged();

    }

    /**
     * Mirror of attachAboveApps: moves both windows to the TYPE_PHONE based type and records
     * action 26, the same action the add menu uses for closing quick settings, unless the list
     * already ends with it.
     */
    public void attachBelowApps() {
        foregroundMode = false;
        if (overlayLayoutParams.type == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE))
            return;

        overlayLayoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        AndroidUtils.removeViewImmediateSafe(windowManager, overlayView);
        AndroidUtils.addViewToWindow(windowManager, overlayView, overlayLayoutParams);

        panelLayoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        AndroidUtils.removeViewImmediateSafe(windowManager, this);
        AndroidUtils.addViewToWindow(windowManager, this, panelLayoutParams);
        if (actionSet.actions != null && actionSet.actions.size() > 0) {
            BaseAction ba = actionSet.actions.get(actionSet.actions.size() - 1);
            if (ba instanceof GlobalAction && ((GlobalAction)ba).action == 26) {
                return;
            }
        }
        GlobalAction ga = GlobalAction.create(26);
        actionSet.addAction(ga);
        adapter.notifyDataSetChanged();

    }


    /**
     * Ring of ten slots, each holding a List<ViewNode> of root nodes; currentSlot is the newest
     * filled slot and -1 means the ring is empty.
     */
    Object[] actionSlots = new Object[10];
    int currentSlot = -1;

    /**
     * Logs whether it runs on the main thread and then fetches the accessibility service instance.
     */
    Runnable treeBuildTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.logError("EEE", "create node tree. inUiThread:" + AndroidUtils.isMainThread());
            FooAccessibilityService.getInstance();
        }
    };

    /**
     * Searches cached node trees from the newest slot backwards for a node matching the class,
     * bounds and text, returning the first match; with currentSlot 2 it checks slots 2, 1, 0, 9, 8
     * and so on up to 3, and stops early at an empty slot.
     */
    private ViewNode findEventNode(String className, Rect bounds, String text) {
        if (currentSlot == -1)
            return null;
        int end = currentSlot;
        int slot = currentSlot;

        // walk the slot ring backwards, starting from the newest slot
        do {
            List<ViewNode> roots = (List<ViewNode>) actionSlots[slot];
            // A null newest slot ends the search at once, even if older slots hold trees.
            if (roots == null)
                return null;

            ViewNode foundNode = null;
            // Within one slot the roots are tried in order and the first root that yields a match
            // wins.
            for (int i=0;i<roots.size() && foundNode==null; i++) {
                foundNode = ViewNode.findNode(className, bounds, text, roots.get(i));
            }

            if (foundNode != null)
                return foundNode;

            slot--;
            if (slot < 0)
                slot = 9;
        } while (slot != end && actionSlots[slot] != null);
        return null;
    }

    /**
     * Removes any queued tree build, then either runs it at once on the calling thread or queues
     * one run on the work handler; an empty package does nothing.
     */
    private void scheduleTreeBuild(String pkg, boolean immediately) {
        if (AndroidUtils.isEmpty(pkg))
            return;
        FooApp.workHandler.removeCallbacks(treeBuildTask);
        if (immediately)
            treeBuildTask.run();
        else
            FooApp.workHandler.post(treeBuildTask);
    }

    /**
     * Sets up a recording session: the window manager and offset provider are stored even when the
     * panel is already attached, which then returns. Otherwise it adds the hidden full-screen
     * overlay and the panel window, resets the node pool and slot ring, records opening the
     * current app, and starts the looper thread once.
     */
    public void start4(WindowManager wm, Runnable finishListener, GalnoNoService.FloatIconState offsetProvider, boolean fixed) {
        this.windowManager = wm;
        this.offsetProvider = offsetProvider;
        if (attached)
            return;

        fixedMode = fixed;

        overlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        overlayLayoutParams.x = 0;
        overlayLayoutParams.y = 0;
        // -1 is MATCH_PARENT, so the overlay covers the whole screen until showOverlay sizes it.
        overlayLayoutParams.width = -1;
        overlayLayoutParams.height = -1;

        overlayView.setVisibility(GONE);
        recordPending = false;
        AndroidUtils.addViewToWindow(wm, overlayView, overlayLayoutParams);

        finishCallback = finishListener;
        attached = true;
        // Clearing lastPackage lets recordOpenApp record the current app even if it matches the
        // package from an earlier session.
        lastPackage = null;

        // GalnoNoService.getInstance() must be non-null here; its current package and activity
        // seed the first open-app action.
        String pkg = GalnoNoService.getInstance().currentPackage2;
        String activity = GalnoNoService.getInstance().currentActivity;

        panelLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        panelLayoutParams.x = 0;
        panelLayoutParams.y = 0;
        // The panel is 200 by 192 dp in the top-left corner; the move handle changes x and y
        // later.
        panelLayoutParams.width = ViewDimens.dpToPx(200);
        panelLayoutParams.height = ViewDimens.dpToPx(192);

        AndroidUtils.addViewToWindow(wm, this, panelLayoutParams);

        // A pool of 4096 ViewNode objects is prepared; stop clears it again.
        ViewNode.initPool(4096);
        for (int i=0;i<10;i++) {
            actionSlots[i] = null;
        }
        currentSlot = -1;

        if (actionSet == null)
            actionSet = new ActionList();

        running = true;
        inEditMode = false;
        // The adapter is reattached because showSaveDialog moves it to the dialog's list and
        // clears it from this one.
        actionList.setAdapter(adapter);
        pauseIcon.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_pause);

        FooAccessibilityService.getInstance();

        // Opening this app itself is not recorded, and neither is a package without a known
        // activity.
        if (!FooApp.context.getPackageName().equals(pkg) && !AndroidUtils.isEmpty(activity))
            recordOpenApp(pkg, activity);

        // The thread is created once per panel and kept across sessions; looperHandler is assigned
        // on that thread, so it stays null until the thread has run Looper.prepare.
        if (looperThread == null) {
            looperThread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();

                    looperHandler = new Handler();

                    Looper.loop();
                }
            };
            looperThread.start();
        }
    }


    public ActionList getActionSet() {
        return actionSet;
    }

    /**
     * Reports whether the windows are attached, not view visibility, so the panel still counts as
     * shown while it is hidden behind the overlay.
     */
    @Override
    public boolean isShown() {
        return attached;
    }

    /**
     * Clears the node pool, the slot ring and the window references even when nothing is attached,
     * then removes both windows and queues a forced GC on the work handler; the action list itself
     * is kept.
     */
    public void stop(WindowManager wm) {
        FooAccessibilityService.getInstance();

        ViewNode.clearPool();
        for (int i=0;i<10;i++) {
            actionSlots[i] = null;
        }
        currentSlot = -1;

        this.windowManager = null;
        this.offsetProvider = null;
        // Dropping the pending event keeps a later accessibilityTask run from handling an event
        // from this session.
        this.pendingEvent = null;
        if (!attached)
            return;

        attached = false;
        AndroidUtils.removeViewImmediateSafe(wm, overlayView);
        AndroidUtils.removeViewImmediateSafe(wm, ActionPanel.this);

        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.forceGc();
            }
        });
    }

    /**
     * Must be called before start4 to record into an existing list; start4 only creates a new one
     * when none is set.
     */
    public void setActionSet(ActionList as) {
        actionSet = as;
    }

    /**
     * Wraps the key code in a KeyAction and queues it, unless recording is paused.
     */
    public void setSystemKeyEvent(int keyCode) {
        if (!running)
            return;

        postAddAction(KeyAction.create(keyCode));
    }

    /**
     * The list is changed on the UI thread because key and accessibility events can come from
     * another thread and the adapter must only change there.
     */
    private void postAddAction(final BaseAction action) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                actionSet.addAction(action);
                adapter.notifyDataSetChanged();
                actionList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * The event accessibilityTask will process; it is read once at the start of each run.
     */
    AccessibilityEvent pendingEvent = null;
    /**
     * accessibilityTask notifies every thread waiting on this lock at the end of each run, whether
     * it recorded something, returned early or threw.
     */
    Object nodeLock = new Object();
    Runnable accessibilityTask = new Runnable() {
        public void run() {
            try {
                // A null pendingEvent makes getSource throw; the Throwable catch ends the run
                // quietly and the finally block still notifies waiters.
                AccessibilityEvent event = pendingEvent;
                AccessibilityNodeInfo nativeNode = event.getSource();
                if (nativeNode == null)
                    return;

                // Clicks are recorded for any view class, text changes only for edit-text nodes,
                // and every other event type is ignored.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    recordClick(nativeNode, event, nodeRect);
                } else if (AndroidUtils.isEditTextClass(nativeNode.getClassName())) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
                        recordEdit(nativeNode, event, nodeRect);
                    }
                }
                AndroidUtils.recycleNode(nativeNode);
            } catch (Throwable e) {
            } finally {
                synchronized (nodeLock) {
                    nodeLock.notifyAll();
                }
            }
        }
    };

    String ownPackageName = FooApp.context.getPackageName();
    /**
     * Turns a text change into a ScrollInputAction. Consecutive text changes are folded together:
     * when the last action is a ScrollInputAction and the accessibility service reports a text
     * change event for lastPackage since that action's timestamp, nothing new is added.
     */
    private void recordEdit(AccessibilityNodeInfo node, AccessibilityEvent event, Rect bounds) {

        node.getBoundsInScreen(bounds);
        BaseAction ba = actionSet.actions.get(actionSet.actions.size() - 1);
        if (ba instanceof ScrollInputAction) {
            long lastTime = ((ScrollInputAction) ba).timeStamp;
            if (FooAccessibilityService.getInstance().eventTypeInWindow(lastPackage, AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, lastTime)) {
                return;
            }
        }
        LogUtil.logError("EEE", "editNode: " + node.getClassName() + bounds.toString() + ": " + node.getText());

        // Text is passed as null because the field's text is changing; the node is matched by
        // class and bounds alone.
        ViewNode eventNode = findEventNode(node.getClassName().toString(), bounds, null);
        if (eventNode == null) {
            LogUtil.logError("EEE", "can't find event node");
            // On a miss the tree build runs at once on this thread and the search is tried one
            // more time before giving up.
            scheduleTreeBuild(lastPackage, true);
            eventNode = findEventNode(node.getClassName().toString(), bounds, null);
            if (eventNode == null)
                return;
        }

        GalnoNoService service = GalnoNoService.getInstance();
        // The activity name is stored only when the service is in fullscreen mode; otherwise an
        // empty string is used.
        ScrollInputAction sct = ScrollInputAction.create(service.currentPackage2, service.fullscreenMode ? service.currentActivity : "", event, bounds, eventNode, node);
        if (sct == null)
            return;

        FooAccessibilityService.getInstance();
        postAddAction(sct);
    }

    /**
     * Turns a click into a ScrollClickTask; returns false only when no cached node matches, and
     * true when a task was queued, when creation returned null, or when the click was skipped by
     * the text-change check below.
     */
    private boolean recordClick(AccessibilityNodeInfo node, AccessibilityEvent event, Rect bounds) {
        LogUtil.logError("EEE", "record click");

        node.getBoundsInScreen(bounds);
        // The last action is null for a null or empty list, so the first recorded click skips the
        // check.
        BaseAction last = actionSet.actions == null || actionSet.actions.size() <= 0 ? null : actionSet.actions.get(actionSet.actions.size() - 1);
        if (last instanceof ScrollClickTask) {
            long lastTime = ((ScrollClickTask) last).timestamp;
            if (FooAccessibilityService.getInstance().eventTypeInWindow(lastPackage, AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, lastTime)) {
                return true;
            }
        }

        LogUtil.logError("EEE", "clickNode:" + node.getClassName()
                + bounds.toString()
                + ": " + node.getText()
                + ", desc:" + (node.getContentDescription() == null ? "" : node.getContentDescription().toString()));

        // Unlike recordEdit, the node text is part of the match here, and no tree rebuild is tried
        // on a miss.
        ViewNode eventNode = findEventNode(node.getClassName().toString(), bounds, node.getText() == null ? null : node.getText().toString());
        if (eventNode == null) {
            LogUtil.logError("EEE", "can't find event node");
            return false;
        }

        GalnoNoService service = GalnoNoService.getInstance();
        ScrollClickTask sct = ScrollClickTask.create(service.currentPackage2, service.fullscreenMode ? service.currentActivity : "", event, bounds, eventNode, node);
        if (sct == null)
            return true;

        FooAccessibilityService.getInstance();
        postAddAction(sct);

        return true;
    }

    /**
     * Scratch rectangle reused by recordClick and recordEdit to hold each event node's screen
     * bounds.
     */
    Rect nodeRect = new Rect();
    /**
     * Binds the title bar icons, the mask and the list after inflation and wires their listeners;
     * it must run before start4, which uses actionList, adapter and pauseIcon.
     */
    public void setupViews(final WindowManager wm, FVMainServiceWrapper cb) {
        callback = cb;
        moveIcon = findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_panel_titlebar_move);
        moveIcon.setColorFilter(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.filter_action_panel_icon));
        // Drags the panel window: the raw touch point and the window origin are saved on down, and
        // each move adds the finger's offset, so a down at (100,300) with the window at (0,0)
        // followed by a move to (150,320) puts the window at (50,20).
        moveIcon.setOnTouchListener(new View.OnTouchListener() {
            int downRawX;
            int downRawY;

            int startX;
            int startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();

                    startX = panelLayoutParams.x;
                    startY = panelLayoutParams.y;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    panelLayoutParams.x = startX + (int) (event.getRawX() - downRawX);
                    panelLayoutParams.y = startY + (int) (event.getRawY() - downRawY);
                    AndroidUtils.updateViewSafe(wm, ActionPanel.this, panelLayoutParams);
                }
                return true;
            }

        });

        doneIcon = findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_panel_titlebar_done);
        doneIcon.setColorFilter(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.filter_action_panel_icon));
        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The windows are removed first; in fixed mode or with an empty list the finish
                // callback runs once and is cleared, otherwise the save dialog's dismiss listener
                // runs it.
                stop(wm);
                if (fixedMode || getActionSetOf(ActionPanel.this) == null
                        || getActionSetOf(ActionPanel.this).actions == null || getActionSetOf(ActionPanel.this).actions.size() == 0) {
                    if (getFinishCallback(ActionPanel.this) != null) {
                        getFinishCallback(ActionPanel.this).run();
                        setFinishCallback(ActionPanel.this, null);
                    }
                    return;
                }

                showSaveDialogOf(ActionPanel.this);
            }
        });

        pauseIcon = findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_panel_titlebar_pause);
        pauseIcon.setColorFilter(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.filter_action_panel_icon));
        pauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing only stops new key and app-open actions from being added; the windows
                // stay up.
                running = !running;
                if (running) {
                    pauseIcon.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_pause);
                } else {
                    pauseIcon.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_play);
                }
            }
        });

        addIcon = findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_panel_titlebar_add);
        addIcon.setColorFilter(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.filter_action_panel_icon));
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu entries depend on the platform: the delay entry is always present, the
                // quick settings pair needs API 17 or later, and the gesture entry needs API 24 or
                // later with gestures supported. Because the entries shift with the API level, the
                // choice is matched by its string, not by index.
                final ArrayList<String> items = new ArrayList<String>();
                final String interval = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.interval_time);
                final String openNoti = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_open) + " " + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.system_quick_settings);
                final String closeNoti = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_close) + " " + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.system_quick_settings);
                final String gesture = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.custom_gesture);
                items.add(interval);
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    items.add(openNoti);
                    items.add(closeNoti);
                }
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && !FooApp.gestureUnsupported) {
                    items.add(gesture);
                }
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, null);
                dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInstance, int which) {
                        dialog.dismiss();
                        final String s = items.get(which);
                        if (s.equals(interval)) {
                            String unit = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.time_unit_milliseconds);
                            final EditTextDialog dialog = new EditTextDialog(FooApp.context,
                                    ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_input) + "(" + unit + ")", "500", null);
                            dialog.selectAll();
                            dialog.setDefaultNegativeButton();
                            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int millis = 0;
                                    try {
                                        millis = Integer.parseInt(dialog.getText());
                                    } catch (Exception e) {
                                        ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.format_error, Toast.LENGTH_LONG);
                                        return;
                                    }
                                    // A null action from create adds nothing, but the dialog is
                                    // still dismissed.
                                    final DelayAction action = DelayAction.create(millis);
                                    if (action == null)
                                        return;
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            actionSet.addAction(action);
                                            adapter.notifyDataSetChanged();
                                            actionList.setSelection(adapter.getCount() - 1);
                                        }
                                    });
                                    dialog.dismiss();
                                }
                            });
                            dialog.setDismissListener(new DismissListener2() {
                                @Override
                                public void onDismiss() {
                                    dialogShowing = false;
                                    if (GalnoNoService.getInstance() != null) {
                                        FooApp.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    GalnoNoService.getInstance().refreshWindowType();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            dialogShowing = true;
                            dialog.show();
                            dialog.showKeyboard();
                            if (GalnoNoService.getInstance() != null) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            GalnoNoService.getInstance().refreshWindowType();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        } else if (s.equals(openNoti)) {
                            dialogShowing = false;
                            final GlobalAction action = GlobalAction.create(25);
                            if (action != null) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionSet.addAction(action);
                                        adapter.notifyDataSetChanged();
                                        actionList.setSelection(adapter.getCount() - 1);
                                    }
                                });
                                // Besides being recorded, the quick settings action is also
                                // performed at once through dispatchAction, so the screen matches
                                // the recording as it continues.
                                dispatchSystemAction(ActionPanel.this, 25);
                            }
                        } else if (s.equals(closeNoti)) {
                            dialogShowing = false;
                            final GlobalAction action = GlobalAction.create(26);
                            if (action != null) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionSet.addAction(action);
                                        adapter.notifyDataSetChanged();
                                        actionList.setSelection(adapter.getCount() - 1);
                                    }
                                });
                                dispatchSystemAction(ActionPanel.this, 26);
                            }
                        } else if (s.equalsIgnoreCase(gesture)) {
                            dialogShowing = false;
                            // Arming recordPending before the mask click makes the mask listener
                            // open the full-screen overlay, so the next touch sequence is recorded
                            // as a gesture.
                            recordPending = true;
                            maskView.callOnClick();
                        }
                    }
                });

                dialog.setShowRadio(false);
                dialogShowing = true;
                dialog.show();
            }
        });

        maskView = findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_panel_mask);
        // Toggles the overlay: a visible overlay is hidden; otherwise foreground mode or a pending
        // gesture opens it full screen, an empty slot ring does nothing, and else it covers the
        // bounds of the first root in the newest slot.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (getOverlayView(ActionPanel.this).getVisibility() == View.VISIBLE) {
                        hideOverlay(ActionPanel.this);
                        return;
                    }

                    LogUtil.logError("EEE", "ivMask clicked");

                    if (foregroundMode || recordPending) {
                        showOverlay(null);
                        return;
                    }

                    if (currentSlot < 0) {
                        recordPending = false;
                        return;
                    }

                    // If the newest slot is null or its list is empty, the exception is swallowed
                    // and no overlay is shown.
                    showOverlay(((List<ViewNode>)actionSlots[currentSlot]).get(0));
                } catch (Exception e) {
                }
            }
        });

        actionList = findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_panel_actionlist);
        adapter = new ActionAdapter();
        actionList.setAdapter(adapter);
    }


    /**
     * Records touches on the overlay as gestures: down starts a new point list, each move adds a
     * point, and up or cancel hides the overlay and decides what the touch becomes. Touches that
     * arrive while a gesture is playing back are not recorded.
     */
    View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        int downX;
        int downY;
        Rect rect = new Rect();
        long downTime;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The overlay window has FLAG_WATCH_OUTSIDE_TOUCH, so a touch outside its bounds
            // arrives as ACTION_OUTSIDE and closes it.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                hideOverlay(ActionPanel.this);
                return true;
            }
            
            if (event.getAction() == MotionEvent.ACTION_DOWN && !playing) {
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                downTime = System.currentTimeMillis();

                // Points are collected only on API 24 or later with gestures supported; elsewhere
                // gesturePoints is not started.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && !FooApp.gestureUnsupported) {
                    if (gesturePoints  == null)
                        gesturePoints = new ArrayList<>();

                    gesturePoints.clear();
                    gesturePoints.add(downX);
                    gesturePoints.add(downY);
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (gesturePoints != null && !playing) {
                        gesturePoints.add((int) event.getRawX());
                        gesturePoints.add((int) event.getRawY());
                        getOverlayView(ActionPanel.this).invalidate();
                    }
                }
                // The flags and slot are copied first because hideOverlay calls resetOverlay,
                // which clears recordPending, playing and pendingSlot.
                boolean isRecord = recordPending;
                boolean isPlay = playing;
                int outerPendingSlot = pendingSlot;

                hideOverlay(ActionPanel.this);

                // Ending a playback records nothing.
                if (isPlay)
                    return true;

                // An armed recording, or any touch in foreground mode where gestures are
                // supported, always becomes a gesture, even a short tap.
                if (isRecord || (foregroundMode && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && !FooApp.gestureUnsupported)) {
                    finishGesture(ActionPanel.this, gesturePoints, downTime, outerPendingSlot);
                    return true;
                }

                // A tap is under 500 ms and moves less than the touch slop on each axis; with an 8
                // px slop, a 300 ms touch that moves 3 px is a tap and only fetches the service
                // after 200 ms, while a longer drag becomes a gesture.
                if (System.currentTimeMillis() - downTime < 500 && Math.abs(event.getRawX() - downX) < ViewDimens.getTouchSlop()
                        && Math.abs(event.getRawY() - downY) < ViewDimens.getTouchSlop()) {

                    FooApp.workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FooAccessibilityService.getInstance();
                        }
                    }, 200);
                } else if (gesturePoints != null) {
                    finishGesture(ActionPanel.this, gesturePoints, downTime, outerPendingSlot);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && gesturePoints != null && !playing) {
                // Each move adds one raw x,y pair and redraws the trail.
                gesturePoints.add((int) event.getRawX());
                gesturePoints.add((int) event.getRawY());
                getOverlayView(ActionPanel.this).invalidate();
            }

            return true;
        }
    };

    /**
     * Builds a GestureAction whose duration runs from the down time to now, then on the main
     * thread either appends it or replaces the entry at slot; a slot of -1 or past the end appends
     * and scrolls to the bottom. 200 ms after the list refresh the gesture is also performed
     * through the service.
     */
    private void addGesture(ArrayList<Integer> points, long downTime, final int slot) {
        final GestureAction gesture = GestureAction.create(points, System.currentTimeMillis() - downTime);
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (slot < 0 || getActionSetOf(ActionPanel.this).actions == null
                        || slot >= getActionSetOf(ActionPanel.this).actions.size()) {
                    getActionSetOf(ActionPanel.this).addAction(gesture);
                    actionList.setSelection(adapter.getCount() - 1);
                } else {
                    getActionSetOf(ActionPanel.this).actions.set(slot, gesture);
                }

                adapter.notifyDataSetChanged();
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getInstance().performGesture(gesture.pathPoints, gesture.gestureTime, gesture.doubleClick, null);
                    }
                }, 200);
            }
        });
    }

    /**
     * Wraps the action id in a GestureItem and asks the service to perform it on the main thread;
     * nothing happens without a service, and exceptions are ignored.
     */
    private void dispatchAction(final int action) {
        if (GalnoNoService.getInstance() != null) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GestureConfig.GestureItem item = new GestureConfig.GestureItem();
                        item.action = action;
                        GalnoNoService.getInstance().performAction(0, item, null, null);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Hides the overlay, detaches its touch listener, clears recording and playback state, and
     * shows the panel again; clearing currentGesture also ends any playback on its next tick.
     */
    private void resetOverlay() {
        getOverlayView(ActionPanel.this).setVisibility(GONE);
        getOverlayView(ActionPanel.this).setOnTouchListener(null);
        recordPending = false;
        playing = false;
        currentGesture = null;
        pendingSlot = -1;
        AndroidUtils.setVisibilitySafe(this, VISIBLE);
    }

    /**
     * Set by start4 and cleared by stop; showOverlay updates the overlay window through it.
     */
    WindowManager windowManager = null;

    boolean dialogShowing = false;
    /**
     * True while the next overlay touch sequence should be stored as a gesture.
     */
    boolean recordPending = false;
    boolean playing = false;
    /**
     * Row position a re-recorded gesture replaces, or -1 to append a new one.
     */
    int pendingSlot = -1;
    /**
     * Flat list of raw screen coordinates x0,y0,x1,y1,... shared by the touch recorder, the
     * playback runnable and the overlay's onDraw.
     */
    ArrayList<Integer> gesturePoints = null;

    /**
     * Background thread with its own Looper; looperHandler belongs to that thread.
     */
    Thread looperThread = null;
    Handler looperHandler = null;
    /**
     * In fixed mode app switches are not recorded and the done icon skips the save dialog.
     */
    boolean fixedMode = false;
    /**
     * Set by attachAboveApps and cleared by attachBelowApps; it makes the mask open a full-screen
     * overlay and turns overlay touches into gestures.
     */
    boolean foregroundMode = false;

    /**
     * Reads the panel's current action list on every call instead of keeping a copy, so any change
     * to the list needs notifyDataSetChanged on the main thread.
     */
    public class ActionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A missing list or a null actions field counts as zero rows.
            if (getActionSetOf(ActionPanel.this) == null || getActionSetOf(ActionPanel.this).actions == null)
                return 0;
            return getActionSetOf(ActionPanel.this).actions.size();
        }

        @Override
        public Object getItem(int position) {
            return getActionSetOf(ActionPanel.this).actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEmpty() {
            return getActionSetOf(ActionPanel.this) == null || getActionSetOf(ActionPanel.this).actions == null || getActionSetOf(ActionPanel.this).actions.size() == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ThemeLayoutInflater.from(FooApp.context).inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.action_item, parent, false);
            }

            // Recycled rows keep listeners from earlier positions, so the row click is cleared
            // here and only gesture rows set it again.
            convertView.setTag(position);
            convertView.setOnClickListener(null);

            TextView tv = convertView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_item_action);
            TextView seqView = convertView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_item_seq);
            seqView.setTextColor(isInEditMode(ActionPanel.this) ? Color.BLACK : Color.WHITE);
            StringBuilder sb = new StringBuilder();
            // Positions 0 to 8 get a leading space so their numbers line up. For example, position
            // 0 shows " 1. ", position 8 shows " 9. " and position 9 shows "10. ".
            sb.append(position < 9 ? " " : "").append(position + 1).append(". ");
            seqView.setText(sb.toString());

            CircleImageView iv = convertView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_item_action_icon);
            ImageView deleteView = convertView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_item_delete);
            // The delete icon's tag carries the position deleteListener removes.
            deleteView.setOnClickListener(getDeleteListener(ActionPanel.this));
            deleteView.setTag(position);

            BaseAction ba = getActionSetOf(ActionPanel.this).actions.get(position);
            tv.setTextColor(isInEditMode(ActionPanel.this) ? Color.BLACK : Color.WHITE);
            tv.setTag(position);
            // Every row starts with the toast listener on its text; edit, delay and gesture rows
            // replace it below.
            tv.setOnClickListener(getToastListener(ActionPanel.this));
            ImageView rightView = convertView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_item_right_icon);
            // The right icon is the play button and is shown only for gesture rows.
            AndroidUtils.setVisibilitySafe(rightView, ba instanceof GestureAction ? VISIBLE : GONE);
            if (ba instanceof StartAppAction) {
                StartAppAction saa = (StartAppAction) ba;
                tv.setText(" " + saa.label);
                try {
                    // If the package's icon cannot be loaded, the exception is ignored and the row
                    // keeps the image it already had.
                    iv.setImageDrawable(FooApp.context.getPackageManager().getApplicationIcon(saa.packageName));
                } catch (Exception e) {

                }

                iv.setBgByTheme(false, -9920712);
            } else if (ba instanceof ScrollClickTask) {
                ScrollClickTask sct = (ScrollClickTask) ba;
                // Label order is nodeText, then "! " plus the first content text, then the bounds,
                // for example "(10,20 - 110,80)" for a node from left 10, top 20 to right 110,
                // bottom 80.
                String text = sct.nodeText;
                if (AndroidUtils.isEmpty(text))
                    text = sct.contentTexts != null ? ("! " + sct.contentTexts[0]) : null;

                if (AndroidUtils.isEmpty(text)) {
                    text = "(" + sct.boundsLeft + "," + sct.boundsTop + " - " + sct.boundsRight + "," + sct.boundsBottom + ")";
                }
                tv.setText(AndroidUtils.isEmpty(text) ? "" : " " + text);
                iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_click));
                iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_click));
                // In edit mode the row returns here with the toast listener, so click texts cannot
                // be edited inside the save dialog.
                if (isInEditMode(ActionPanel.this)) {
                    return convertView;
                }
                tv.setOnClickListener(getEditListener(ActionPanel.this));

            } else if (ba instanceof KeyAction) {
                KeyAction ka = (KeyAction) ba;
                tv.setText(" " + KeyAction.keyLabel(ka.keyType));
                // Key types 0, 1 and 2 get the home, back and recents icons; other key types set
                // no icon here.
                if (ka.keyType == 1) {
                    iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_back));
                    iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_back));
                } else if (ka.keyType == 0) {
                    iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_home));
                    iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_home));
                } else if (ka.keyType == 2) {
                    iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_lately));
                    iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_lately));
                }
            } else if (ba instanceof ScrollInputAction) {
                ScrollInputAction sia = (ScrollInputAction) ba;
                String iniValue = sia.describe();

                tv.setText(AndroidUtils.isEmpty(iniValue) ? "" : " " + iniValue);
                iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_edit));
                iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_edit));
            } else if (ba instanceof DelayAction) {
                DelayAction da = (DelayAction) ba;

                tv.setText(" " + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_action_wait) + " " + da.getDelayMillis() + " " + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.time_unit_milliseconds));
                iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_delay));
                iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_delay));

                tv.setOnClickListener(getDelayListener(ActionPanel.this));
            } else if (ba instanceof GlobalAction) {
                GlobalAction da = (GlobalAction) ba;

                tv.setText(GestureConfig.getDescription(da.action));
                // A ShortcutItem set to the same action supplies the icon, the optional corner
                // badge and the value passed to setBgByTheme.
                ShortcutItem scItem = new ShortcutItem();
                scItem.setAction(scItem.action = da.action);
                Bitmap overlayBitmap = scItem.toggleIconResId != 0 ? ResourceUtil.getBitmap(scItem.toggleIconResId) : null;
                iv.setImageDrawable(ResourceUtil.getDrawable(scItem.iconResId));
                iv.setRightCornerImage(overlayBitmap);
                iv.setBgByTheme(true, scItem.getSortOrder());
            } else if (ba instanceof GestureAction) {
                tv.setText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.custom_gesture));
                iv.setImageDrawable(ResourceUtil.getDrawable(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_gesture));
                iv.setBgByTheme(true, ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_gesture));


                // For gestures the right icon replays the gesture, while tapping the text or the
                // row records a new gesture for this position.
                rightView.setOnClickListener(playListener);
                rightView.setTag(position);

                tv.setOnClickListener(recordListener);
                convertView.setOnClickListener(recordListener);
            }

            return convertView;
        }
    }

    /**
     * These static helpers forward to instance members and are what the anonymous listeners call.
     */
    private static void dispatchSystemAction(ActionPanel panel, int action) {
        panel.dispatchAction(action);
    }

    private static void finishGesture(ActionPanel panel, ArrayList<Integer> points, long downTime, int pendingSlot) {
        panel.addGesture(points, downTime, pendingSlot);
    }

    private static void hideOverlay(ActionPanel panel) {
        panel.resetOverlay();
    }

    private String lastPackage = null;
    private Runnable finishCallback = null;
    /**
     * Queues a StartAppAction when the foreground app changes. Nothing happens while paused, when
     * the package equals lastPackage ignoring case, or while lastPackage is an input method
     * package. A home screen clears lastPackage, so A, home, A records A twice; in fixed mode
     * lastPackage is still updated but nothing is added.
     */
    public void recordOpenApp(String name, String activityName) {
        if (!running)
            return;

        if (AndroidUtils.equalsIgnoreCaseNullable(lastPackage, name)
                || AndroidUtils.isInputMethodPackage(lastPackage))
            return;

        // The home check is given the package and activity joined by a comma.
        if (AndroidUtils.isHomeApp(name + "," + activityName)) {
            lastPackage = null;
            return;
        }

        PackageManager pm = FooApp.context.getPackageManager();
        String label = "";
        try {
            ApplicationInfo applicationInfo = pm.getPackageInfo(name, 0).applicationInfo;
            // If the label lookup fails the action is created with an empty label.
            label = pm.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
        }
        lastPackage = name;
        if (fixedMode)
            return;

        final StartAppAction action = StartAppAction.create(name, activityName, label);
        LogUtil.logError("EEE", "add open app: " + name + "," +activityName);
        // The action is added 400 ms later on the main thread.
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                actionSet.addAction(action);
                adapter.notifyDataSetChanged();
                actionList.setSelection(adapter.getCount() - 1);
            }
        }, 400);
    }

    /**
     * Overlay window content: while visible it draws gesturePoints as a thick yellow line with
     * round joins and caps, creating the paint on first use, and hides the overlay when back is
     * pressed.
     */
    private View overlayView = new View(FooApp.context) {
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getOverlayView(ActionPanel.this).getVisibility() != VISIBLE
                    || gesturePoints == null
                    || gesturePoints.size() <= 0)
                return;

            if (linePaint == null) {
                linePaint = new Paint();
                linePaint.setColor(Color.YELLOW);
                linePaint.setStrokeWidth(20);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setAntiAlias(true);
                linePaint.setStrokeJoin(Paint.Join.ROUND);
                linePaint.setStrokeCap(Paint.Cap.ROUND);
            }

            // Each step joins one point to the next, so six values (three points) draw two
            // segments, from i=0 and i=2; y values are shifted up by the offset provider's height.
            for (int i = 0; i <= gesturePoints.size() - 4; i += 2) {
                canvas.drawLine(gesturePoints.get(i), gesturePoints.get(i + 1) - offsetProvider.getHeight2(),
                        gesturePoints.get(i + 2), gesturePoints.get(i + 3) - offsetProvider.getHeight2(), linePaint);
            }


        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The overlay window has no FLAG_NOT_FOCUSABLE, so it can receive the back key
                // while it is shown.
                if (getOverlayView(ActionPanel.this).isShown()) {
                    hideOverlay(ActionPanel.this);
                }
            }

            return super.onKeyDown(keyCode, event);
        }
    };

    private static void showSaveDialogOf(ActionPanel panel) {
        panel.showSaveDialog();
    }

    private static ActionList getActionSetOf(ActionPanel panel) {
        return panel.actionSet;
    }

    private static boolean isInEditMode(ActionPanel panel) {
        return panel.inEditMode;
    }

    private static View.OnClickListener getEditListener(ActionPanel panel) {
        return panel.editListener;
    }

    private static View.OnClickListener getDelayListener(ActionPanel panel) {
        return panel.delayListener;
    }

    private static View.OnClickListener getDeleteListener(ActionPanel panel) {
        return panel.deleteListener;
    }

    private static Runnable getFinishCallback(ActionPanel panel) {
        return panel.finishCallback;
    }

    private static View getOverlayView(ActionPanel panel) {
        return panel.overlayView;
    }

    private static View.OnClickListener getToastListener(ActionPanel panel) {
        return panel.toastListener;
    }

    private static void setFinishCallback(ActionPanel panel, Runnable finishCallback) {
        panel.finishCallback = finishCallback;
    }

    /**
     * Dims and shows the overlay and hides the panel; with a node the overlay covers that node's
     * bounds, otherwise the whole screen. For a node with top 300 and an offset height of 60, the
     * window is placed at y 240. Any old gesture trail is cleared first.
     */
    private void showOverlay(ViewNode node) {
        overlayView.setBackgroundColor(0x99000000);
        overlayView.setOnTouchListener(gestureTouchListener);
        if (gesturePoints != null)
            gesturePoints.clear();
        if (node != null) {
            overlayLayoutParams.x = node.bounds.left;
            overlayLayoutParams.y = node.bounds.top - offsetProvider.getHeight2();
            overlayLayoutParams.width = node.bounds.width();
            overlayLayoutParams.height = node.bounds.height();
        } else {
            overlayLayoutParams.x = 0;
            overlayLayoutParams.y = 0;
            overlayLayoutParams.width = -1;
            overlayLayoutParams.height = -1;
        }
        // windowManager must already be set by start4 for the overlay window to move.
        AndroidUtils.updateViewSafe(windowManager, overlayView, overlayLayoutParams);
        overlayView.setVisibility(VISIBLE);
        AndroidUtils.setVisibilitySafe(ActionPanel.this, GONE);
    }

    /**
     * Lets other code tell whether one of this panel's dialogs is open.
     */
    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public boolean isOverlayVisible() {
        return getOverlayView(ActionPanel.this).getVisibility() == VISIBLE;
    }

    Paint linePaint = null;
    /**
     * The panel window does not take focus and is not touch modal, so touches outside it reach the
     * apps below; it keeps the screen on while shown. Its size is replaced in start4.
     */
    WindowManager.LayoutParams panelLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSPARENT);

    /**
     * The overlay window can take focus so the back key reaches it, and watches outside touches so
     * a tap beyond its bounds closes it.
     */
    WindowManager.LayoutParams overlayLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSPARENT);

    ResultListener defaultCallback = new ResultListener() {
    };

    /**
     * Opens the naming dialog: the shared adapter moves from the panel's list to the dialog's list
     * and edit mode changes the row styling. An empty name shows an error, a name ActionSetManager
     * already has shows an error, and a new name is set on the list, added and saved before the
     * dialog closes.
     */
    private void showSaveDialog() {

        final View dlgView = ThemeLayoutInflater.from(FooApp.context).inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.action_edit_dlg, null);
        final FVEditInput editInput = dlgView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_edit_dlg_name);
        final ListView lv = dlgView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.action_edit_dlg_actionlist);
        actionList.setAdapter(null);
        inEditMode = true;
        lv.setAdapter(adapter);
        final StandardDialog dialog = new StandardDialog(FooApp.context, ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.record_action), null);
        dialog.setBodyView(dlgView);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.action_save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AndroidUtils.isEmpty(editInput.getInputValue())) {
                    editInput.setErrorText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.can_not_be_null));
                    return;
                }
                // The lookup by the entered name decides between saving and the already-exists
                // error.
                ActionList actionSet = ActionSetManager.getActionSet(editInput.getInputValue());
                if (actionSet == null) {
                    getActionSetOf(ActionPanel.this).setName(editInput.getInputValue());
                    ActionSetManager.addActionSet(getActionSetOf(ActionPanel.this));
                    ActionSetManager.save();
                    // After saving, the callback is told to close its dialog with the key
                    // "auto_actions_cfg_chg".
                    callback.closeDialog("auto_actions_cfg_chg");
                    dialog.dismiss();
                    return;
                }

                editInput.setErrorText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.already_exists));
            }
        });

        // Dismissing, by saving or cancelling, detaches the adapter from the dialog's list and
        // runs the finish callback once; edit mode stays on until the next start4.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                dialogShowing = false;
                lv.setAdapter(null);
                if (getFinishCallback(ActionPanel.this) != null) {
                    getFinishCallback(ActionPanel.this).run();
                    setFinishCallback(ActionPanel.this, null);
                }

                if (GalnoNoService.getInstance() != null) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GalnoNoService.getInstance().refreshWindowType();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        });
        dialogShowing = true;
        dialog.show();
        if (GalnoNoService.getInstance() != null) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GalnoNoService.getInstance().refreshWindowType();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

}
