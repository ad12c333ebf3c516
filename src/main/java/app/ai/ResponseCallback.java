/*
 * Relays AiSession events for one AiChatTask into that task's result dialog. onStart shows the
 * dialog with progress and hooks its stop button. onFinished updates the text on each call while
 * streaming and saves the exchange once the final reply arrives, while onText and onError close
 * the dialog. onError runs on the main handler and tries to execute the first action parsed from
 * the error text. List results and the end event are forwarded to ChatCallbacks.
 */
package app.ai;

import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.List;

import app.action.ActionParser;
import app.action.TagAction;
import app.ai2.ChatCallbacks;
import app.ai2.ChatListener;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class ResponseCallback implements ChatListener {
    final AiChatTask task;

    ResponseCallback(AiChatTask owner) {
        this.task = owner;
    }

    @Override
    public void onText(String text) {
        ToastUtils.show(text == null ? ResourceUtil.getString(R.string.task_fail) : text, Toast.LENGTH_LONG);
        if (task.getOutputView() != null)
            task.getOutputView().onConfirm(true);
    }

    @Override
    public void onFinished(String response, String rawGraphJson, boolean isStreaming) {
        // The title shows loading while chunks stream and switches to the explanation title on the
        // final call; the text stays read-only until then.
        task.getOutputView().setTitle(ResourceUtil.getString(isStreaming ? R.string.loading : R.string.ai_explaination));
        if (response != null) {
            task.getOutputView().setText(response, isStreaming);
            task.getOutputView().setEditable(!isStreaming);
            task.getOutputView().showProgress(false);
            // Only the final, non-streaming reply is saved, so each answer is written to history
            // once.
            if (!isStreaming)
                AiChatTask.saveExchange(task, AiChatTask.requestText(), response);
        }
    }

    @Override
    public void onError(String error) {
        FooApp.mainHandler.post(() -> {
            if (task.getOutputView() != null)
                task.getOutputView().onConfirm(true);

            // The error string is parsed as JSON actions. When parsing yields null or an empty
            // list, the unsupported-operation toast is shown instead.
            List<TagAction> actions = ActionParser.parseJsonActions(error);
            if (actions != null && !actions.isEmpty()) {
                actions.get(0).execute();
            } else
                ToastUtils.show(R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
        });
    }

    @Override
    public void onResults(List resultList) {
        ChatCallbacks.notifyList(this, resultList);
    }

    @Override
    public void onStart() {
        // Stopping cancels the session and, if the task holds a stored failure text, applies it as
        // the API key.
        task.getOutputView().setOnStopListener(() -> {
            AiChatTask.clientOf(task).cancel();
            if (AiChatTask.sessionTitleOf(task) != null) {
                AiChatTask.clientOf(task).setApiKey(AiChatTask.sessionTitleOf(task));
            }
        });
        task.getOutputView().showWithProgress("", null, null, true);
        task.getOutputView().setForceAiChat(false);
        task.getOutputView().setTitle(ResourceUtil.getString(R.string.loading));
    }

    @Override
    public void onStop() {
        ChatCallbacks.notifyEnd(this);
    }
}
