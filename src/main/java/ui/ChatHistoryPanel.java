/*
 * Shows stored chat sessions in a list inside a result panel. From it the user can reopen a
 * session, start a new chat, pin or delete one session through a long-press popup, or delete all
 * sessions after confirming. The constructor wires the buttons and the RecyclerView against
 * contentView, which createViews inflates, and loads the sessions sorted by the adapter. show2
 * keeps one static instance and builds a new panel only when none is showing. The long-press
 * handler, the root touch listener and dismissPopup share selectedSession and selectedView, which
 * describe the row whose popup is open.
 */
package ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.ai.chat.ChatPanel;
import com.galnono.android.galnono.ai.history.ChatHistoryAdapter;
import com.galnono.android.galnono.ai.history.ChatHistorySession;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVBaseActionBarWidget;

import java.util.List;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import resultpanel.BaseResultPanel;

public class ChatHistoryPanel extends BaseResultPanel   {

    private Handler handler;
    private RecyclerView recyclerView;
    private ChatHistoryAdapter adapter;
    /**
     * The session list handed to the adapter; deleteAllSessions clears this same reference before
     * notifying the adapter.
     */
    private List sessions;
    /**
     * Last panel created by show2, checked so a second panel is not opened while this one is
     * shown.
     */
    private static ChatHistoryPanel instance;
    private PopupWindow popupWindow;
    private View selectedView;
    private ChatHistorySession selectedSession;
    private MenuImageView pinButton;
    private MenuImageView deleteSessionButton;
    private View popupView;
    private MenuImageView addButton;
    private MenuImageView deleteButton;
    private MenuImageView backButton;

    /**
     * Each bind step looks up views in contentView, so these steps rely on createViews having
     * filled it; the popup layout is inflated separately, last.
     */
    public ChatHistoryPanel(Context context) {
        super(context);
        handler = new Handler();
        pinEnabled = false;
        bindBackButton();
        setupRecyclerView();
        bindDeleteButton();
        bindAddButton();
        bindPopupButtons();
    }

    private void bindPopupButtons() {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        popupView = inflater.inflate(R.layout.chat_history_popup, null);
        pinButton = (MenuImageView) popupView.findViewById(R.id.i_pin);
        pinButton.setDrawText(ResourceUtil.getString(R.string.action_pin));
        // Flips the pin flag, saves it and re-sorts, so the list shows the new order before the
        // popup closes.
        pinButton.setOnClickListener(v -> {
            selectedSession.setPinned(!selectedSession.isPinned());
            selectedSession.update();
            adapter.sortSessions();
            dismissPopup();
        });
        deleteSessionButton = (MenuImageView) popupView.findViewById(R.id.i_delete);
        deleteSessionButton.setDrawText(ResourceUtil.getString(R.string.action_delete));
        // The session's open chat is closed and its row removed before the stored session is
        // deleted; dismissPopup runs last because it clears selectedSession, which the earlier
        // calls need.
        deleteSessionButton.setOnClickListener(v -> {
            ChatPanel.closeSession(selectedSession);
            adapter.removeSession(selectedSession);
            selectedSession.delete();
            dismissPopup();
        });

    }

    private void bindDeleteButton() {
        deleteButton = (MenuImageView) contentView.findViewById(R.id.i_delete);
        deleteButton.setDrawText(ResourceUtil.getString(R.string.action_delete));
        deleteButton.setOnClickListener(v -> {
            // Clearing happens only after the confirm button is pressed; closeSession receives
            // null here rather than a particular session.
            MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.setting_clear_history), uiCreator);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(R.string.button_confirm, confirmView -> {
                dialog.dismiss();
                deleteAllSessions();
                ChatPanel.closeSession(null);
            });
            dialog.show();
        });
    }

    private void bindBackButton() {
        backButton = (MenuImageView) contentView.findViewById(R.id.i_back);
        // Back only closes the panel, as handleBack does.
        backButton.setOnClickListener(v -> onConfirm(true));
    }

    private void setupRecyclerView() {
        recyclerView = contentView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Loads sessions by passing null to getSessions, then sorts them through the adapter
        // before the adapter is attached.
        sessions = ChatHistorySession.getSessions(null);
        adapter = new ChatHistoryAdapter(sessions, context);
        LogUtil.logError("ChatHistoryPanel", "sessionList size " + sessions.size());
        adapter.sortSessions();
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ChatHistoryAdapter.SessionActionListener() {
            @Override
            public void onSessionClick(View v, ChatHistorySession session) {
                // The panel closes first, then the chosen session is opened in ChatPanel.
                onConfirm(true);
                ChatPanel.getInstance(session);
            }

            @Override
            public void onSessionLongClick(View view, ChatHistorySession session) {
                selectedSession = session;
                selectedView = view;
                // The row stays tinted while its popup is open; dismissPopup restores the click
                // background.
                view.setBackgroundColor(ResourceUtil.getColor2(R.color.ripple_color));
                showPopup(view);
            }
        });
        updateRecyclerViewHeight(false);
    }

    public static void show2() {
        // If the stored panel is still shown, nothing happens; otherwise a fresh panel replaces it
        // and is shown through refresh.
        if (instance == null || !instance.isShown()) {
            instance = new ChatHistoryPanel(FooApp.context);
        } else {
            return;
        }
        instance.refresh();

    }

    private void showPopup(View v) {
        // The icon shows the action a tap would perform: unpin for a pinned session, pin
        // otherwise.
        pinButton.setImageResource(selectedSession.isPinned() ? R.drawable.toolbar_unpin : R.drawable.toolbar_pin);

        // A new window is created on each long-press around the same popupView, with its height
        // fixed at 48 dp.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(48));

        // drop down from the anchor, offset to its center
        int vx = v.getWidth();
        int vy = v.getHeight();
        // For a 200 by 100 pixel row, the popup moves 100 right and 50 up from just below the row,
        // so its corner lands at the row's center.
        popupWindow.showAsDropDown(v, vx/2, -vy/2);
    }

    private void updateRecyclerViewHeight(boolean showInputsMethod) {
        DisplayUtil.DisplayInfo dispInfo = DisplayUtil.getDisplayInfo(FooApp.context);
        ViewGroup.LayoutParams lp= recyclerView.getLayoutParams();
        // Both callers pass false, so the list takes half the display height, for example 960
        // pixels on a 1920-pixel display.
        lp.height = showInputsMethod ? ViewDimens.dpToPx(dispInfo.height/8) : dispInfo.height/2;
        LogUtil.logError("ChatHistoryPanel", "updateRecyclerViewHeight " + lp.height);
        recyclerView.requestLayout();
    }

    public void refresh() {
        show();
    }

    @Override
    protected View[] createViews() {

        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        contentView = (DispatchTouchListenableFrameLayout) inflater.inflate(R.layout.chat_history_panel, null);
        // 点击弹窗外部时关闭弹窗
        ((DispatchTouchListenableFrameLayout)contentView).setOnDispatchTouchEventListener((MotionEvent ev) -> {
            // Only a press that starts outside the popup closes it, checked in raw screen
            // coordinates against the popup's view.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    if (!AndroidUtils.isPointInView((int)ev.getRawX(), (int)ev.getRawY(), popupView)) {
                        dismissPopup();
                    }
                }
            }});
        actionBar = (FVBaseActionBarWidget) contentView.findViewById(R.id.ret_titlebar);
        containerView = (LinearLayout) contentView.findViewById(R.id.content_panel);
        containerView.setTag(StoragePaths.marker);
        return new View[]{contentView, actionBar, containerView};
    }

    private void deleteAllSessions() {
        // Every session is deleted from storage before the list is emptied and the adapter
        // redrawn.
        for (Object o : sessions) {
            ((ChatHistorySession)o).delete();
        }
        sessions.clear();
        adapter.notifyDataSetChanged();
    }

    private void dismissPopup() {
        // Acts only while the popup is showing, so calling it again after a dismissal has no
        // effect.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            selectedView.setBackground(ResourceUtil.getDrawable(R.drawable.click_bg));
            selectedSession = null;
        }
    }

    private void bindAddButton() {
        addButton = (MenuImageView) contentView.findViewById(R.id.i_add);
        addButton.setDrawText(ResourceUtil.getString(R.string.action_new));
        addButton.setOnClickListener(v -> {
            onConfirm(true);
            ChatPanel.show(true);
        });
    }

    @Override
    public void onConfirm(boolean onlyClose) {
        super.onConfirm(onlyClose);
        // After the superclass handling, floatWnd is dismissed too; the back, add and
        // session-click paths all close through here.
        floatWnd.dismiss();
    }

    @Override
    protected boolean isExpanded() {
        return true;
    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean applyBackground) {
        super.onConfigurationChanged2(newConfig, applyBackground);
        // A change to either orientation alters the display height, so the list height is
        // recomputed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            updateRecyclerViewHeight(false);
            return;
        }
    }

    @Override
    public boolean handleBack() {
        // Back is always consumed: the panel closes and true is returned.
        onConfirm(true);
        return true;
    }
}
