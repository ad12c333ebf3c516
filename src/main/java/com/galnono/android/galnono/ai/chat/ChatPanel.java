/*
 * Hosts a floating AI chat panel that binds one AI client and lists the stored messages of one
 * chat session. Typed, spoken or image-attached input goes to that client, and its callbacks
 * update the last bot message on the panel's handler thread. Only one static instance is reused,
 * and opening a different session closes the shown panel first. A user message is saved as soon as
 * it is sent, and the first send creates and saves the session. A bot reply is saved when a
 * non-partial result or a generated image arrives. A global layout listener infers the soft
 * keyboard from the visible height and resizes the message container to match.
 */
package com.galnono.android.galnono.ai.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.actionmode.FVActionMode;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.CircularProgressView;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.ai.history.ChatHistoryMessage;
import com.galnono.android.galnono.ai.history.ChatHistorySession;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FooSetting;
import com.galnono.android.ui.WaveView;
import com.galnono.android.voice.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ai2.AbstractAiClient;
import app.ai2.AiSession;
import app.ai2.ChatListener;
import app.ai2.DoubaoProvider;

import app.capture.ImageCandidate;

import app.dialogs.DeleteConfirmDialog;
import app.dialogs.PictureViewPage;

import image.ImageLoader;

import app.item.FileItem2;
import app.item.RemoteException2;

import ocr.zoom.OCRImageZoomView;

import resultpanel.BaseResultPanel;

import app.theme.ThemeLayoutInflater;

import ui.ChatHistoryPanel;
import ui.SetDefaultDialog;

import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import app.model.FloatWindowManager;

public class ChatPanel extends BaseResultPanel {
    /**
     * Panel most recently created by getInstance; the static helpers reuse or close it only while
     * isShown reports true.
     */
    private static ChatPanel instance;
    
    /**
     * Closes the shown panel when session is null or has the panel's sessionId. For example,
     * passing session 7 while session 7 is open closes the panel, but passing session 8 leaves it
     * open. Nothing happens when no panel is shown.
     */
    public static void closeSession(ChatHistorySession session) {
        if (instance != null && instance.isShown()) {
          if (session == null || session.getId() == instance.sessionId) {
            instance.onConfirm(true);
          }
        }
    }

    /**
     * A new chat passes null to getInstance. Otherwise it reopens the session from getLastSession,
     * and a null result there also leads to a blank chat.
     */
    public static ChatPanel show(boolean newChat) {
        if (newChat) {
            return getInstance(null);
        } else {
            ChatHistorySession lastSession = ChatHistorySession.getLastSession();
            return getInstance(lastSession);
        }
    }

    /**
     * Returns the shown panel only for a non-null session with the same id. A null session, or a
     * different one, closes the shown panel and builds a fresh one. A panel that exists but is not
     * shown is always replaced.
     */
    public static ChatPanel getInstance(ChatHistorySession session) {
        if (instance != null && instance.isShown()) {
            if (session == null || session.getId() != instance.sessionId) {
                instance.onConfirm(true);
            } else {
                return instance;
            }

        }
        // The constructor runs every init step, then resetPanel clears the input and shows the
        // window.
        instance = new ChatPanel(FooApp.context, session);
        instance.resetPanel();
        return instance;
    }

    /**
     * Client bound by bindModel; every send, upload, model change and cancel goes through it.
     */
    private AbstractAiClient model;
    private ChatHistorySession session;
    private WindowManager windowManager;
    /**
     * Untyped list of ChatHistoryMessage that the adapter is built over. Each change here is
     * followed by a notify call on the adapter.
     */
    private List messages;
    private ChatAdapter adapter;
    private RecyclerView messageList;
    private EditText inputEdit;
    private MenuImageView sendButton, micButton, historyButton, newButton, imageButton, imageGenButton;
    /**
     * Set only by the layout listener and toggleKeyboard(false); handleBack reads it to hide the
     * keyboard before closing.
     */
    private boolean keyboardShown = false;
    private WaveView waveView;
    private TextView modelText, titleText;
    private CircleImageView logoView;
    private SpeechRecognizer recognizer;
    /**
     * A value of -1 means no session has been saved yet, and addUserMessage creates one on the
     * next send.
     */
    private long sessionId = -1;
    private String lastInput;
    /**
     * When true and the client is configurable, sends call generateImages instead of search.
     */
    private boolean imageMode = false;

    public ChatPanel(Context context, ChatHistorySession session) {
        super(context);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.session = session;
        if (session != null) {
            imageMode = session.isImageGen();
        }
        FooApp.autoClose = false;
        WindowManager.LayoutParams params = floatWnd.wndParams;
        // Adds FLAG_LAYOUT_INSET_DECOR and clears NOT_FOCUSABLE and NOT_TOUCHABLE, so the floating
        // window accepts touches and focus and the input box can take keyboard input.
        params.flags = (params.flags | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
                & ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        floatWnd.setAutoDismiss(true);
        floatWnd.setSupportFlagInScreen(false);
        floatWnd.onResume();
        // close the panel when the action mode switches to any mode other than 1 to 4
        setActionModeListener(new FVActionMode.ActionListener() {
            @Override
            public void onActionPerformed(int mode) {
                if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                    onConfirm(true);
                }
            }
        });
        // Order matters here. initTitleBar calls bindModel, which uses the views found by
        // initModelButtons, initInputBox and initImagePicker. At that point updateImageGenMode
        // returns early because imageGenButton is still null, so initImageGenButton runs last and
        // applies the image-mode state.
        initModelButtons();
        initInputBox();
        initImagePicker();
        initSendButton();
        initMessageList();
        initVoiceButton();
        initHistoryButton();
        initTitleBar();
        initNewButton();
        initImageGenButton();
    }

    /**
     * Asks the user to configure custom keys. The positive button opens the AI settings and
     * switches to the main UI if it is not ready. It then shows the settings panel with a callback
     * that reopens the last chat through show(false), and closes this panel.
     */
    private void showSettingsPrompt(View anchor) {
        MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.msg_require_custom_keys),
                FloatWindowManager.getUICreatorOf(anchor));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.menu_setting, v -> {
            FooSetting.createAiSetting(FloatWindowManager.getUICreatorOf(anchor).getDlgContainer(), null);
            FVMainUIService main = FVMainUIService.getInstance();
            if (!main.isReady()) {
                main.switchToMain(false, true, null);
            }
            main.getMainView().showSettingsPanel(false, true, 207,
                    () -> ChatPanel.show(false), null, null);
            dialog.dismiss();
            onConfirm(true);
        });
        dialog.show();
    }

    /**
     * Showing only focuses the box and asks the input method to show itself; keyboardShown is set
     * later by the layout listener. Hiding resets the panel height and the flag at once.
     */
    private void toggleKeyboard(boolean keyboardVisible) {
        if (keyboardVisible) {
            inputEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            }
            adjustPanelHeight(false);
            keyboardShown = false;
        }
    }

    /**
     * Placeholder text of the bot message added when a request starts; the later results replace
     * it.
     */
    protected static String loadingText = "...";

    /**
     * Lists the client's getModels entries in a single-choice dialog. A null array gives an empty
     * list.
     */
    private void showModelChooser() {
        String[] avail = model.getModels();
        final List<String> items = new ArrayList<>();
        if (avail != null) {
            for (String m : avail)
                items.add(m);
        }

        ChoiceDialog dialog = new ChoiceDialog(context, uiCreator) {
            @Override
            protected void onBindItem(ItemViewHolder holder, int position) {
                String item = items.get(position);
                // Entries that also appear in getModelList are drawn in a distinct color; the
                // interceptor below treats those as usable without an API key.
                if (Arrays.asList(model.getModelList()).contains(item)) {
                    holder.titleView.setTextColor(ResourceUtil.getColor2(R.color.text_app_backuped));
                } else {
                    holder.titleView.setTextColor(ResourceUtil.getColor2(R.color.text_dlg_list_text));
                }
            }
        };

        dialog.setTitle(ResourceUtil.getString(R.string.action_choose));

        String currentModel = model.getModel(0);
        // For the one client class that keeps a separate selected model, that value is looked up;
        // for other clients, getModel(0) is used. indexOf returns -1 when the value is not listed,
        // and the next line falls back to the first row.
        int checkedItem = items.indexOf(model instanceof DoubaoProvider
                ? ((DoubaoProvider) model).getSelectedModel()
                : currentModel);
        if (checkedItem < 0)
            checkedItem = 0;

        dialog.setItemClickInterceptor((position, item) -> {
            // Without an API key, picking a model outside getModelList is blocked (return false)
            // and the settings prompt opens instead.
            if (model.getApiKey() == null && !Arrays.asList(model.getModelList()).contains(item)) {
                showSettingsPrompt(dialog.getDialogView());
                return false;
            }
            return true;
        });
        dialog.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                dialog.dismiss();
                String selected = items.get(which);
                model.setModel(selected);
                refreshModelLabel();
                if (session != null) {
                    session.update();
                }
            }
        });
        dialog.show();

    }

    /**
     * The progress indicator appears only if the request is still running 2000 ms after it
     * started. Removing the runnable stops a fast reply from ever showing it. Progress that is
     * already shown is cleared separately through adapter.setShowProgress(false).
     */
    private void showLoadingDelayed(boolean show) {
        if (show) {
            handler.postDelayed(showLoadingRunnable, 2000);
        } else {
            handler.removeCallbacks(showLoadingRunnable);
        }
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the panel; client callbacks route their UI updates through it.
     */
    private Handler handler = new Handler();

    /**
     * Checks run in order. The network must be connected unless the recognizer is local, then
     * audio permission is checked, then init and startRecording must both succeed. Only that last
     * case returns true; a failed start logs and shows a toast.
     */
    private boolean startRecording() {
        if (!recognizer.isLocal() && !NetworkUtil.isNetworkConnected(FooApp.context)) {
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
            return false;
        }

        if (!recognizer.checkAudioPermission(null)) {
            return false;
        }

        if (recognizer.init() && recognizer.startRecording())
            return true;

        LogUtil.logError("ChatPanel", "start recording failed");
        ToastUtils.show(ResourceUtil.getString(R.string.audio_record) + StoragePaths.separator
                + ResourceUtil.getString(R.string.title_failed), Toast.LENGTH_LONG);
        return false;
    }

    /**
     * Also cancels any pending 30 second stop, so a stale stop cannot reach a later recording. The
     * recognizer field itself keeps its reference.
     */
    private void releaseRecognizerResources() {
        if (recognizer != null) {
            recognizer.release();
            FooApp.mainHandler.removeCallbacks(stopRecordRunnable);
        }
    }

    /**
     * Caps a recording's length. It is posted when recording starts and removed on stop, on error
     * or on release.
     */
    private Runnable stopRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if (recognizer != null)
                recognizer.stopRecording();
        }
    };

    /**
     * Builds a new adapter over the current messages list. resetSession calls it after clearing
     * the list so the view starts empty.
     */
    private void setupAdapter() {
        adapter = new ChatAdapter(messages, context);
        adapter.setListener(new MessageClickHandler());
        messageList.setAdapter(adapter);
    }

    private class MessageClickHandler implements ChatAdapter.MessageActionListener {

        @Override
        public void onMessageLongClick(View anchor, ChatHistoryMessage msg) {

            final List<FileItem2> listItem = new ArrayList<>();
            FileItem2 item = FileItem2.create(msg.getLocalPath());
            listItem.add(item);

            var dialog = new DeleteConfirmDialog(FooApp.context,
                    ResourceUtil.getString(R.string.action_delete),
                    FloatWindowManager.getUICreatorOf(anchor));
            dialog.setFiles(listItem);
            dialog.setPositiveButton(R.string.button_confirm, v -> {
                try {
                    item.deleteQuietly();
                    msg.delete();
                    messages.remove(msg);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            });

            dialog.setDefaultNegativeButton();
            dialog.show();
        }

        @Override
        public void onMessageClick(View anchor, ChatHistoryMessage msg) {
            // Only image messages react to a tap, opening a zoom view over the message's bitmap.
            if (msg.isImage()) {
                ImageCandidate candidate = new ImageCandidate(msg.getBitmap(), null);
                previewDialog = new OCRImageZoomView(context, windowManager, candidate);
                previewDialog.showInternal(false, false, null);
            }
        }
    }

    private OCRImageZoomView previewDialog;
    private ImageView deleteButton;
    private ImageView pictureView;
    private CircularProgressView progressView;
    private View imageLayout;
    /**
     * Local path of the uploaded picked image. It is set together with pendingUrl and cleared by
     * the delete button or by sendMessage.
     */
    private String pendingLocalPath;

    /**
     * Without an API key, image mode is switched off. If image mode is still on and the client is
     * not configurable, a toast is shown and the previous client stays bound. showModelPicker
     * detects that refusal by checking whether model changed.
     */
    private void bindModel(final AbstractAiClient m) {
        if (m.getApiKey() == null) {
            imageMode = false;
        }
        if (imageMode && !m.isConfigurable()) {
            ToastUtils.show(R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
            return;
        }
        this.model = m;
        this.model.setCallback(modelCallback);
        logoView.setImageBitmap(m.getIcon());
        titleText.setText(m.getDisplayName());
        showModelLabel();
        updateImageButton(m);
        updateImageGenMode();
        refreshModelLabel();
    }

    /**
     * Returns early until imageGenButton has been found. The button is shown only for configurable
     * clients. Image mode highlights it, swaps the hint and hides the picture picker, because
     * generation sends text only.
     */
    private void updateImageGenMode() {
        if (imageGenButton == null) {
            return;
        }
        imageGenButton.setVisibility(model.isConfigurable() ? View.VISIBLE : View.GONE);
        if (imageMode) {
            imageGenButton.setColorFilter(
                    ResourceUtil.getColor2(R.color.text_keyword_selected));
            inputEdit.setHint(R.string.ai_image_gen_hint);
            imageButton.setVisibility(View.GONE);
        } else {
            imageGenButton.setColorFilter(null);
            inputEdit.setHint(R.string.ai_chat_hint);
            imageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the last message, and only when its role is 1, the role onStart gives the bot
     * placeholder (user messages use 0). Each call replaces the text and reasoning. Partial calls
     * change memory only, and a final call sets the session id, saves the message and touches the
     * session's modified time. For example, two partial calls then one final call save the message
     * once.
     */
    private void updateLastBotMessage(String text, String reason, boolean partial) {
        if (messages.size() > 0) {
            var msg = (ChatHistoryMessage) messages.get(messages.size() - 1);
            if (msg.getRole() == 1) {
                msg.setMessage(text);
                msg.setReasoningContent(reason);
                if (!partial) {
                    msg.setSessionId(sessionId);
                    msg.save();
                    // Relies on session having been set by addUserMessage before the request was
                    // sent.
                    session.updateModifiedTime();
                }
                msg.setPartial(partial);
                LogUtil.logError("ChatPanel", "updateLastBotMessage " + sessionId + ", messageId " + msg.getId());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores only the first bitmap, saving the image file before the message row. An empty list
     * leaves the placeholder unchanged.
     */
    private void updateLastBotImages(List images) {
        if (messages.size() > 0 && images.size() > 0) {
            ChatHistoryMessage last = (ChatHistoryMessage) messages.get(messages.size() - 1);
            if (last.getRole() == 1) {
                last.setBitmap((Bitmap) images.get(0));
                last.saveBitmap();
                last.setSessionId(sessionId);
                last.save();
                session.updateModifiedTime();
                LogUtil.logError("ChatPanel", "updateLastBotMessage image " + sessionId + ", messageId " + last.getId());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves as the single listener for both chat search and image generation, since bindModel
     * attaches it to every client. Each method posts its work to handler, so views are changed on
     * the handler's thread.
     */
    private class ImageGenCallback implements ChatListener {
        @Override
        public void onStart() {
            // Appends the role 1 placeholder that later results overwrite, starts the delayed
            // progress indicator and locks the input until the request ends.
            handler.post(() -> {
                messages.add(new ChatHistoryMessage(loadingText, 1));
                adapter.notifyItemInserted(messages.size() - 1);
                showLoadingDelayed(true);
                inputEdit.setEnabled(false);
            });
        }

        @Override
        public void onStop() {
            // Clears progress and unlocks the input, but leaves the last message's text as it is.
            handler.post(() -> {
                adapter.setShowProgress(false);
                showLoadingDelayed(false);
                inputEdit.setEnabled(true);
            });
        }

        @Override
        public void onResults(List images) {
            handler.post(() -> {
                LogUtil.logError("ChatPanel", "onImageGenerated " + images.size());
                adapter.setShowProgress(false);
                showLoadingDelayed(false);
                updateLastBotImages(images);
                inputEdit.setEnabled(true);
            });
        }

        @Override
        public void onError(String text) {
            handler.post(() -> {
                adapter.setShowProgress(false);
                showLoadingDelayed(false);
                // The error is written into the placeholder as a final result, so it is saved with
                // the session like a normal reply.
                updateLastBotMessage("Error: " + text, null, false);
                inputEdit.setEnabled(true);
            });
        }

        @Override
        public void onFinished(String content, String reasoning, boolean partial) {
            handler.post(() -> {
                adapter.setShowProgress(false);
                showLoadingDelayed(false);
                updateLastBotMessage(content, reasoning, partial);
                // Input stays locked while partial results stream; only the final result unlocks
                // it.
                if (!partial) {
                    inputEdit.setEnabled(true);
                }
            });
        }
    }

    /**
     * Shared listener attached to each client in bindModel.
     */
    private ChatListener modelCallback = new ImageGenCallback();

    /**
     * Posted by showLoadingDelayed; it turns on the adapter's progress state and redraws the list.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.setShowProgress(true);
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * URL returned for the uploaded picked image. It stays set until the next send or a delete,
     * and it alone is enough to enable the send button.
     */
    private String pendingUrl;

    /**
     * Used by sendImage. When the URL arrives through onFailure, it sends a message right away
     * with null text, that URL and the given local path. onChunk shows a failure toast with the
     * received text, and progress is ignored.
     */
    private static class ImageSendCallback implements AiSession.StreamListener {
        private final ChatPanel panel;
        private final String localPath;

        ImageSendCallback(ChatPanel panel, String localPath) {
            this.panel = panel;
            this.localPath = localPath;
        }

        @Override
        public void onFailure(final String url) {
            panel.handler.post(() -> panel.sendMessageWithAttachment(null, url, localPath));
        }
        @Override
        public void onProgress(long total, long done) {
        }
        @Override
        public void onChunk(String error) {
            ToastUtils.show(ResourceUtil.getString(R.string.task_fail) + ", " + error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Used for images picked in the panel. onProgress drives the circular progress view. onFailure
     * stores the returned URL and path as pending and refreshes the send button. onChunk shows the
     * received text and hides the progress view.
     */
    private static class ImageUploadCallback implements AiSession.StreamListener {
        private final ChatPanel panel;
        private final FileItem2 item;

        ImageUploadCallback(ChatPanel panel, FileItem2 item) {
            this.panel = panel;
            this.item = item;
        }

        @Override
        public void onProgress(long total, long done) {
            panel.handler.post(() -> {
                // Float division gives the fraction done; for example, 512 of 2048 gives 0.25. A
                // total of 0 yields NaN or Infinity instead of throwing.
                var progress = (float) done / total;
                panel.progressView.setPercent(progress);
            });
        }

        @Override
        public void onFailure(final String url) {
            panel.handler.post(() -> {
                panel.progressView.setVisibility(View.GONE);
                panel.pendingUrl = url;
                panel.pendingLocalPath = item.getIdentifier();
                panel.updateSendButtonState();
            });
        }

        @Override
        public void onChunk(String error) {
            panel.handler.post(() -> {
                ToastUtils.show(error, Toast.LENGTH_LONG);
                panel.progressView.setVisibility(View.GONE);
            });
        }
    }

    private void uploadPickedImage(FileItem2 item) {
        model.uploadImageAndSearch(item.getIdentifier(), new ImageUploadCallback(this, item));
    }

    /**
     * Uploads a local image and sends it as its own message once the URL arrives, without touching
     * the input box or the pending attachment.
     */
    public void sendImage(String localPath) {
        model.uploadImageAndSearch(localPath, new ImageSendCallback(this, localPath));
    }

    /**
     * Enabled when the trimmed text is non-empty or an uploaded URL is pending. For example, "   "
     * with no image gives a disabled button at alpha 0.5.
     */
    private void updateSendButtonState() {
        CharSequence txt = inputEdit.getText();
        boolean hasText = !AndroidUtils.isEmpty(txt.toString().trim()) || pendingUrl != null;
        sendButton.setEnabled(hasText);
        sendButton.setAlpha(hasText ? 1.0f : 0.5f);
    }



    /**
     * On the first send, sessionId is negative, so a session titled with msg is created that
     * stores the client id and image mode. If saving it fails, the method only logs and returns
     * without adding a message. The user message is saved with role 0, appended and scrolled into
     * view.
     */
    private void addUserMessage(String msg, String url, String localPath) {
        if (sessionId < 0) { // new session
            ChatHistorySession session = new ChatHistorySession(msg);
            session.setModelType(model.getClientId());
            session.setImageGen(imageMode);
            boolean ret = session.save();
            if (!ret) {
                LogUtil.logError("ChatPanel", "addUserMessage error");
                return;
            }

            sessionId = session.getId();
            this.session = session;
            // Marks this session as the last one, so show(false) reopens it.
            ChatHistorySession.setLastSession(sessionId);
        }

        if (session.getTitle() == null) {
            String title = msg;
            // The send button always passes a string, possibly empty, so a null msg comes from
            // sendImage. Such an image-only session is titled with the picture label.
            if (title == null && url != null) {
                title = ResourceUtil.getString(R.string.picture_plugin_name);
            }
            session.setTitle(title);
            session.update();
        }
        ChatHistoryMessage message = new ChatHistoryMessage(sessionId, msg, 0);
        if (url != null) {
            message.setUrl(url);
        }
        message.setLocalPath(localPath);
        message.save();
        LogUtil.logError("ChatPanel", "addUserMessage " + sessionId + ", messageId " + message.getId());

        messages.add(message);
        adapter.notifyItemInserted(messages.size() - 1);
        messageList.smoothScrollToPosition(adapter.getItemCount());
    }

    /**
     * Called by getInstance right after construction, and also usable to clear the input and show
     * the window again.
     */
    public void resetPanel() {
        inputEdit.setText("");
        show();
    }

    private void initNewButton() {
        newButton = contentView.findViewById(R.id.i_add);
        newButton.setDrawText(ResourceUtil.getString(R.string.action_new));
        // Starting a new chat also leaves image mode, so the next send creates a normal chat
        // session.
        newButton.setOnClickListener(v -> {
            resetSession();
            imageMode = false;
            updateImageGenMode();
        });
    }

    /**
     * The logo, title and mode toggle all open the client picker. The first client bound is the
     * session's stored model type, or the global default for a new chat.
     */
    private void initTitleBar() {
        logoView = contentView.findViewById(R.id.text_title_bar_logo);
        logoView.setCircleBitmap(true,
                ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));

        logoView.setOnClickListener(v -> showModelPicker());

        titleText = contentView.findViewById(R.id.text_title_bar_text);
        titleText.setOnClickListener(v -> showModelPicker());
        var toggle = contentView.findViewById(R.id.v_toggle_mode);

        int defaultType = AbstractAiClient.getClientType();
        int type;
        if (session != null) {
            type = session.getModelType();
        } else {
            type = defaultType;
        }
        switchModelType(type);

        toggle.setOnClickListener(v -> showModelPicker());
    }

    private void initHistoryButton() {
        historyButton = contentView.findViewById(R.id.i_history);
        historyButton.setDrawText(ResourceUtil.getString(R.string.history));
        historyButton.setOnClickListener(v -> {
            ChatHistoryPanel.show2();
        });
    }

    /**
     * The picker's confirm button is handled by PictureConfirmListener. The delete button hides
     * the preview, asks the client class to delete an already uploaded image asynchronously, and
     * clears both pending fields.
     */
    private void initImagePicker() {
        imageButton = contentView.findViewById(R.id.i_image);
        imageButton.setDrawText(ResourceUtil.getString(R.string.picture_plugin_name));
        imageButton.setOnClickListener(anchor -> {
            var pictureDialog = new PictureViewPage(FooApp.context, FooApp.uiCreator);
            pictureDialog.setTitle(ResourceUtil.getString(R.string.choose_picture));
            pictureDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm),
                    new PictureConfirmListener(this, pictureDialog));
            pictureDialog.setSelectMode(true);
            pictureDialog.show();
        });

        progressView = contentView.findViewById(R.id.progress_view);

        imageLayout = contentView.findViewById(R.id.image_layout);
        pictureView = imageLayout.findViewById(R.id.foo_picture_item_img);
        deleteButton = imageLayout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(e -> {
            pictureView.setImageBitmap(null);
            imageLayout.setVisibility(View.GONE);
            if (pendingUrl != null) {
                AbstractAiClient.deleteImageAsync(pendingUrl);
                pendingUrl = null;
            }
            pendingLocalPath = null;
        });
    }

    /**
     * Image generation needs an API key; without one, the settings prompt opens. Entering the mode
     * starts a fresh session because addUserMessage records the image-generation flag only when a
     * session is created.
     */
    private void initImageGenButton() {
        imageGenButton = contentView.findViewById(R.id.i_image_gen);
        imageGenButton.setDrawText("AI" + LocaleUtils.getWordSeparator() + ResourceUtil.getString(R.string.search_engine_type_image));
        imageGenButton.setOnClickListener(v -> {
            if (model.getApiKey() == null) {
                showSettingsPrompt(v);
                return;
            }
            resetSession();
            imageMode = true;
            updateImageGenMode();
        });
        // Applies the image-mode state now that the button exists, since the earlier bindModel
        // call skipped it.
        updateImageGenMode();
    }

    private void initInputBox() {
        inputEdit = contentView.findViewById(R.id.t_input);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done or Search action or a hardware Enter key sends through the send
                // button's listener when the button is enabled.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (sendButton.isEnabled()) {
                        sendButton.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });
        // Only afterTextChanged is used, to recompute the send button after every edit.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtonState();
            }
        });
    }

    private void initVoiceButton() {
        micButton = contentView.findViewById(R.id.i_mic);
        micButton.setDrawText(ResourceUtil.getString(R.string.voice));
        waveView = contentView.findViewById(R.id.i_waveview);
        // Each tap fetches the default recognizer and attaches a new listener. startRecording is
        // then posted with zero delay, so it runs after this click has been handled.
        micButton.setOnClickListener(v -> {
            startVoiceRecognition();
            handler.postDelayed(startRecordRunnable, 0);
        });

    }

    /**
     * Both the model label and the second toggle open the model chooser for the bound client.
     */
    private void initModelButtons() {
        modelText = contentView.findViewById(R.id.tv_model);
        modelText.setOnClickListener(v -> showModelChooser());
        contentView.findViewById(R.id.v_toggle_mode2).setOnClickListener(v -> showModelChooser());
    }

    private void initMessageList() {
        messageList = contentView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps the newest messages at the bottom.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        // A new chat clears the last-session marker, so show(false) cannot reopen an older chat.
        // An existing chat loads its messages and marks itself as the last session.
        if (session == null) {
            messages = new ArrayList<>();
            ChatHistorySession.clearLastSession();
        } else {
            messages = ChatHistoryMessage.getSessionMessages(session.getId());

            sessionId = session.getId();

            if (!messages.isEmpty()) {
                ChatHistoryMessage m = (ChatHistoryMessage) messages.get(0);
                // When messages exist, the session id stored on the first one is used.
                sessionId = m.getSessionId();
            }
            ChatHistorySession.setLastSession(sessionId);
        }
        setupAdapter();
        adjustPanelHeight(false);

        // This listener is removed again in onDestroy.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void initSendButton() {
        sendButton = contentView.findViewById(R.id.i_send);
        sendButton.setDrawText(ResourceUtil.getString(R.string.action_send));
        // Hides the image preview and keeps the trimmed text in lastInput; sendMessage then
        // consumes any pending upload.
        sendButton.setOnClickListener(v -> {
            imageLayout.setVisibility(View.GONE);
            lastInput = inputEdit.getText().toString().trim();
            sendMessage(lastInput);
        });
    }

    private void startVoiceRecognition() {
        recognizer = SpeechRecognizer.getDefaultRecoginizer();
        recognizer.setListener(new VoiceRecognitionListener());
    }

    /**
     * prefix holds the text typed before recording, so each recognition result is appended to it.
     * For example, "Translate: " plus the result "hello" gives "Translate: hello".
     */
    private class VoiceRecognitionListener implements com.galnono.android.voice.speech.SpeechRecognizer.RecognizerListener {
        private String prefix;

        @Override
        public void onStartRecord() {
            LogUtil.logError("ChatPanel", "onStartRecord");
            waveView.setVisibility(View.VISIBLE);
            prefix = inputEdit.getText().toString();
            FooApp.mainHandler.removeCallbacks(stopRecordRunnable);
            // stop record after 30 seconds
            FooApp.mainHandler.postDelayed(stopRecordRunnable, 30000);
        }

        @Override
        public void onStopRecord() {
            // Cancels the pending stop and hides the wave view on the main thread.
            LogUtil.logError("ChatPanel", "onStopRecord");
            FooApp.mainHandler.removeCallbacks(stopRecordRunnable);
            FooApp.mainHandler.post(new HideWaveOnStopRunnable());
        }

        @Override
        public void onStartRecognize() {
            LogUtil.logError("ChatPanel", "onStartRecognize");
        }

        @Override
        public void onStopRecognize() {
            LogUtil.logError("ChatPanel", "onStopRecognize");
        }

        @Override
        public void onResult(String text, boolean finalRet) {
            LogUtil.logError("ChatPanel", "#######@@@@@@@@@onResult " + text + finalRet);

            if (finalRet && TextUtils.isEmpty(text)) {
                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                releaseRecognizerResources();
                return;
            }

            FooApp.mainHandler.post(new SetRecognizedTextRunnable(text));
            if (finalRet) {
                FooApp.mainHandler.postDelayed(new AutoSendRunnable(), 20);
            }
        }

        @Override
        public void onError(String error) {
            FooApp.mainHandler.removeCallbacks(stopRecordRunnable);
            releaseRecognizerResources();
            FooApp.mainHandler.post(new HideWaveOnErrorRunnable());
            ToastUtils.show(recognizer.getName() + " : " + error, Toast.LENGTH_LONG);

        }

        private class HideWaveOnErrorRunnable implements Runnable {
            @Override
            public void run() {
                waveView.setVisibility(View.INVISIBLE);
            }
        }

        private class AutoSendRunnable implements Runnable {
            @Override
            public void run() {
                // Releases the recognizer before sending, so the text is sent through the normal
                // send-button path.
                releaseRecognizerResources();
                sendButton.callOnClick();
            }
        }

        private class SetRecognizedTextRunnable implements Runnable {
            private final String text;

            SetRecognizedTextRunnable(String text) {
                this.text = text;
            }

            @Override
            public void run() {
                inputEdit.setText(prefix + text);
                inputEdit.setSelection(inputEdit.getText().length());
            }
        }

        private class HideWaveOnStopRunnable implements Runnable {
            @Override
            public void run() {
                waveView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Clears only the in-memory state and gives the list a new adapter; stored messages remain.
     * The next send creates a new session because sessionId is -1.
     */
    private void resetSession() {
        session = null;
        sessionId = -1;
        messages.clear();
        setupAdapter();
    }

    /**
     * The picture picker is enabled only for clients that support multimodal input.
     */
    private void updateImageButton(AbstractAiClient model) {
        AndroidUtils.setViewEnabled(imageButton, model.supportsMultiModal());
    }

    private void showModelLabel() {
        modelText.setVisibility(View.VISIBLE);
        refreshModelLabel();
    }

    /**
     * Shows the client's first model name, getModel(0), in the highlight color.
     */
    private void refreshModelLabel() {
        var modelName = model.getModel(0);
        modelText.setText(modelName);
        modelText.setTextColor(ResourceUtil.getColor2(R.color.text_keyword_selected));
    }

    /**
     * Builds fresh clients each time the picker opens. If bindModel refused the pick, model is
     * unchanged, so neither the default nor the session is changed. Otherwise the checkbox can
     * make the client the global default, and the session's stored model type follows the pick.
     */
    private void showModelPicker() {
        var dialog = new SetDefaultDialog(context, uiCreator);
        dialog.setTitle(ResourceUtil.getString(R.string.action_choose));
        List clients = AbstractAiClient.createClients();
        List<String> names = new ArrayList<>();
        for (AbstractAiClient c : (List<AbstractAiClient>) clients) {
            names.add(c.getDisplayName());
        }

        dialog.setupCheckbox();

        dialog.setItems(names, clients, new GridListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dialog.dismiss();
                AbstractAiClient selected = (AbstractAiClient) clients.get(position);
                bindModel(selected);
                if (model != selected) {
                    return;
                }
                if (dialog.isDefaultChecked()) {
                    AbstractAiClient.setClientType(selected.getClientId());
                }
                if (session != null) {
                    session.setModelType(selected.getClientId());
                    session.update();
                }
            }
        });

        dialog.show();
    }

    public void switchModelType(int clientType) {
        var client = AbstractAiClient.createClient(clientType);
        bindModel(client);
    }

    /**
     * Inflates the panel layout and returns the root, action bar and container views for the base
     * panel to use.
     */
    @Override
    protected View[] createViews() {
        contentView = (DispatchTouchListenableFrameLayout) ThemeLayoutInflater
                .from(context)
                .inflate(R.layout.chat_panel, null);
        actionBar = contentView.findViewById(R.id.ret_titlebar);
        containerView = contentView.findViewById(R.id.content_panel);
        containerView.setTag(StoragePaths.marker);

        return new View[]{contentView, actionBar, containerView};
    }

    /**
     * Also dismisses the floating window after the base handling.
     */
    @Override
    public void onConfirm(boolean confirm){
        super.onConfirm(confirm);
        floatWnd.dismiss();
    }

    @Override
    protected boolean isExpanded() {
        return true;
    }

    /**
     * Only portrait and landscape trigger a resize; any other orientation value is ignored. The
     * height is reset to the no-keyboard size.
     */
    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean fv) {
        super.onConfigurationChanged2(newConfig, fv);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE
                && newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        adjustPanelHeight(false);
    }

    @Override
    public boolean handleBack() {
        if (keyboardShown) {
            toggleKeyboard(false);
            return true;
        }
        onConfirm(true);
        return true;
    }

    @Override
    public void onDestroy() {
        model.cancel();
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        handler.removeCallbacks(startRecordRunnable);
        releaseRecognizerResources();
    }

    /**
     * The pending upload URL and local path are used once and cleared before sending.
     */
    public void sendMessage(String text) {
        String url = pendingUrl;
        String localPath = pendingLocalPath;
        pendingUrl = null;
        pendingLocalPath = null;
        sendMessageWithAttachment(text, url, localPath);
    }

    /**
     * history is copied before the user message is added, so the client receives the earlier turns
     * with the new text passed separately. In image mode with a configurable client, only the text
     * is sent, asking for one image; the attachment and history are not used.
     */
    public void sendMessageWithAttachment(String text, String attachmentUrl, String localPath) {
        List history = new ArrayList(adapter.messages);
        addUserMessage(text, attachmentUrl, localPath);
        inputEdit.setText("");
        if (imageMode && model.isConfigurable()) {
            model.generateImages(text, 1);
        } else {
            model.search(text, false, attachmentUrl, history);
        }
    }


    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        // calculate visible area to detect soft keyboard state
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        var rect = new Rect();
        contentView.getGlobalVisibleRect(rect);
        int rectHeight = rect.height();
        LogUtil.logError("ChatPanel", "###rectHeight "+ rectHeight + ", screen height " + dm.heightPixels);
        // A gap of more than 300 px between the display height and the panel's visible height
        // counts as an open keyboard; for example, 2400 minus 1900 gives 500, so shown is true.
        // Resizing only on a change of state stops the layout pass that adjustPanelHeight triggers
        // from resizing again.
        boolean show = dm.heightPixels - rectHeight  > 300;

        if (show && !keyboardShown) {
            // keyboard became visible
            adjustPanelHeight(true);
            keyboardShown = true;
        } else if (!show && keyboardShown) {
            // keyboard became hidden
            adjustPanelHeight(false);
            keyboardShown = false;
        }
    };

    /**
     * With the keyboard open, the height is the visible height minus 20 dp. Without the keyboard,
     * or when that result is not positive, it is three quarters of the display height minus the
     * status bar. For example, 2400 and 100 give 2300 * 3 / 4 = 1725 in integer math, and a
     * visible height of 1200 at density 3 gives 1200 - 60 = 1140.
     */
    private void adjustPanelHeight(boolean keyboardShow) {
        DisplayUtil.DisplayInfo dmInfo = DisplayUtil.getDisplayInfo(FooApp.context);

        Rect r = new Rect();
        contentView.getGlobalVisibleRect(r);
        int panelHeight = r.height() - ViewDimens.dpToPx(20);
        if (panelHeight <= 0 || !keyboardShow) {
            panelHeight = (dmInfo.height - dmInfo.statusBarHeight) * 3 / 4;
        }

        LogUtil.logError("ChatPanel", "### info.displayHeight "+ dmInfo.height
                + ", panelHeight " + panelHeight
                + " , keyboardShow " + keyboardShow);

        var layoutParams = containerView.getLayoutParams();

        layoutParams.height = panelHeight;

        containerView.setLayoutParams(layoutParams);
    }


    /**
     * Posted by the mic button and removed in onDestroy; the boolean result of startRecording is
     * ignored here.
     */
    private Runnable startRecordRunnable = new Runnable() {
        @Override
        public void run() {
            startRecording();
        }
    };


    /**
     * Takes the first selected image, shows it in the preview with the delete and progress views,
     * and starts its upload. The dialog closes even when nothing was selected.
     */
    private static class PictureConfirmListener implements View.OnClickListener {
        private final ChatPanel panel;
        private final PictureViewPage dialog;

        PictureConfirmListener(ChatPanel panel, PictureViewPage dialog) {
            this.panel = panel;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            List<FileItem2> items = dialog.getItemList(true);
            if (items != null && !items.isEmpty()) {
                FileItem2 item = items.get(0);
                ImageLoader.displayImage(item.getIdentifier(), panel.pictureView);
                panel.imageLayout.setVisibility(View.VISIBLE);
                panel.deleteButton.setVisibility(View.VISIBLE);
                panel.progressView.setVisibility(View.VISIBLE);
                panel.uploadPickedImage(item);
            }
            dialog.dismiss();
        }
    }
}
