/*
 * Runs one AI chat request through an AiSession and shows the reply in a TextResultDialog built at
 * construction. Each executeRequest installs a fresh ResponseCallback on the session. That
 * callback drives the dialog, and when a non-streaming reply arrives it calls back through the
 * static package accessors to save the exchange. When saveHistory is set, the first saved exchange
 * creates a ChatHistorySession and each later one adds a request and a response message to it.
 * sendMessage is a second entry point: a failure reported by requestModels is stored as
 * sessionTitle and sent as context in a new request.
 */
package app.ai;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.ai.history.ChatHistoryMessage;
import com.galnono.android.galnono.ai.history.ChatHistorySession;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ocr.ocrresult.TextResultDialog;

import app.action.TagAction;
import app.ai2.AbstractAiClient;
import app.ai2.AiSession;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class AiChatTask extends TagAction {

    private AiSession client;
    private TextResultDialog outputView;
    private String sessionTitle;
    private ChatHistorySession historySession;
    private boolean deepThink = false;
    private boolean saveHistory;

    public AiChatTask() {
        this(false, AbstractAiClient.getClientType());
    }

    public AiChatTask(int clientType) {
        this(false, clientType);
    }

    /**
     * The other constructors pass saveHistory as false, so only this form can turn saving on. The
     * dialog is created here and never reassigned, so getOutputView never returns null.
     */
    public AiChatTask(boolean saveHistory, int clientType) {
        this.outputView = new TextResultDialog(FVMainUIService.getInstance(), null, null);
        this.saveHistory = saveHistory;
        client = new AiSession(clientType);
    }

    // Accessors used by ResponseCallback
    static AiSession clientOf(AiChatTask task) {
        return task.client;
    }

    static String sessionTitleOf(AiChatTask task) {
        return task.sessionTitle;
    }

    static void saveExchange(AiChatTask task, String request, String response) {
        task.saveToHistory(request, response);
    }

    /**
     * Returns the shared text field that execute sends. The saved request therefore holds whatever
     * that field contains when the final reply arrives, not when the request was sent.
     */
    static String requestText() {
        return text;
    }

    private boolean executeRequest(String input, boolean deepThink, String clipboardContent) {
        // A new callback bound to this task is built for every request and set before asking, so
        // events from askWithContext reach it.
        client.setListener(new ResponseCallback(this));

        boolean requested = client.askWithContext(input, deepThink, clipboardContent);
        if (!requested)
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        return requested;
    }

    private void saveToHistory(String request, String response) {
        if (!saveHistory)
            return;

        // The session is created lazily from the first request text and kept, so later exchanges
        // of this task are added to the same session.
        if (historySession == null) {
            historySession = new ChatHistorySession(request);
            historySession.setModelType(client.getMaxTokens());
            historySession.save();
        }

        // Each exchange stores two messages, the request marked 0 and the response marked 1.
        ChatHistoryMessage requestMsg = new ChatHistoryMessage(historySession.getId(), request, 0);
        requestMsg.save();

        ChatHistoryMessage responseMsg = new ChatHistoryMessage(historySession.getId(), response, 1);
        responseMsg.save();

    }

    @Override
    public boolean execute() {
        return executeRequest(text, deepThink, null);
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getLabel() {
        return "";
    }

    public TextResultDialog getOutputView() {
        return outputView;
    }

    public void sendMessage(String jsonLocation) {
        client.requestModels(jsonLocation, new AiSession.StreamListener() {
            @Override
            public void onChunk(String chunk) {
                ToastUtils.show(ResourceUtil.getString(R.string.task_fail) + ", " + chunk, Toast.LENGTH_LONG);
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onFailure(String error) {
                // The failure text is kept. ResponseCallback's stop handler later passes it to
                // setApiKey when it is not null.
                sessionTitle = error;
                // Sent with no input and without deep thinking, the failure text travels only as
                // the context argument.
                executeRequest(null, false, sessionTitle);
            }

        });
    }

}
