/*
 * Hosts an editor for a single workflow. bindWorkflow looks the workflow up by name, wires the
 * toolbar, the hint lines, the action list and a side menu of activity types, and builds one
 * ActionItem row for each activity in the output chain. Each edit changes the workflow model
 * first, through addActivity, insertNext, insertBefore or detach, and then changes
 * actionsContainer. refreshWorkflow then renumbers ids and rebinds the rows on the main handler.
 * Drag-and-drop is split into three steps: startDrag caches block positions in visibleItems,
 * moveDrag moves a placeholder and shifts those cached tops, and stopDrag commits the drop. A
 * status listener highlights the running activity until dismiss removes it, and highlightAvailable
 * with finishSelection runs a modal pick of one activity.
 */
package com.galnono.android.galnono.workflow;

import app.util2.AndroidVersion;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.ChoicesChangeListener;
import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.autotasks.ui.WfConditionUI;
import com.galnono.android.fooclasses.BorderLinearLayout;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.FVScrollView;
import com.galnono.android.fooclasses.LimitWHBorderLinearLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FooEditText;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.ScrollViewFastScrollerHelper;

import app.workflow2.ScreenOpAction;
import app.workflow2.SystemAction;
import app.workflow2.VariableAction;
import app.workflow2.WaitActivity;
import app.workflow2.WebAction;

import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.picker2.BlockInfo;

import workflow3.ScreenInput;
import workflow3.Text;

import app.picker.Refreshable;

import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;

import app.workflow.WorkflowPlugin;

import accessibility.input.BaseAction;
import accessibility.input.ScrollClickTask;
import accessibility.input.ScrollInputAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import menu.ActivityMenuItem;

import app.permission2.PermissionManager;

import app.workflow3.ProcessInstance;

import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;

import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import app.model.FloatWindowManager;
import app.model.ListPopup;

/**
 * Most fields below are shared between the touch listeners and the drag methods. They only hold
 * meaningful values while a drag or a selection is in progress, and startDrag or
 * highlightAvailable resets them.
 */
public class WorkflowUI extends FooInternalUI implements Refreshable {
    /**
     * Read once, when the class loads, from the toolbar dimension resource. scrollIntoView uses it
     * as the band at the top of this view that the toolbar covers.
     */
    public static final int toolbarTopHeight = (int) ResourceUtil.getDimension2(R.dimen.toolbar_top_height);
    ImageView hintLine5Icon;
    ImageView hintLine6Icon;
    LinearLayout hintLine1Layout;
    FVScrollView actionsScroller;
    View bottomMarginHelper;
    ImageView dragImage;
    View titleMask;
    /**
     * The row being moved. For a drag from the menu it is null until the end of startDrag, which
     * builds a new, unattached ActionItem for dragAction.
     */
    ActionItem dragView;
    WorkflowActivity dragAction;
    public Workflow workflow;
    /**
     * Holds the root WaitActivity, so switching auto-start off and on again reuses the same object
     * and its events.
     */
    WaitActivity autoAction;
    RecyclerView menuRecyclerView;
    /**
     * BlockInfo of the dragged row in the cached block list. It stays null for drags from the
     * menu, and stopDrag then has no original slot to restore.
     */
    BlockInfo dragTarget;
    ActivityMenuAdapter menuAdapter;
    /**
     * Block the placeholder is currently positioned against. Null means the placeholder sits at
     * the list start or end, or has not moved yet.
     */
    BlockInfo dropTarget;
    MenuImageView menuBackButton;
    /**
     * Top of the placeholder in list coordinates. A value of -1 means no position is known, so the
     * next moveDrag always searches for a slot.
     */
    int placeholderTop;
    View menuInputClean;
    /**
     * Copied from placeholderParams.height, which is 48 dp, at each startDrag. It is the height
     * used to shift cached block tops.
     */
    int itemHeight;
    FooEditText menuInput;
    LimitWHBorderLinearLayout menuContainer;
    FastScrollerBar fastScroller;
    MenuImageView runButton;
    MenuImageView autoButton;
    ImageView addButton;
    ImageView backButton;
    ImageView moreButton;
    TextView titleNameView;
    LinearLayout hintContainer;
    BorderLinearLayout actionsContainer;
    TextView hintLine1Text;
    TextView hintLine2Text;
    TextView hintLine3Text;
    TextView hintLine2Seq;
    TextView hintLine3Seq;
    ImageView hintLine4Icon;

    /**
     * Callback set on every top-level row and invoked with the row view and its activity when that
     * row is to be deleted. Deleting is refused with a toast while the task is running.
     */
    DataCallback deleteListener = new DataCallback() {
        @Override
        public void onData(Object view, Object data) {
            LogUtil.logError("EEE", "activity Delete listener called");
            if (TaskUtils.isTaskEnabled(workflow)) {
                ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }
            WorkflowActivity action = (WorkflowActivity) data;
            // The id is read before detach so that refreshWorkflow can put it in its remap table
            // with the value -1.
            int activityId = action.getActivityId();
            action.detach();
            // Both flags mark unsaved changes. dismiss and the run button save only when
            // activityAttached is set, and updateActionHint then shows the done icon on the back
            // button.
            workflow.localModified = true;
            workflow.activityAttached = true;
            // A null view means only the model changes, and no row is removed.
            if (view != null) {
                actionsContainer.removeView((View) view);
            }
            updateActionHint();
            refreshWorkflow(workflow, activityId);
            workflow.reset();
        }
    };

    /**
     * True from startDrag until stopDrag. While it is set, dispatchTouchListener consumes every
     * event of the gesture.
     */
    boolean dragging = false;
    boolean autoScrolling = false;
    /**
     * 0 scrolls up and any other value scrolls down. moveDrag sets it before posting
     * autoScrollRunnable.
     */
    int autoScrollDirection = 0;

    // scrolls the action list while an item is dragged over the top or bottom edge
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 10 ms and moves 5 px per tick. It stops as soon as
            // autoScrolling is cleared or the scroller cannot move further in the chosen
            // direction.
            if (autoScrolling) {
                if (autoScrollDirection == 0) {
                    if (actionsScroller.canScrollVertically(-1)) {
                        actionsScroller.scrollBy(0, -5);
                        FooApp.mainHandler.postDelayed(this, 10L);
                        return;
                    }
                } else if (actionsScroller.canScrollVertically(1)) {
                    actionsScroller.scrollBy(0, 5);
                    FooApp.mainHandler.postDelayed(this, 10L);
                }
            }
        }
    };

    /**
     * Screen y of the top of the action content, computed as toolbar bottom minus scroll offset.
     * Subtracting it turns a raw y into list coordinates, and the scroll listener keeps it current
     * during a drag.
     */
    int dragTop = 0;
    int toolbarHeight = (int) ResourceUtil.getDimension2(R.dimen.toolbar_top_height);
    /**
     * Raw y below which moving the finger starts scrolling down. It is 48 dp above the scroller's
     * bottom edge.
     */
    int dragBottomBound = 0;
    /**
     * Raw coordinates of the last ACTION_DOWN. Drag offsets, the tap test of a pending selection
     * and the fallback drop search all measure from them.
     */
    int touchDownY = 0;
    int touchDownX = 0;
    long touchDownTime = 0L;
    /**
     * topMargin of the floating drag image when the drag began. moveDrag adds the finger's
     * vertical travel to it.
     */
    int dragStartTop = 0;
    /**
     * Raw y of this view's top edge. onSizeChanged refreshes it, and dispatchTouchListener fills
     * it in if it is still 0.
     */
    int screenTop = 0;
    /**
     * Set to true by the menu container's touch hook and to false by the actions container's hook
     * on ACTION_DOWN. It selects the menu or the list behaviour in every drag step.
     */
    boolean dragFromMenu = false;
    /**
     * Set on ACTION_DOWN in the menu and cleared by the first move of a drag. If it is still set
     * when the drag stops, the drag is discarded.
     */
    boolean dragOutside = false;
    int dragStartY = 0;
    boolean dragSameType = false;
    /**
     * Container the dragged row was taken from. The row goes back there at dragTarget.index when
     * there is no drop target.
     */
    ViewGroup dragParent = null;
    /**
     * True when the finger is in the upper half of dropTarget. It chooses between the
     * afterParent/insertBefore placement and the beforeParent/insertNext placement.
     */
    boolean insertAfter = false;
    /**
     * Shared scratch array for getLocationOnScreen. Its contents are only valid right after each
     * call.
     */
    int[] locationBuffer = new int[2];
    Rect menuRect = new Rect();
    /**
     * One ImageView reused for every drag. It is moved between containers to mark where the row
     * will land.
     */
    ImageView placeholder = new ImageView(FooApp.context);
    ViewGroup placeholderParent = null;
    int placeholderIndex = 0;
    /**
     * Full width and 48 dp tall. startDrag and moveDrag reset its margins.
     */
    LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewDimens.dpToPx(48));
    /**
     * Snapshot of BlockInfo for every block except the dragged range, in list order, with tops in
     * list coordinates. findDropSlot and findItemAbove scan it from the start, so its tops must
     * stay ascending.
     */
    List visibleItems = new ArrayList<>();
    /**
     * Filled by findDropSlot: index 0 is the block before the hit block and index 1 is the block
     * after it.
     */
    BlockInfo[] neighbors = new BlockInfo[2];
    /**
     * True between highlightAvailable and finishSelection. While it is set, taps on the list pick
     * an activity and back cancels the pick.
     */
    private boolean menuOpen = false;
    /**
     * The blocks whose rectangles highlightAvailable passed to setRects. finishSelection can only
     * return ids of activities in this list.
     */
    List highlightedItems = null;
    /**
     * Receives the picked activity id, or -1, and is called once per selection.
     */
    private ChoicesChangeListener finishCallback = null;
    ActionListener actionListener = new WorkflowUIListener(this);

    /**
     * A tap on the empty space below the list or on the title mask cancels a pending selection
     * with -1.
     */
    View.OnClickListener bottomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (menuOpen) {
                finishSelection(-1);
            }
        }
    };

    /**
     * Installed on the scroller only when highlightAvailable drew the extra rectangle below the
     * content. It converts the raw y to be relative to the area under the toolbar and returns
     * false, so the event still reaches the scroller.
     */
    View.OnTouchListener selectTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (menuOpen) {
                int y = (int) event.getRawY();
                y -= screenTop + toolbarHeight;
                if (actionsScroller.isPositionFree(y)) {
                    finishSelection(-1);
                }
            }
            return false;
        }
    };

    /**
     * Status listener registered in bindWorkflow. t carries a status code and data a
     * ProcessInstance. Code 4 is ignored, and it is the code this view sends itself. Code 3 moves
     * the highlight. Any other code updates the run button: 1 shows stop, anything else shows
     * start, and code 2 also clears the highlight.
     */
    private DataCallback dataListener = new DataCallback() {
        // Time of the previous code-3 event. It is used to space highlight updates at least 1500
        // ms apart.
        private long lastTime = 0L;

        @Override
        public void onData(Object t, Object data) {
            if (data == null) {
                return;
            }

            int action = (Integer) t;
            if (action == 4) {
                return;
            }
            ProcessInstance process = (ProcessInstance) data;
            // Events of other workflows are dropped. Names are compared without regard to case.
            if (!process.getDefinition().name.equalsIgnoreCase(workflow.name)) {
                return;
            }

            if (action == 3) {
                // If the previous step event was 400 ms ago and the widget is visible, the process
                // is asked to await its current signal counter for 1100 ms, which is 1500 minus
                // 400.
                long time = System.currentTimeMillis() - lastTime;
                if (time < 1500L && FooApp.WebWidgetHelper.isVisible()) {
                    process.awaitSignal(process.getSignalCounter(), 1500L - time);
                }
                lastTime = System.currentTimeMillis();
                highlightRunning(workflow);
            } else {

                // Code 2 restores the normal border and shows the left border again on the
                // highlighted row.
                if (highlightedLayout != null) {
                    if (action == 2) {
                        highlightedLayout.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
                        highlightedLayout.setShowLeftBorder(true);
                        highlightedLayout = null;
                    }
                }
                // The button changes are posted to the main handler, so they run on its thread
                // whichever thread delivered the status.
                FooApp.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        runButton.setImageResource(action == 1 ? R.drawable.task_stop : R.drawable.task_start);
                        runButton.setDrawText(ResourceUtil.getString(action == 1 ? R.string.action_stop : R.string.game_play_start));
                    }
                });
            }
            // Re-enables the run button, which the run click disabled while starting.
            FooApp.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    AndroidUtils.setImageEnabled(runButton, true);
                }
            });
        }
    };
    /**
     * Shared by the actions container and the menu container through their dispatch hooks. During
     * a drag it consumes all events: a move moves the drag, and the first move of a menu drag
     * hides the menu, while ACTION_UP ends the drag. With a selection pending it consumes down and
     * up and treats a quick tap as a pick. Otherwise it returns false.
     */
    private View.OnTouchListener dispatchTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (screenTop == 0) {
                // screen position not known yet
                getLocationOnScreen(locationBuffer);
                screenTop = locationBuffer[1];
            }
            if (dragging) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Cleared on every move, so stopDrag commits any menu drag that moved at least
                    // once.
                    dragOutside = false;
                    if (dragFromMenu) {
                        // The menu is made INVISIBLE while the finger is still down. The ACTION_UP
                        // branch calls hideMenu, which makes it GONE.
                        if (menuContainer.isShown()) {
                            menuContainer.setVisibility(View.INVISIBLE);
                            addButton.setImageResource(R.drawable.toolbar_new);
                            AndroidUtils.hideSoftInput(menuInput);
                        }
                    }
                    moveDrag(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (dragFromMenu) {
                        hideMenu();
                    }
                    stopDrag();
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Recorded for every gesture. startDrag uses touchDownY as the starting y of a
                // menu drag, and moveDrag measures both offsets from here.
                touchDownY = (int) event.getRawY();
                touchDownX = (int) event.getRawX();
                if (menuOpen) {
                    touchDownTime = System.currentTimeMillis();
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (menuOpen) {
                    // Example: down at (100,400) and up at (104,403) after 300 ms, with a touch
                    // slop of 8, count as a tap and call finishSelection(400). A longer press or a
                    // larger move consumes the up without picking.
                    int clickDis = ViewDimens.getTouchSlop();
                    if (System.currentTimeMillis() - touchDownTime < 500L) {
                        if (Math.abs(event.getRawX() - touchDownX) < clickDis && Math.abs(event.getRawY() - touchDownY) < clickDis) {
                            finishSelection(touchDownY);
                        }
                    }
                    return true;
                }
            }

            return false;
        }
    };
    WfConditionUI conditionView = null;
    BorderLinearLayout highlightedLayout = null;

    /**
     * Back action of the menu, also called with a null view from isBackHandled. It first clears an
     * active search, after which afterTextChanged resets the results. Otherwise it goes up one
     * level and restores the scroll state saved when that level was entered. At the root it closes
     * the menu.
     */
    private View.OnClickListener menuBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (menuAdapter.getSearchResults() != null) {
                menuInput.setText("");
                AndroidUtils.hideSoftInput(menuInput);
                return;
            }

            ActivityMenuItem item = menuAdapter.getCurrentParent();
            if (item.getParent() != null) {
                menuAdapter.setCurrentParent(item.getParent());
                menuAdapter.notifyDataSetChanged();
                // Falls back to the top of the list when no saved state is left on the stack.
                if (backStack.size() > 0) {
                    menuRecyclerView.getLayoutManager().onRestoreInstanceState((Parcelable) backStack.pop());
                } else {
                    menuRecyclerView.scrollToPosition(0);
                }

                // Returning to a direct child of the root turns the button back into the close
                // button.
                if (item.getParent().getParent() == null) {
                    menuBackButton.setImageResource(R.drawable.toolbar_close);
                    menuBackButton.setDrawText(ResourceUtil.getString(R.string.action_close));
                }
            } else {
                hideMenu();
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Long press on a menu entry creates the activity and starts a drag from the menu.
            // Entries of kind 0, which itemClickListener opens as submenus, and group 14 with menu
            // 1 are consumed without dragging.
            ActivityMenuItem item = (ActivityMenuItem) v.getTag();
            if (item.getKind() == 0) {
                return true;
            }

            if (item.getGroupId() == 14 && item.getMenuId() == 1) {
                return true;
            }

            // The new activity takes workflow.nextId(). A null result leaves nothing to drag, but
            // the press is still consumed.
            WorkflowActivity action = WorkflowActivity.create(item.getGroupId(), workflow.nextId(), item.getMenuId());
            if (action == null) {
                return true;
            }

            v.getLocationOnScreen(locationBuffer);
            // The screen y of the pressed row becomes dragStartY, so the floating image starts
            // right on top of the menu entry.
            dragStartY = locationBuffer[1];
            startDrag(action, null, ImageUtils.createViewBitmap(v), false);

            return true;
        }
    };
    /**
     * LayoutManager states saved each time a submenu is entered and popped by menuBackListener.
     */
    Stack backStack = new Stack<>();

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A kind-0 entry replaces the adapter's current parent, so its children are listed.
            // Any other kind creates the activity and appends it to the end of the workflow.
            ActivityMenuItem item = (ActivityMenuItem) v.getTag();
            if (item.getKind() == 0) {
                menuBackButton.setImageResource(R.drawable.toolbar_back);
                menuBackButton.setDrawText(ResourceUtil.getString(R.string.action_back));

                // The scroll state of the level being left is saved before the adapter switches,
                // so back can restore it.
                backStack.push(menuRecyclerView.getLayoutManager().onSaveInstanceState());

                menuAdapter.setCurrentParent(item);
                menuAdapter.notifyDataSetChanged();
                menuRecyclerView.scrollToPosition(0);
            } else {

                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                WorkflowActivity action = WorkflowActivity.create(item.getGroupId(), workflow.nextId(), item.getMenuId());
                if (action == null) {
                    return;
                }

                // The menu is hidden before any permission prompt appears.
                hideMenu();

                // A non-empty children list on the new activity is read as a permission request.
                // Its first element is passed as the permission type, and the activity is only
                // added in the grant callback.
                List cs = action.getChildren();
                if (cs != null && cs.size() > 0) {
                    final int type = (Integer) cs.get(0);
                    final WorkflowActivity finalAction = action;
                    PermissionManager.getInstance().requestPermission(type, action.getLabel(), null, new PermissionManager.ResultCallback2() {

                        @Override
                        public void onResult(boolean granted) {
                            if (granted) {
                                if (handleActionAdded(item.getGroupId(), item.getMenuId(), finalAction)) {
                                    addAction(finalAction);
                                    addDefaultAction(item.getGroupId(), item.getMenuId());
                                    scrollToBottom();
                                }
                            } else {
                                String typeName;
                                // The denial toast names the kind by type: 4 shows the
                                // device-admin string, 1 location, 5 the ringtone setting, and 3
                                // write permission joined with the SD card string. Any other type
                                // shows the generic permission string.
                                if (type == 4) {
                                    typeName = ResourceUtil.getString(R.string.device_admin);
                                } else if (type == 1) {
                                    typeName = ResourceUtil.getString(R.string.location);
                                } else {
                                    typeName = ResourceUtil.getString(R.string.permission);
                                    if (type == 5) {
                                        typeName = ResourceUtil.getString(R.string.set_ringtone_notification);
                                    } else if (type == 3) {
                                        typeName = ResourceUtil.getString(R.string.permission_write) + StoragePaths.separator + ResourceUtil.getString(R.string.sd_card);
                                    }
                                }
                                ToastUtils.show(ResourceUtil.getString(R.string.permission_denied) + " " + ResourceUtil.getString(R.string.colon) + " " + typeName, Toast.LENGTH_LONG);

                                // nextId() was already taken for an activity that is never added.
                                // refreshWorkflow resets idCounter to 0 before remapping the
                                // chain.
                                refreshWorkflow(workflow, 0);
                            }

                        }
                    });
                    return;
                }

                // A false result means handleActionAdded dealt with the entry itself, by merging a
                // bundled workflow, so nothing else is appended.
                if (handleActionAdded(item.getGroupId(), item.getMenuId(), action)) {
                    addAction(action);
                    addDefaultAction(item.getGroupId(), item.getMenuId());
                    scrollToBottom();
                }
            }
        }
    };

    /**
     * State of a possible swipe in from the right screen edge. It is set on ACTION_DOWN and
     * checked on ACTION_UP in dispatchTouchEvent.
     */
    private boolean edgeSwipe = false;
    private long edgeSwipeTime = 0L;
    private int edgeSwipeStartX = 0;

    public WorkflowUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends the action to the model and a new top-level row at the end of actionsContainer. Off
     * the main thread it reposts through addAction, so the posted call always updates the hint.
     * Callers pass false for helper activities added next to another one.
     */
    private void addActionNow(WorkflowActivity action, boolean update) {
        if (action == null)
            return;
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    addAction(action);
                }
            });
            return;
        }
        // The model is changed before the row is built, because ActionItem.create receives the
        // workflow the action now belongs to.
        workflow.addActivity(action);
        ActionItem v = ActionItem.create(actionsContainer, workflow, action, null, actionListener);
        v.setCallback(deleteListener);
        actionsContainer.addView(v.getView());

        if (update) {
            updateActionHint();
        }
    }

    private void attachRawWorkflow(int rawId, DataCallback loadListener) {
        // Parses a bundled raw resource into a Workflow and merges it at the end. A template
        // flagged autoStart is skipped without merging anything.
        Workflow wf = Workflow.create(BinaryBundle.parse(AndroidUtils.readRawResource(rawId)));
        if (wf.autoStart) {
            return;
        }
        attachWorkflow(wf, loadListener);
    }

    /**
     * Appends another workflow's chain to this one. remapAll fills mapping as it renumbers the
     * source against this workflow, and remapArgs then rewrites argument references through the
     * same mapping, so both calls must share the instance. If the source auto-starts, its root
     * wait activity is split off first and either merged into this workflow's wait activity or
     * made its root.
     */
    private void attachWorkflow(Workflow workflowSrc, DataCallback loadListener) {
        if (workflowSrc == null)
            return;

        SparseIntArray mapping = new SparseIntArray();
        if (workflowSrc.rootActivity != null) {
            workflowSrc.rootActivity.remapAll(workflow, mapping);
        }

        boolean newStart = workflowSrc.autoStart;
        if (newStart) {
            WorkflowActivity waitActionSrc = workflowSrc.rootActivity;
            waitActionSrc.detach();
            workflowSrc.autoStart = false;

            if (workflow.autoStart) {
                WaitActivity srcAction = (WaitActivity) waitActionSrc;
                WaitActivity targetAction = (WaitActivity) workflow.rootActivity;
                // Example: source events [a, b] with ops [x] add events a and b and ops 32 and x
                // to the target. The first merged event always gets op 32, and event i > 0 takes
                // the source op at i - 1.
                for (int i = 0; i < srcAction.events.size(); i++) {
                    targetAction.events.add(srcAction.events.get(i));
                    if (i == 0) {
                        targetAction.eventOps.add(Integer.valueOf(32));
                    } else {
                        targetAction.eventOps.add(srcAction.eventOps.get(i - 1));
                    }
                }
            } else {
                // This workflow becomes auto-start. If its chain is empty, the wait activity
                // becomes the root and takes the workflow's listener. Otherwise it is linked
                // through insertNext on the current root.
                workflow.autoStart = true;
                WorkflowActivity top = workflow.rootActivity;
                if (top == null) {
                    workflow.rootActivity = waitActionSrc;
                    waitActionSrc.setListener(workflow.activityListener);
                } else {
                    top.insertNext(waitActionSrc, null);
                }
            }
        }

        WorkflowActivity top = workflow.rootActivity;
        if (top == null) {
            workflow.rootActivity = workflowSrc.rootActivity;
            if (workflow.rootActivity != null) {
                workflow.rootActivity.setListener(workflow.activityListener);
            }
        } else {
            // Walks getOutput to the last activity, so the source chain is attached at the tail.
            while (top.getOutput() != null) {
                top = top.getOutput();
            }

            top.setOutput(workflowSrc.rootActivity);
            if (workflowSrc.rootActivity != null) {
                workflowSrc.rootActivity.setInput(top);
                // Only the workflow root is given activityListener. The appended head gets null.
                workflowSrc.rootActivity.setListener(null);
            }
        }
        if (workflowSrc.rootActivity != null) {
            workflowSrc.rootActivity.remapArgs(workflow, mapping);
            if (loadListener != null) {
                // Every activity the visitor reaches is reported to loadListener.
                // handleActionAdded uses this to patch the template's screen actions.
                workflowSrc.rootActivity.visitAncestors(new WorkflowActivity.ActivityVisitor() {

                    @Override
                    public boolean accept(WorkflowActivity activity) {
                        loadListener.onData(null, activity);
                        return false;
                    }
                });
            }
        }

        if (newStart) {
            updateConditionView();
        }

        // One row per merged activity, in output order, after the existing rows.
        for (WorkflowActivity action = workflowSrc.rootActivity; action != null; action = action.getOutput()) {
            ActionItem item = ActionItem.create(actionsContainer, workflow, action, null, actionListener);
            actionsContainer.addView(item.getView());
            item.setCallback(deleteListener);
        }

        updateActionHint();
        if (newStart) {
            updateFilterIcon();
            refreshWorkflow(workflow, 0);
        }
        // Marked as modified, so dismiss saves the merged result.
        workflow.activityAttached = true;
        workflow.localModified = true;
    }

    private void addDefaultAction(int groupId, int menuId) {
        // By Java precedence the test reads (7 and 4) or (10 and 3). For those entries a WebAction
        // with actionId 0 is appended after the new activity, with no hint update.
        if (groupId == 7 && menuId == 4 || groupId == 10 && menuId == 3) {
            WebAction action = new WebAction(workflow.nextId());
            action.actionId = 0;
            addActionNow(action, false);
        }
    }

    /**
     * Returns whether the caller should still append the action. Group 14 with menu 1 is replaced
     * by the bundled raw workflow, and false is returned. idCounter is set one below the new
     * action's id, so the template continues numbering from the id that action would have used.
     */
    private boolean handleActionAdded(int groupId, int menuId, WorkflowActivity action) {
        if (groupId == 14 && menuId == 1) {
            workflow.idCounter.set(action.getActivityId() - 1);
            attachRawWorkflow(R.raw.wf_wx_share, new DataCallback() {

                @Override
                public void onData(Object t, Object data) {
                    // Each ScreenOpAction of the template gets subActionId 1. Its ScreenInput
                    // argument has screenId 3 set on every ScrollClickTask and ScrollInputAction.
                    if (data instanceof ScreenOpAction) {
                        ScreenOpAction opAction = (ScreenOpAction) data;
                        opAction.subActionId = 1;
                        WfData arg = opAction.actionArg;
                        if (arg instanceof ScreenInput) {
                            for (BaseAction baseAction : ((ScreenInput) arg).actionSet.actions) {
                                if (baseAction instanceof ScrollClickTask) {
                                    ((ScrollClickTask) baseAction).screenId = 3;
                                } else if (baseAction instanceof ScrollInputAction) {
                                    ((ScrollInputAction) baseAction).screenId = 3;
                                }
                            }
                        }
                    }
                }

            });
            return false;
        }
        // On SDK O_MR1 or later, group 18 with menu 8 gets a SystemAction with actionId 13
        // appended first. Example: the new action was created with id 5, so the system action
        // takes id 5 and the action is renumbered to 6 before the caller appends it, keeping ids
        // ascending along the chain.
        if (groupId == 18 && menuId == 8 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O_MR1) {
            SystemAction sysAction2 = new SystemAction(action.getActivityId());
            action.setActivityId(workflow.nextId());
            sysAction2.actionId = 13;
            addActionNow(sysAction2, false);
        }
        return true;
    }

    /**
     * Depth-first search of parent's descendants for the view whose ActionItem tag wraps exactly
     * this activity instance. Nested containers are searched too. Returns null when no view
     * matches.
     */
    private BorderLinearLayout findActionView(WorkflowActivity action, ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            Object tag = v.getTag();
            if (tag instanceof ActionItem && ((ActionItem) tag).getActivity() == action) {
                return (BorderLinearLayout) v;
            }
            if (v instanceof ViewGroup) {
                BorderLinearLayout v1 = findActionView(action, (ViewGroup) v);
                if (v1 != null) {
                    return v1;
                }
            }
        }
        return null;
    }

    private boolean isWorkflowEmpty() {
        // True only when the workflow neither auto-starts nor has mime types. That is exactly when
        // updateConditionView keeps no header row, so callers start at child 1 when this is false.
        return !workflow.autoStart && (workflow.mimeTypes == null || workflow.mimeTypes.size() <= 0);
    }

    /**
     * Makes the menu GONE, restores the add icon and hides the keyboard.
     */
    private void hideMenu() {
        AndroidUtils.setVisibilitySafe(menuContainer, View.GONE);
        addButton.setImageResource(R.drawable.toolbar_new);
        AndroidUtils.hideSoftInput(menuInput);
    }

    /**
     * Moves the highlight to the row of the activity the manager reports as current. For
     * auto-start workflows the root activity, or an activity with id 10000001, maps to the
     * condition header. With no activity or no matching row the old highlight is cleared. The view
     * scrolls only when the highlighted row changes.
     */
    private void highlightRunning(Workflow wf) {
        WorkflowActivity action = WorkflowManager.getInstance().getCurrentActivity(wf);
        if (action == null) {
            if (highlightedLayout != null) {
                highlightedLayout.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
                highlightedLayout.setShowLeftBorder(true);
                highlightedLayout = null;
            }
            return;
        }

        BorderLinearLayout field = null;
        if (wf.autoStart && (wf.rootActivity == action || action.getActivityId() == 10000001)) {
            field = conditionView;
        }
        if (field == null) {
            field = findActionView(action, actionsContainer);
        }
        if (field == null) {
            if (highlightedLayout != null) {
                highlightedLayout.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
                highlightedLayout.setShowLeftBorder(true);
                highlightedLayout = null;
            }
            return;
        }

        if (field != highlightedLayout) {
            if (highlightedLayout != null) {
                highlightedLayout.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
                highlightedLayout.setShowLeftBorder(true);
            }
            highlightedLayout = field;
            // The current row gets a 6 dp border in the warning color and loses its left border.
            // The previous row gets back the normal color with width 0.
            field.setBorder(ResourceUtil.getColor2(R.color.text_warning), ViewDimens.dpToPx(6));
            highlightedLayout.setShowLeftBorder(false);
            scrollIntoView(field);
        }
    }

    /**
     * Starts a drag. item is the row being moved, or null for a new activity from the menu, and b
     * is the image shown under the finger. The method caches every block's BlockInfo in list
     * coordinates, leaving out the dragged block and the blocks nested under it. A dragged row is
     * detached and replaced by the placeholder at its index. Refused while the task runs.
     */
    private void startDrag(WorkflowActivity activity, ActionItem item, Bitmap b, boolean sameType) {
        LogUtil.logError("EEE", "onDragStart");
        if (TaskUtils.isTaskEnabled(workflow)) {
            ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
            return;
        }
        dragging = true;
        // Stops the parent scroller from intercepting moves, so dispatchTouchListener keeps
        // receiving them.
        actionsContainer.requestDisallowInterceptTouchEvent(true);

        dragAction = activity;
        dragView = item;
        dragSameType = sameType;
        visibleItems.clear();

        placeholderParams.topMargin = StoragePaths.dividerSize;
        placeholderParams.leftMargin = 0;
        itemHeight = placeholderParams.height;

        placeholder.setBackgroundColor(0xff0288d1);
        placeholderParent = null;
        placeholderIndex = -1;

        dragImage.setImageBitmap(b);
        AndroidUtils.setVisibilitySafe(dragImage, View.VISIBLE);

        if (!dragFromMenu) {
            dragView.getView().getLocationOnScreen(locationBuffer);
        } else {
            locationBuffer[1] = touchDownY;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragImage.getLayoutParams();

        // A menu drag puts the image at the pressed entry's screen y and at the menu's left edge.
        // A list drag puts it at the row's own top.
        if (dragFromMenu) {
            params.topMargin = dragStartY - screenTop;
            params.leftMargin = menuRect.left + StoragePaths.dividerSize;
        } else {
            params.topMargin = locationBuffer[1] - screenTop;
            params.leftMargin = StoragePaths.dividerSize;
        }
        dragStartTop = params.topMargin;

        dragImage.setLayoutParams(params);
        dragTarget = null;

        actionsScroller.getLocationOnScreen(locationBuffer);
        int top = locationBuffer[1];
        // Example: toolbar 56, scroll 200, screenTop 24 gives -120. A raw y of 300 then lies at
        // 420 in list coordinates.
        dragTop = (toolbarHeight - actionsScroller.getScrollY()) + screenTop;
        dragBottomBound = top + actionsScroller.getHeight() - ViewDimens.dpToPx(48);

        // The placeholder replaces the dragged row, so blocks after it move by the height
        // difference. Example: a 120 px row with a 48 px placeholder gives -72.
        int diff = itemHeight - (dragView == null ? 0 : dragView.getView().getHeight());
        List<BlockInfo> modifyList = new ArrayList<>();
        // Index 0 is skipped when it is the condition header. With dragSameType only blocks of the
        // same ActionItem class as item are kept, and the scan stops after the first row that has
        // any.
        for (int i = !isWorkflowEmpty() ? 1 : 0; i < actionsContainer.getChildCount(); i++) {
            boolean findSame = false;
            ActionItem info = (ActionItem) actionsContainer.getChildAt(i).getTag();
            List items = info.findItems(i, 0);
            if (dragSameType) {
                for (int k = 0; k < items.size(); k++) {
                    BlockInfo ai = (BlockInfo) items.get(k);
                    if (item.getClass().equals(ai.item.getClass())) {
                        modifyList.add(ai);
                        findSame = true;
                    }
                }
            } else {
                modifyList.addAll(items);
            }
            if (findSame) {
                break;
            }
        }

        // find the dragged block and the range of blocks nested under it
        int dropIndex = -1;
        boolean modifyOthers = false;
        int lastIndex = -1;
        int refOrder = -1;
        boolean sameOrderFound = false;

        for (int i = 0; i < modifyList.size() && !dragFromMenu; i++) {
            BlockInfo aitem = modifyList.get(i);
            // Trace with orders [0,1,2,2,1,0] when dragging the block at index 1: indexes 2 and 3
            // have a greater order and extend lastIndex to 3, index 4 has the same order and gets
            // its index decremented, and index 5 has a lower order and ends the scan. The dragged
            // range is 1 to 3. The loop is skipped for menu drags.
            if (dropIndex == -1 && aitem.item == item) {
                refOrder = aitem.order;
                dragTarget = aitem;
                dropIndex = i;
                lastIndex = dropIndex;
            } else if (dropIndex >= 0 && !modifyOthers) {
                if (aitem.order < refOrder) {
                    modifyOthers = true;
                } else if (aitem.order == refOrder) {
                    aitem.index--;
                    sameOrderFound = true;
                } else if (!sameOrderFound && aitem.order > refOrder) {
                    lastIndex = i;
                }
            }
        }

        for (int i = 0; i < modifyList.size(); i++) {
            BlockInfo aitem = modifyList.get(i);
            // Tops are turned into list coordinates in place. Blocks in the dragged range are left
            // out, and later blocks shift by diff.
            aitem.top -= dragTop;

            if (dragView == null) {
                visibleItems.add(aitem);
            } else {
                if (i < dropIndex || i > lastIndex) {
                    visibleItems.add(aitem);
                    if (i > lastIndex) {
                        aitem.top += diff;
                    }
                }
            }
        }

        if (dragView != null) {
            int actionBottom = dragTarget.top + dragTop;
            int endDis = top + actionsScroller.getHeight() - actionBottom - bottomMarginHelper.getHeight();
            int canAddDis = actionsContainer.getHeight() - dragTarget.top - dragView.getView().getHeight() + itemHeight;
            // If the scroller is scrolled down and the content left after removing the row would
            // end above the scroller's visible bottom, bottomMarginHelper grows by the shortfall,
            // endDis minus canAddDis.
            if (actionsScroller.getScrollY() > 0 && canAddDis < endDis) {
                LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) bottomMarginHelper.getLayoutParams();
                marginParams.height += endDis - canAddDis;
                bottomMarginHelper.setLayoutParams(marginParams);
            }

            // The activity is detached from the model first. The placeholder then takes the row's
            // index in its old container.
            dragAction.detach();
            dragParent = (ViewGroup) dragView.getView().getParent();
            AndroidUtils.removeFromParent(dragView.getView());
            dragParent.addView(placeholder, dragTarget.index, placeholderParams);
            placeholderTop = dragTarget.top;
        } else if (visibleItems.size() > 0) {
            // A menu drag starts its placeholder position 10 px below the last block. With no
            // blocks it is -1, so the first move always searches.
            BlockInfo lastItem = (BlockInfo) visibleItems.get(visibleItems.size() - 1);
            placeholderTop = lastItem.top + lastItem.size + 10;
        } else {
            placeholderTop = -1;
        }
        dropTarget = null;

        if (dragFromMenu) {
            // The row for the new activity is built now but attached only when stopDrag places it.
            dragView = ActionItem.create(actionsContainer, workflow, dragAction, null, actionListener);
            dragView.setCallback(deleteListener);
        }
    }

    /**
     * Ends a drag and commits it. A menu drag that never moved is discarded. A menu drag needing a
     * permission is deferred: on grant stopDrag runs again with dragFromMenu cleared, and on
     * denial the placeholder is removed. Otherwise the row goes to dropTarget, to the list start
     * or end, or back to its original slot, and the workflow is renumbered.
     */
    private void stopDrag() {
        LogUtil.logError("EEE", "onDragStop");
        dragging = false;
        autoScrolling = false;
        actionsContainer.requestDisallowInterceptTouchEvent(false);

        AndroidUtils.setVisibilitySafe(dragImage, View.GONE);
        if (dragFromMenu && dragOutside) {
            AndroidUtils.removeFromParent(placeholder);
            return;
        }

        if (dragFromMenu) {
            List cs = dragAction.getChildren();
            if (cs != null && cs.size() > 0) {
                PermissionManager.getInstance().requestPermission((Integer) cs.get(0), dragAction.getLabel(), null, new PermissionManager.ResultCallback2() {

                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            FooApp.mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Clearing dragFromMenu makes the second run skip the
                                    // permission branch. dragging is already false.
                                    dragFromMenu = false;
                                    stopDrag();
                                }
                            });
                        } else {
                            FooApp.mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    AndroidUtils.removeFromParent(placeholder);
                                    ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                                    refreshWorkflow(workflow, 0);
                                }
                            });
                        }
                    }
                });
                return;
            }
        }

        if (dropTarget == null) {
            // Without a drop target the placeholder can only be the first real row (after any
            // header) or the last child. Any other spot falls back to a search by the down
            // position.
            View v = actionsContainer.getChildAt(!isWorkflowEmpty() ? 1 : 0);
            if (v == placeholder) {
                AndroidUtils.removeFromParent(placeholder);
                WorkflowActivity next = workflow.rootActivity;
                // For auto-start workflows the root is the wait activity, so the first real
                // activity is its output.
                if (workflow.autoStart) {
                    next = next.getOutput();
                }
                if (next == null) {
                    if (workflow.autoStart) {
                        workflow.rootActivity.insertBefore(dragAction, null);
                    } else {
                        workflow.addActivity(dragAction);
                    }
                } else {
                    next.insertNext(dragAction, null);
                }
                dragView.setCallback(deleteListener);
                actionsContainer.addView(dragView.getView(), !isWorkflowEmpty() ? 1 : 0);
            } else {
                v = actionsContainer.getChildAt(actionsContainer.getChildCount() - 1);
                if (v == placeholder) {
                    AndroidUtils.removeFromParent(placeholder);
                    workflow.addActivity(dragAction);
                    dragView.setCallback(deleteListener);
                    actionsContainer.addView(dragView.getView());
                } else {
                    // touchDownY - dragTop is the down position in list coordinates. The block
                    // found there is used with insertAfter false.
                    dropTarget = findItemAbove(touchDownY - dragTop);
                    insertAfter = false;
                }
            }
        }

        if (dropTarget != null) {
            AndroidUtils.removeFromParent(placeholder);
            // With afterParent the row is appended to that container and becomes a child of the
            // target, linked through insertBefore with beforeArg. Without it the row goes at
            // target.index in the anchor's container and is linked through insertNext. The else
            // branch mirrors this with beforeParent, nextArg and index + 1. Nested rows take their
            // container item's callback, and top-level rows take deleteListener.
            if (insertAfter) {
                if (dropTarget.afterParent != null) {
                    dropTarget.afterParent.addView(dragView.getView());
                    dropTarget.item.getActivity().insertBefore(dragAction, dropTarget.beforeArg);
                    dragView.setCallback(dropTarget.item.getCallback());
                    dragView.setParent(dropTarget.item);
                } else {
                    ((ViewGroup) dropTarget.anchor.getParent()).addView(dragView.getView(), dropTarget.index);
                    dropTarget.item.getActivity().insertNext(dragAction, null);
                    dragView.setCallback(dropTarget.parentItem == null ? deleteListener : dropTarget.parentItem.getCallback());
                    dragView.setParent(dropTarget.parentItem);
                }
            } else {
                if (dropTarget.beforeParent != null) {
                    dropTarget.beforeParent.addView(dragView.getView(), 0);
                    dropTarget.item.getActivity().insertNext(dragAction, dropTarget.nextArg);
                    dragView.setCallback(dropTarget.item.getCallback());
                    dragView.setParent(dropTarget.item);
                } else {
                    ((ViewGroup) dropTarget.anchor.getParent()).addView(dragView.getView(), dropTarget.index + 1);
                    dropTarget.item.getActivity().insertBefore(dragAction, null);
                    dragView.setCallback(dropTarget.parentItem == null ? deleteListener : dropTarget.parentItem.getCallback());
                    dragView.setParent(dropTarget.parentItem);
                }
            }
        } else if (dragTarget != null) {
            AndroidUtils.removeFromParent(placeholder);
            dragParent.addView(dragView.getView(), dragTarget.index);
            dragAction.reset();
        }
        dragView.reset();

        // Every committed drop marks the workflow modified, renumbers ids and makes the rows
        // editable again.
        workflow.activityAttached = true;
        workflow.localModified = true;
        updateActionHint();
        refreshWorkflow(workflow, 0);
        clearChildSelection();
        workflow.reset();
    }

    /**
     * Follows the finger with the floating image and handles scrolling at the edges. When the
     * finger leaves the placeholder's band from placeholderTop to placeholderTop + itemHeight, it
     * finds a new slot, moves the placeholder view and shifts the cached tops so that visibleItems
     * matches the new layout.
     */
    private void moveDrag(MotionEvent event) {
        int rawY = (int) event.getRawY();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragImage.getLayoutParams();
        if (dragFromMenu) {
            // A menu drag moves the image in both axes from its start. A list drag moves it only
            // vertically.
            params.topMargin = dragStartY - screenTop + (rawY - touchDownY);
            params.leftMargin = menuRect.left + StoragePaths.dividerSize + ((int) event.getRawX() - touchDownX);
        } else {
            params.topMargin = dragStartTop + (rawY - touchDownY);
            params.leftMargin = StoragePaths.dividerSize;
        }
        placeholderParams.leftMargin = StoragePaths.dividerSize;
        dragImage.setLayoutParams(params);

        if (dragFromMenu) {
            if (dragOutside) {
                // remember where the placeholder was so it can be restored when the drag comes back
                ViewGroup parent = ((ViewGroup) placeholder.getParent());
                if (parent == null) {
                    return;
                }
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i) == placeholder) {
                        placeholderParent = parent;
                        placeholderIndex = i;
                        AndroidUtils.removeFromParent(placeholder);
                        return;
                    }
                }
                return;
            } else if (placeholderParent != null) {
                placeholderParent.addView(placeholder, placeholderIndex);
                placeholderParent = null;
            }
        }

        // The first move above the toolbar or below dragBottomBound starts autoScrollRunnable and
        // returns. Later moves return while the scroller can still move that way, so no slot is
        // searched mid-scroll.
        if (rawY < toolbarHeight + screenTop) {
            if (!autoScrolling) {
                autoScrollDirection = 0;
                autoScrolling = true;
                FooApp.mainHandler.post(autoScrollRunnable);
                return;
            }
            if (actionsScroller.canScrollVertically(-1)) {
                return;
            }
        } else if (rawY > dragBottomBound) {
            if (!autoScrolling) {
                autoScrollDirection = 1;
                autoScrolling = true;
                FooApp.mainHandler.post(autoScrollRunnable);
                return;
            }
            if (actionsScroller.canScrollVertically(1)) {
                return;
            }
        }

        autoScrolling = false;
        rawY -= dragTop;
        // Example: with placeholderTop 300 and itemHeight 48, y 320 changes nothing and y 360
        // triggers a search.
        if (placeholderTop < 0 || rawY < placeholderTop || rawY > placeholderTop + itemHeight) {
            neighbors[1] = null;
            neighbors[0] = null;
            boolean addToLast = false;
            int newPlaceholderTop = 0;

            BlockInfo target = findDropSlot(rawY, neighbors);
            if (target != null) {
                // drop target not changed
                if (target == dropTarget) {
                    if ((insertAfter && rawY <= target.top + target.halfHeight) || (!insertAfter && rawY > target.top + target.halfHeight)) {
                        return;
                    }
                }
            } else {
                // not over any block
                if (visibleItems.size() == 0) {
                    // With no blocks at all, a menu drag appends the placeholder as the only row,
                    // and does so once.
                    if (dragFromMenu && placeholderTop < 0) {
                        AndroidUtils.removeFromParent(placeholder);
                        actionsContainer.addView(placeholder, placeholderParams);
                        dropTarget = null;
                    }
                    return;
                }

                // Same-type drags are never moved to the end of the list.
                if (dragSameType) {
                    return;
                }

                View lastView = actionsContainer.getChildAt(actionsContainer.getChildCount() - 1);
                BlockInfo lastItem = (BlockInfo) visibleItems.get(visibleItems.size() - 1);

                if (lastView == placeholder) {
                    return;
                }
                // The placeholder moves to the end only if it is not already last and the finger
                // is below both the last block's bottom and the placeholder's band.
                if (rawY < lastItem.top + lastItem.size || rawY < placeholderTop + itemHeight) {
                    return;
                }

                lastView.getLocationOnScreen(locationBuffer);
                // The new top is the last view's screen bottom minus itemHeight, converted to list
                // coordinates.
                newPlaceholderTop = locationBuffer[1] + lastView.getHeight() - itemHeight - dragTop;
                LogUtil.logError("EEE", "insert to last, newTop:" + newPlaceholderTop + ", lastViewY:" + locationBuffer[1] + ", lastViewH:" + lastView.getHeight());
                addToLast = true;
                dropTarget = null;
                AndroidUtils.removeFromParent(placeholder);
                actionsContainer.addView(placeholder, placeholderParams);
            }

            if (!addToLast) {
                dropTarget = target;
                // Example: target top 200 and halfHeight 40 give insertAfter true at y 230 and
                // false at y 250.
                insertAfter = rawY <= dropTarget.top + dropTarget.halfHeight;
                AndroidUtils.removeFromParent(placeholder);
                if (insertAfter) {
                    newPlaceholderTop = 0;
                    // Upper half: the placeholder goes right after the previous block's bottom, or
                    // at 0 if there is none.
                    if (neighbors[0] != null) {
                        newPlaceholderTop = neighbors[0].top + neighbors[0].size;
                    }
                    if (dropTarget.afterParent != null) {
                        dropTarget.afterParent.addView(placeholder, placeholderParams);
                    } else {
                        ((ViewGroup) dropTarget.anchor.getParent()).addView(placeholder, dropTarget.index, placeholderParams);
                    }
                } else {
                    // Lower half: the placeholder goes one item height above the next block, or
                    // right after the target's bottom when there is no next block.
                    if (neighbors[1] != null) {
                        newPlaceholderTop = neighbors[1].top - itemHeight;
                    } else {
                        newPlaceholderTop = dropTarget.top + dropTarget.size;
                    }
                    if (dropTarget.beforeParent != null) {
                        dropTarget.beforeParent.addView(placeholder, 0, placeholderParams);
                    } else {
                        ((ViewGroup) dropTarget.anchor.getParent()).addView(placeholder, dropTarget.index + 1, placeholderParams);
                    }
                }
            }

            // shift the blocks between the old and the new placeholder position
            int fromTop = newPlaceholderTop > placeholderTop ? placeholderTop : newPlaceholderTop;
            int toTop = newPlaceholderTop > placeholderTop ? newPlaceholderTop : placeholderTop;
            for (int i = 0; i < visibleItems.size(); i++) {
                BlockInfo aInfo = (BlockInfo) visibleItems.get(i);
                // Blocks whose top lies between the old and the new position move one itemHeight
                // the opposite way. Example: old 100, new 300, itemHeight 48 move blocks with tops
                // 100 to 300 up by 48.
                if (aInfo.top >= fromTop && aInfo.top <= toTop) {
                    if (placeholderTop < newPlaceholderTop) {
                        aInfo.top -= itemHeight;
                    } else {
                        aInfo.top += itemHeight;
                    }
                }
            }
            placeholderTop = newPlaceholderTop;
        }
    }

    /**
     * Calls setEditable(true) on every top-level row and skips any header.
     */
    private void clearChildSelection() {
        for (int i = !isWorkflowEmpty() ? 1 : 0; i < actionsContainer.getChildCount(); i++) {
            ActionItem info = (ActionItem) actionsContainer.getChildAt(i).getTag();
            info.setEditable(true);
        }
    }

    /**
     * Rebinds every top-level row after renumbering: the delete callback, index 0 and recycle.
     * refreshWorkflow posts it, so it runs after the ids are remapped.
     */
    private void refreshChildren() {
        for (int i = !isWorkflowEmpty() ? 1 : 0; i < actionsContainer.getChildCount(); i++) {
            ActionItem info = (ActionItem) actionsContainer.getChildAt(i).getTag();
            info.setCallback(deleteListener);
            info.setIndex(0);
            info.recycle();
        }
    }

    /**
     * The selected state uses the selection color, applied as an icon-and-text filter or as a tint
     * depending on a boolean resource. The unselected state restores the title bar color or clears
     * the filter.
     */
    private void updateFilterIcon() {
        if (workflow.autoStart) {
            if (ResourceUtil.getBoolean2(R.bool.enable_filter_title_bar_icon)) {
                autoButton.setIconAndTextFilterColor(ResourceUtil.getColor2(R.color.filter_icon_select));
            } else {
                ThemeManager2.setTintColor(autoButton, ResourceUtil.getColor2(R.color.filter_icon_select));
            }
            autoButton.setSelected(true);
        } else {
            if (ResourceUtil.getBoolean2(R.bool.enable_filter_title_bar_icon)) {
                autoButton.setIconAndTextFilterColor(ResourceUtil.getColor2(R.color.filter_title_bar_icon_color));
            } else {
                autoButton.setColorFilter(null);
            }
            autoButton.setSelected(false);
        }
    }

    /**
     * Hints stay visible while there is no activity, or only the auto-start wait activity. Run is
     * enabled only when a root exists. Once the workflow has been modified, back shows the done
     * icon.
     */
    private void updateActionHint() {
        if (workflow.rootActivity == null || (workflow.rootActivity.getOutput() == null && workflow.autoStart)) {
            AndroidUtils.setVisibilitySafe(hintContainer, View.VISIBLE);
        } else {
            AndroidUtils.setVisibilitySafe(hintContainer, View.GONE);
        }
        AndroidUtils.setImageEnabled(runButton, workflow.rootActivity != null);
        if (workflow.activityAttached) {
            backButton.setImageResource(R.drawable.toolbar_done);
        }
    }

    /**
     * The 200 ms delay lets the new row lay out first. Example: content bottom 2000, padding 40,
     * scroll 1500 and height 400 scroll by 140.
     */
    private void scrollToBottom() {
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int diff = actionsScroller.getChildAt(0).getBottom() + actionsScroller.getPaddingBottom() - (actionsScroller.getScrollY() + actionsScroller.getHeight());
                actionsScroller.smoothScrollBy(0, diff);
            }
        }, 200L);
    }

    /**
     * When isWorkflowEmpty is false, the condition header is created once, bound, refreshed and
     * moved to index 0 on each call. Otherwise any header at index 0 is removed, which keeps the
     * start-at-1 loops correct.
     */
    private void updateConditionView() {
        if (!isWorkflowEmpty()) {
            if (conditionView == null) {
                conditionView = (WfConditionUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_auto_start_condition, actionsContainer, false);
                conditionView.bind(workflow, actionListener);
            }
            conditionView.refresh();
            AndroidUtils.removeFromParent(conditionView);
            actionsContainer.addView(conditionView, 0);
            return;
        }
        View view = actionsContainer.getChildAt(0);
        if (view instanceof WfConditionUI) {
            actionsContainer.removeView(view);
        }
    }

    private void updateHintLines() {
        // Auto-start adds a first step for the condition and renumbers the other two steps as 2
        // and 3, drawing step 2 in the accent color. Otherwise they are steps 1 and 2 in gray.
        if (workflow.autoStart) {
            hintLine1Layout.setVisibility(View.VISIBLE);
            hintLine1Text.setText("1. " + ResourceUtil.getString(R.string.auto_task_hint_add_condition));
            hintLine2Seq.setText("2. ");
            hintLine3Seq.setText("3. ");
            hintLine2Seq.setTextColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
            hintLine2Text.setTextColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
        } else {
            hintLine1Layout.setVisibility(View.GONE);
            hintLine2Seq.setText("1. ");
            hintLine3Seq.setText("2. ");
            hintLine2Seq.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
            hintLine2Text.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
        }
    }

    private void addAction(WorkflowActivity action) {
        addActionNow(action, true);
    }

    /**
     * Returns the first block whose range from top to top + size contains n. neighbors[1] gets the
     * block after it, and neighbors[0] is left at the block before it. Returns null when nothing
     * matches, with neighbors[0] then set to the last block.
     */
    BlockInfo findDropSlot(int n, BlockInfo[] neighbors) {
        for (int i = 0; i < visibleItems.size(); i++) {
            BlockInfo action = (BlockInfo) visibleItems.get(i);
            if (n >= action.top && n <= action.top + action.size) {
                if (i < visibleItems.size() - 1) {
                    neighbors[1] = (BlockInfo) visibleItems.get(i + 1);
                }
                return action;
            }
            neighbors[0] = action;
        }
        return null;
    }

    /**
     * Returns the last block whose top is above rawY, or null when rawY is at or above the first
     * top. Example: tops [0, 100, 200] with rawY 150 give the block at 100.
     */
    BlockInfo findItemAbove(int rawY) {
        BlockInfo last = null;
        for (int i = 0; i < visibleItems.size(); i++) {
            BlockInfo action = (BlockInfo) visibleItems.get(i);
            if (rawY <= action.top) {
                return last;
            }
            last = action;
        }
        return last;
    }

    /**
     * Binds this view to the named workflow and wires every child view. The other methods rely on
     * these fields being set. Order matters: hintContainer is found before updateActionHint, the
     * header is added before the rows so it takes index 0, and the status listener added here is
     * removed in dismiss.
     */
    public void bindWorkflow(String name) {
        workflow = WorkflowManager2.findWorkflow(name);
        if (workflow.autoStart) {
            autoAction = (WaitActivity) workflow.rootActivity;
        } else {
            autoAction = null;
        }

        setOnClickListener(null);

        backButton = (ImageView) findViewById(R.id.workflow_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        runButton = (MenuImageView) findViewById(R.id.workflow_title_run);
        boolean running = TaskUtils.isTaskEnabled(workflow);
        runButton.setImageResource(running ? R.drawable.task_stop : R.drawable.task_start);
        runButton.setDrawText(ResourceUtil.getString(running ? R.string.action_stop : R.string.game_play_start));
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop cancels the running workflow. Start hides the menu, saves if modified and
                // disables run until a status event re-enables it. It then checks the power
                // whitelist before running r.
                if (TaskUtils.isTaskEnabled(workflow)) {
                    WorkflowManager.getInstance().cancelByWorkflowInfo(workflow);
                    runButton.setImageResource(R.drawable.task_start);
                    runButton.setDrawText(ResourceUtil.getString(R.string.game_play_start));
                } else {
                    if (workflow.rootActivity == null) {
                        return;
                    }
                    if (menuContainer.isShown()) {
                        hideMenu();
                    }

                    if (workflow.activityAttached) {
                        WorkflowManager2.saveWorkflows(workflow.name);
                    }

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (highlightedLayout != null) {
                                highlightedLayout.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
                                highlightedLayout = null;
                            }
                            WorkflowManager.getInstance().startWorkflow(workflow, null);
                            runButton.setImageResource(R.drawable.task_stop);
                            runButton.setDrawText(ResourceUtil.getString(R.string.action_stop));
                            backButton.setImageResource(R.drawable.toolbar_back);
                        }
                    };
                    TaskUtils.ensurePowerWhitelist(workflow, FloatWindowManager.getUICreatorOf(WorkflowUI.this), r);

                    AndroidUtils.setImageEnabled(runButton, false);
                }
            }
        });
        AndroidUtils.setImageEnabled(runButton, workflow.rootActivity != null);

        addButton = (ImageView) findViewById(R.id.workflow_title_add);
        // Toggles the activity menu and swaps the add icon for a close icon. Refused while the
        // task runs.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                if (menuContainer.isShown()) {
                    hideMenu();
                } else {
                    AndroidUtils.setVisibilitySafe(menuContainer, View.VISIBLE);
                    addButton.setImageResource(R.drawable.toolbar_close);
                }
            }
        });

        autoButton = (MenuImageView) findViewById(R.id.workflow_title_auto);
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                // Toggles auto-start. Turning it on gives the kept or new wait activity a fresh id
                // and links it at the root through insertNext or addActivity. Turning it off
                // detaches the root if it is a WaitActivity. Refused while running.
                workflow.autoStart = !workflow.autoStart;
                // Code 4 goes to every status listener, and this view's own dataListener returns
                // on that code.
                WorkflowManager.getInstance().notifyStatusListeners(4);

                if (workflow.autoStart) {
                    if (autoAction == null) {
                        autoAction = new WaitActivity(workflow.nextId());
                    } else {
                        autoAction.setActivityId(workflow.nextId());
                    }

                    WaitActivity waitAction = autoAction;
                    if (workflow.rootActivity != null) {
                        workflow.rootActivity.insertNext(waitAction, null);
                    } else {
                        workflow.addActivity(waitAction);
                    }
                } else {
                    if (workflow.rootActivity instanceof WaitActivity) {
                        workflow.rootActivity.detach();
                    }
                }

                AndroidUtils.setImageEnabled(runButton, workflow.rootActivity != null);
                backButton.setImageResource(R.drawable.toolbar_done);

                workflow.activityAttached = true;
                workflow.localModified = true;
                refreshWorkflow(workflow, 0);

                updateFilterIcon();
                updateHintLines();
                updateConditionView();
            }
        });

        // Auto-start is disabled while share mime types are set, since isWorkflowEmpty and the
        // header logic treat both as start conditions.
        if (workflow.mimeTypes != null && workflow.mimeTypes.size() != 0) {
            AndroidUtils.setImageEnabled(autoButton, false);
        } else {
            AndroidUtils.setImageEnabled(autoButton, true);
        }
        moreButton = (ImageView) findViewById(R.id.workflow_title_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListPopup popup = FloatWindowManager.getUICreatorOf(WorkflowUI.this).create(FooApp.context);

                List menuList = new ArrayList<>();
                menuList.add(new PluginMenuItem(ResourceUtil.getString(R.string.add_to_homepage), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        WorkflowPlugin.getWorkflowItem(workflow.name).setEnabled(true);
                        FooApp.WebWidgetHelper.setSelectable(true, false);
                        ToastUtils.show(R.string.task_success, Toast.LENGTH_LONG);
                    }
                }));
                // The share-menu entry is offered only without auto-start, and confirm-before-run
                // only with it.
                if (!workflow.autoStart) {
                    menuList.add(new PluginMenuItem(ResourceUtil.getString(R.string.add_to_share_menu), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            actionListener.onItemsLoaded(workflow.mimeTypes, new DataCallback() {

                                @Override
                                public void onData(Object t, Object data) {
                                    List mimeTypes = (List) data;
                                    workflow.mimeTypes = mimeTypes;
                                    workflow.activityAttached = true;
                                    workflow.localModified = true;
                                    actionListener.onRefresh();
                                }
                            });
                        }
                    }));
                } else {
                    menuList.add(new CheckablePluginItem(ResourceUtil.getString(R.string.task_confirm_before_run), workflow.confirmStart, new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            workflow.confirmStart = !workflow.confirmStart;
                            workflow.activityAttached = true;
                        }
                    }));

                }
                menuList.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_import) + StoragePaths.separator + ResourceUtil.getString(R.string.custom_task), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        TaskUtils.pickFile(ResourceUtil.getString(R.string.action_choose), null, FloatWindowManager.getUICreatorOf(moreButton), new DataCallback() {

                            @Override
                            public void onData(Object t, Object data) {
                                if (!(data instanceof Text)) {
                                    return;
                                }

                                Text txt = (Text) data;
                                // A picked Text whose name equals this workflow's name is
                                // rejected. Otherwise a copy of that workflow is merged through
                                // attachWorkflow with no load listener.
                                if (txt.text.equalsIgnoreCase(workflow.name)) {
                                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                                    return;
                                }
                                Workflow newWf = WorkflowManager2.copyWorkflow(txt.text);
                                attachWorkflow(newWf, null);
                            }
                        }, true);
                    }
                }));
                menuList.add(new CheckablePluginItem(ResourceUtil.getString(R.string.enable_custom_task_log), workflow.logActivity, new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String action) {
                        // Toggling the log is refused while running. The change is flagged through
                        // activityAttached, so dismiss saves it.
                        if (TaskUtils.isTaskEnabled(workflow)) {
                            ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
                            return;
                        }

                        workflow.logActivity = !workflow.logActivity;
                        workflow.activityAttached = true;
                    }
                }));

                popup.setItems(menuList);
                popup.setPreferredWidthDp(200);
                popup.showAt(moreButton);
            }
        });

        titleNameView = (TextView) findViewById(R.id.workflow_title_name);
        titleNameView.setText(name);

        updateFilterIcon();
        hintContainer = (LinearLayout) findViewById(R.id.workflow_hint_container);
        updateActionHint();
        actionsContainer = (BorderLinearLayout) findViewById(R.id.workflow_actions_container);
        actionsContainer.setDispatchTouchEventListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN inside the action list marks the gesture as a list drag. The menu
                // container's hook marks it as a menu drag.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragFromMenu = false;
                }
                return dispatchTouchListener.onTouch(v, event);
            }
        });

        hintLine1Layout = (LinearLayout) hintContainer.findViewById(R.id.workflow_hint_line1);
        hintLine1Text = (TextView) hintContainer.findViewById(R.id.workflow_hint_line1_text);
        hintLine2Text = (TextView) hintContainer.findViewById(R.id.workflow_hint_line2_text);
        hintLine3Text = (TextView) hintContainer.findViewById(R.id.workflow_hint_line3_text);
        hintLine2Seq = (TextView) hintContainer.findViewById(R.id.workflow_hint_line2_seq);
        hintLine3Seq = (TextView) hintContainer.findViewById(R.id.workflow_hint_line3_seq);
        hintLine4Icon = (ImageView) findViewById(R.id.workflow_hint_line4_icon);
        hintLine5Icon = (ImageView) findViewById(R.id.workflow_hint_line5_icon);
        hintLine6Icon = (ImageView) findViewById(R.id.workflow_hint_line6_icon);
        updateHintLines();
        hintLine2Text.setText(ResourceUtil.getString(R.string.task_hint_add_action));
        hintLine3Text.setText(ResourceUtil.getString(R.string.action_done));
        hintLine6Icon.setColorFilter(ResourceUtil.getColor2(R.color.color_ff0288d1));

        updateConditionView();

        WorkflowActivity top = null;
        // An auto-start root is shown by the condition header, so rows start at its output.
        if (workflow.autoStart && workflow.rootActivity != null) {
            top = workflow.rootActivity.getOutput();
        } else {
            top = workflow.rootActivity;
        }
        while (top != null) {
            ActionItem item = ActionItem.create(actionsContainer, workflow, top, null, actionListener);
            actionsContainer.addView(item.getView());
            item.setCallback(deleteListener);
            top = top.getOutput();
        }

        actionsScroller = (FVScrollView) findViewById(R.id.workflow_actions_scroller);
        actionsScroller.setScrollListener(new FVScrollView.OnScrollChangedListener() {
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                if (dragging) {
                    // Keeps dragTop in step with scrolling during a drag, so auto-scroll shifts
                    // the list coordinates too.
                    dragTop = (toolbarHeight - actionsScroller.getScrollY()) + screenTop;
                }
            }
        });
        fastScroller = (FastScrollerBar) findViewById(R.id.workflow_fast_scroller);
        fastScroller.setDraggingOnActionDown(false);
        ScrollViewFastScrollerHelper helper = new ScrollViewFastScrollerHelper(actionsScroller, fastScroller);
        helper.setScrollMode(FastScrollerHelper.ScrollMode.SCROLLING);
        fastScroller.setFastScrollerHelper(helper);
        bottomMarginHelper = findViewById(R.id.workflow_bottom_margin_helper);
        bottomMarginHelper.setOnClickListener(bottomClickListener);
        dragImage = (ImageView) findViewById(R.id.workflow_drag_activity);
        AndroidUtils.setVisibilitySafe(dragImage, View.GONE);
        titleMask = findViewById(R.id.workflow_title_mask);
        titleMask.setOnClickListener(bottomClickListener);
        titleMask.setVisibility(GONE);

        if (TaskUtils.isTaskEnabled(workflow)) {
            highlightRunning(workflow);
        }

        // Ids are renumbered and rows rebound before the status listener is registered.
        refreshWorkflow(workflow, 0);
        clearChildSelection();
        workflow.reset();
        WorkflowManager.getInstance().addStatusListener(dataListener);

        menuRecyclerView = (RecyclerView) findViewById(R.id.activity_menu_view);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(FooApp.context));
        menuRecyclerView.setHasFixedSize(true);
        // The adapter starts at the root entry. menuBackListener and itemClickListener move it up
        // and down the tree.
        menuAdapter = new ActivityMenuAdapter(ActivityMenuItem.ROOT);
        menuRecyclerView.setAdapter(menuAdapter);

        menuBackButton = (MenuImageView) findViewById(R.id.activity_menu_back);
        menuBackButton.setOnClickListener(menuBackListener);
        menuBackButton.setImageResource(R.drawable.toolbar_close);
        menuBackButton.setDrawText(ResourceUtil.getString(R.string.action_close));

        menuInput = (FooEditText) findViewById(R.id.activity_menu_input);
        menuInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                boolean isEmpty = AndroidUtils.isEmpty(txt);
                AndroidUtils.setVisibilitySafe(menuInputClean, isEmpty ? GONE : VISIBLE);
                // Typing at root level turns the close button into back, so a search can be
                // cleared. A non-empty text replaces the listed level with search results.
                if (menuAdapter.getCurrentParent().getParent() == null) {
                    menuBackButton.setImageResource(isEmpty ? R.drawable.toolbar_close : R.drawable.toolbar_back);
                    menuBackButton.setDrawText(ResourceUtil.getString(isEmpty ? R.string.action_close : R.string.action_back));
                }
                ActivityMenuItem result = isEmpty ? null : ActivityMenuItem.search(txt);
                menuAdapter.setSearchResults(result);
                menuAdapter.notifyDataSetChanged();
                menuRecyclerView.scrollToPosition(0);
            }
        });

        menuInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AndroidUtils.hideSoftInput(menuInput);
                return true;
            }
        });
        menuInputClean = findViewById(R.id.title_bar_input_clean);
        menuInputClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuInput.setText("");
            }
        });
        menuInputClean.setVisibility(GONE);
        menuContainer = (LimitWHBorderLinearLayout) findViewById(R.id.activity_menu_container);
        menuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        menuContainer.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 4);
        Point size = FooApp.WebWidgetHelper.getScreenSize(false);
        if (size != null) {
            // Example: a 1080 by 1920 screen gives a menu width of 1080 * 18 / 32 = 607 px.
            int mw = Math.min(size.x, size.y);
            if (mw > 0) {
                menuContainer.setWidth(mw * 18 / 32);
            }
        }

        menuContainer.setDispatchTouchEventListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The menu's screen rectangle is recorded for drag image placement.
                    // dragOutside stays true until the first move of a drag.
                    dragFromMenu = true;
                    dragOutside = true;
                    menuContainer.getLocationOnScreen(locationBuffer);
                    menuRect.set(locationBuffer[0], locationBuffer[1],
                            locationBuffer[0] + menuContainer.getWidth(), locationBuffer[1] + menuContainer.getHeight());
                }
                return dispatchTouchListener.onTouch(v, event);
            }
        });
    }

    /**
     * Converts the raw y to list coordinates with the current scroll and picks the last
     * highlighted block whose top is above the point and whose bottom is at or below it. Cancel
     * paths pass -1. All overlays are removed, and finishCallback, set by highlightAvailable,
     * receives the activity id or -1.
     */
    public void finishSelection(int touchDownY2) {
        touchDownY2 -= (toolbarHeight - actionsScroller.getScrollY() + screenTop);
        int index = -1;
        if (highlightedItems != null) {
            for (BlockInfo info : (List<BlockInfo>) highlightedItems) {
                if (info.top < touchDownY2 && info.top + info.rectHeight >= touchDownY2) {
                    index = info.item.getActivity().getActivityId();
                }
            }
        }
        actionsContainer.setRects(false, 0, null, 0);
        bottomMarginHelper.setBackgroundColor(0);
        actionsScroller.setHighlightRects(false, 0, null, 0);
        actionsScroller.setDispatchTouchEventListener(null);
        titleMask.setVisibility(GONE);

        finishCallback.onChoiceChanged(index, null);
        menuOpen = false;
    }

    /**
     * Returns if the view lies fully between the toolbar band and this view's bottom. Otherwise it
     * scrolls by the offset that places the view's top right under the toolbar. Example: view top
     * 900, this view's top 24, toolbar 56 scroll by 820.
     */
    public void scrollIntoView(View v) {
        int[] lbuffer = new int[2];
        v.getLocationOnScreen(lbuffer);
        int viewTop = lbuffer[1];
        getLocationOnScreen(lbuffer);
        if (viewTop >= lbuffer[1] + toolbarTopHeight && viewTop + v.getHeight() <= lbuffer[1] + getHeight()) {
            return;
        }
        actionsScroller.smoothScrollBy(0, viewTop - lbuffer[1] - toolbarTopHeight);
    }

    /**
     * Starts a pick. Each block is flagged when locked without mustAutoStart, or when
     * mustAutoStart is set and it is a VariableAction with actionId 0, and a listed id clears the
     * flag. Flagged blocks get a rectangle in the overlay and enter highlightedItems. The area
     * below the content and the title mask are covered too.
     */
    public void highlightAvailable(boolean mustAutoStart, List excludeId, ChoicesChangeListener ccl) {
        menuOpen = true;
        finishCallback = ccl;
        highlightedItems = null;
        List rects = new ArrayList<>();
        int top0 = (toolbarHeight - actionsScroller.getScrollY()) + screenTop;
        for (int i = !isWorkflowEmpty() ? 1 : 0; i < actionsContainer.getChildCount(); i++) {
            ActionItem info = (ActionItem) actionsContainer.getChildAt(i).getTag();
            for (BlockInfo aItem : (List<BlockInfo>) info.findItems(i, 0)) {
                boolean disabled = aItem.locked && !mustAutoStart;
                WorkflowActivity action = aItem.item.getActivity();
                if (mustAutoStart && action instanceof VariableAction && ((VariableAction) action).actionId == 0) {
                    disabled = true;
                }
                if (excludeId != null && excludeId.contains(action.getActivityId())) {
                    disabled = false;
                }
                if (disabled) {
                    if (highlightedItems == null) {
                        highlightedItems = new ArrayList<>();
                    }
                    // Tops are converted to list coordinates in place, and finishSelection
                    // compares against these values.
                    aItem.top -= top0;
                    rects.add(new Rect(0, aItem.top, 0, aItem.top + aItem.rectHeight));
                    highlightedItems.add(aItem);
                }
            }
        }
        actionsContainer.setRects(true, ResourceUtil.getColor2(R.color.black_b2), rects, ResourceUtil.getColor2(R.color.wf_action_border));
        bottomMarginHelper.setBackgroundColor(ResourceUtil.getColor2(R.color.black_b2));
        bottomMarginHelper.getLocationOnScreen(locationBuffer);
        int bottomMarginHelperBottom = locationBuffer[1] + bottomMarginHelper.getHeight();
        // The extra overlay and touch listener below the list are added only when the content ends
        // above the screen bottom.
        if (bottomMarginHelperBottom < FooApp.WebWidgetHelper.getScreenSize(false).y) {
            List rects2 = new ArrayList<>();
            int topDis = bottomMarginHelperBottom - (screenTop + toolbarHeight);
            rects2.add(new Rect(0, 0, 0, topDis));
            actionsScroller.setHighlightRects(true, ResourceUtil.getColor2(R.color.black_b2), rects2, 0);
            actionsScroller.setDispatchTouchEventListener(selectTouchListener);
        }
        titleMask.setVisibility(VISIBLE);
    }

    /**
     * Resets idCounter to 0 and remaps the chain. An idToRemove above 0 is entered in the table
     * with -1, and 0 removes nothing. remapAll must run before remapArgs because both share
     * mapping. Rows are rebound later on the main handler.
     */
    public void refreshWorkflow(Workflow wf, int idToRemove) {
        wf.idCounter.set(0);
        SparseIntArray mapping = new SparseIntArray();
        if (idToRemove > 0) {
            mapping.put(idToRemove, -1);
        }

        WorkflowActivity top = wf.rootActivity;
        if (top != null) {
            top.remapAll(wf, mapping);
            wf.rootActivity.remapArgs(wf, mapping);
        }

        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshChildren();
            }
        });
    }

    /**
     * Required by Refreshable and left empty.
     */
    @Override
    public void refresh() {
    }

    /**
     * Back cancels a pending pick first, then steps back in an open menu, and only then falls
     * through to the default handling.
     */
    @Override
    public boolean isBackHandled() {
        if (menuOpen) {
            finishSelection(-1);
            return true;
        }

        if (menuContainer != null && menuBackListener != null && menuContainer.isShown()) {
            menuBackListener.onClick(null);
            return true;
        }
        return super.isBackHandled();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The status listener is removed and, if the workflow was modified, it is saved and
        // listeners get code 4.
        WorkflowManager.getInstance().removeStatusListener(dataListener);

        if (workflow.activityAttached) {
            WorkflowManager2.saveWorkflows(workflow.name);
            WorkflowManager.getInstance().notifyStatusListeners(4);
        }
    }

    /**
     * While the menu is open, a down left of it closes it and consumes the event. Otherwise a down
     * within 10 dp of the right edge may start a swipe, and it opens the menu if the up comes more
     * than 20 dp further left within 200 ms.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            edgeSwipe = false;
            if (menuContainer.isShown()) {
                menuContainer.getLocationOnScreen(locationBuffer);
                if ((int) event.getRawX() < locationBuffer[0]) {
                    hideMenu();
                    return true;
                }
            } else {
                // a swipe from the right screen edge opens the menu
                Point size = FooApp.WebWidgetHelper.getScreenSize(false);
                if (size != null && size.x > 0 && event.getRawX() > size.x - ViewDimens.dpToPx(10)) {
                    edgeSwipe = true;
                    edgeSwipeStartX = (int) event.getRawX();
                    edgeSwipeTime = System.currentTimeMillis();
                }
            }
        } else if (edgeSwipe && event.getAction() == MotionEvent.ACTION_UP) {
            int offsetX = edgeSwipeStartX - (int) event.getRawX();
            long offsetTime = System.currentTimeMillis() - edgeSwipeTime;
            if (offsetX > ViewDimens.dpToPx(20) && offsetTime < 200L) {
                AndroidUtils.setVisibilitySafe(menuContainer, View.VISIBLE);
                addButton.setImageResource(R.drawable.toolbar_close);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getLocationOnScreen(locationBuffer);
        // screenTop changes with layout, and every raw-y conversion subtracts it.
        screenTop = locationBuffer[1];
    }

    /**
     * Lists the children of searchResults when it is set, otherwise those of currentParent. Item
     * ids are positions.
     */
    class ActivityMenuAdapter extends RecyclerView.Adapter {

        ActivityMenuItem searchResults;
        ActivityMenuItem currentParent;

        ActivityMenuAdapter(ActivityMenuItem item) {
            currentParent = item;
        }

        public ActivityMenuItem getCurrentParent() {
            return currentParent;
        }

        public ActivityMenuItem getSearchResults() {
            return searchResults;
        }

        public void setCurrentParent(ActivityMenuItem item) {
            currentParent = item;
        }

        public void setSearchResults(ActivityMenuItem results) {
            searchResults = results;
        }

        @Override
        public int getItemCount() {
            return (searchResults == null ? currentParent : searchResults).getChildren().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ActivityMenuItem item = (ActivityMenuItem) (searchResults == null ? currentParent : searchResults).getChildren().get(position);
            MenuItemHolder mholder = (MenuItemHolder) holder;
            mholder.iconView.setImageBitmap(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(item.getIconRes())));
            int color = ThemeColorMap.getThemeColor(item.getIconRes());
            // Group 7 with menu 9 gets a fixed gray instead of its theme color.
            if (item.getGroupId() == 7 && item.getMenuId() == 9) {
                color = 0xff888888;
            }
            mholder.iconView.setBgByTheme(true, color);
            mholder.nameView.setText(item.getName());
            // The click and long-click listeners read the menu item back from the row's tag.
            mholder.itemView.setTag(item);

            mholder.itemView.setOnClickListener(itemClickListener);
            mholder.itemView.setOnLongClickListener(itemLongClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_activity_menu_item, parent, false);
            return new MenuItemHolder(itemView);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    class MenuItemHolder extends RecyclerView.ViewHolder {

        public CircleImageView iconView;
        public TextView nameView;

        public MenuItemHolder(View itemView) {
            super(itemView);
            iconView = (CircleImageView) itemView.findViewById(R.id.wf_activity_menu_item_icon);
            nameView = (TextView) itemView.findViewById(R.id.wf_activity_menu_item_name);
            nameView.setTextColor(ResourceUtil.getColor2(R.color.plugin_text_color));
        }
    }

    /**
     * Package-visible entry to the private updateConditionView.
     */
    static void updateConditionViewFromUi(WorkflowUI ui) {
        ui.updateConditionView();
    }

    /**
     * Package-visible entry to the private startDrag with the same arguments.
     */
    static void startDragFromUi(WorkflowUI ui, WorkflowActivity activity, ActionItem item, Bitmap b, boolean sameType) {
        ui.startDrag(activity, item, b, sameType);
    }
}
