/*
 * Shows a dialog that records speech, shows the recognized text as it arrives, and on the final
 * result either hands it to a ResultListener or parses it into actions. startListening registers a
 * RecognizeTask and opens the panel through showWithFlag, which then calls startRecognition.
 * startRecognition attaches the recognizer callbacks, then checks network, audio permission and
 * availability before it starts recording. Recognizer callbacks post their UI work to the main
 * handler, and a 30-second timeout stops recording if it runs too long. keepOpen is set at each
 * start and cleared by any touch; it decides how onConfirm closes and whether a single parsed
 * action runs by itself.
 */
package app.ai;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.RectText;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ocr.ocrresult.TextResultDialog;
import com.galnono.android.ui.AudioWaveView;
import com.galnono.android.voice.speech.SpeechRecognizer;

import app.action.ActionParser;
import app.action.ActionTranslate;
import app.action.TagAction;
import app.translate2.TranslateEngine;
import app.translate2.TranslateListener;
import app.util2.AndroidUtils;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import java.util.List;

import me.gujun.android.taggroup.ItemTagGroup;
import me.gujun.android.taggroup.Tag;

public abstract class VoiceRecognizePanel extends TextResultDialog {

    /**
     * An action that either sends the recognized query to an OCR translate engine and shows the
     * result in a second dialog, or passes it to translateOrSearch and closes the panel.
     */
    class RecognizeTask extends ActionTranslate {

        RecognizeTask(String query) {
            super(query);
        }

        @Override
        public boolean execute() {
            // Notifies the global action handler, when one is set, before acting on the query.
            if (FooApp.actionHandler != null)
                FooApp.actionHandler.performAction(31);

            // The query is read from the panel's recognitionTask field, not from this instance;
            // the two are the same object when startListening registered this task.
            if (TranslateEngine.isOcrTranslateInstance())
                recognizeText(recognitionTask.getQuery());
            else {
                translateOrSearch(recognitionTask.getQuery());
                onConfirm(false);
            }
            // Always reports success, even when the engine later reports an error through the
            // listener.
            return true;
        }

        /**
         * Picks an engine and shows a progress indicator while the request runs. It falls back to
         * translateOrSearch if the engine refuses the query at once or reports error code 0.
         */
        public void recognizeText(String query) {
            TranslateEngine engine = TranslateEngine.chooseEngine();
            engine.setListener(new TranslateListener() {
                @Override
                public void onResult(final String result, boolean isLastResult) {
                    showProgress(false);
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            VoiceRecognizePanel.this.onConfirm(false);
                            // The result dialog is created once and reused for later results;
                            // handleBack closes it before this panel.
                            if (translatePanel == null) {
                                translatePanel = new TextResultDialog(mainService, null, null);
                                translatePanel.setTitle(ResourceUtil.getString(R.string.action_translate));
                                translatePanel.setTranslateEnabled(false);
                                translatePanel.setLanguageMenuEnabled(false);
                                translatePanel.setSettingsId(205);
                            }
                            translatePanel.show(result, null, null);
                        }
                    });
                }

                @Override
                public void onError(final int errCode) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Code 2 only shows a network toast. Code 0 shows a quota toast at
                            // most once per engine priority (0 or 1), remembered in settings, and
                            // then retries with translateOrSearch. Any other code shows a generic
                            // failure toast.
                            if (errCode == 2) {
                                ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
                            } else if (errCode == 0) {
                                // quota exceeded: tell the user once per engine, then fall back
                                if (engine.getPriority() == 0 && !AppSettings2.getInstance().isGoogleCountShown()) {
                                    ToastUtils.show(ResourceUtil.getString(R.string.content_quotas_exceeded) + ", " + ResourceUtil.getString(R.string.try_later), Toast.LENGTH_LONG);
                                    AppSettings2.getInstance().setGoogleCountShown(true);
                                } else if (engine.getPriority() == 1 && !AppSettings2.getInstance().isBaiduCountShown()) {
                                    ToastUtils.show(ResourceUtil.getString(R.string.content_quotas_exceeded) + ", " + ResourceUtil.getString(R.string.try_later), Toast.LENGTH_LONG);
                                    AppSettings2.getInstance().setBaiduCountShown(true);
                                }
                                translateOrSearch(query);
                            } else {
                                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
            });

            // A false return means the request was not sent, so no progress is shown and the query
            // goes straight to translateOrSearch.
            if (!engine.translate(query))
                translateOrSearch(query);
            else
                showProgress(true);
        }
    }


    private SpeechRecognizer recognizer;
    /**
     * Set to true by each startRecognition and cleared by any touch on the panel. It makes
     * onConfirm always cancel, and it gates the delayed run of a single parsed action.
     */
    private boolean keepOpen = true;
    private TextResultDialog translatePanel = null;
    private AudioWaveView waveView;
    /**
     * Registered with ActionTranslate by startListening and unregistered by onConfirm. The
     * auto-run path compares the parsed action against it to decide whether to close the panel.
     */
    private ActionTranslate recognitionTask;
    /**
     * When set, final results and errors go to this listener, and action parsing and the error
     * toast are skipped.
     */
    private ResultListener listener = null;
    private ItemTagGroup tagGroup;
    /**
     * Posted 30 seconds after recording starts and removed on stop, error and confirm. If it runs,
     * it stops recording and shows a timeout toast.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (recognizer != null)
                recognizer.stopRecording();
            ToastUtils.show(R.string.timeout, Toast.LENGTH_LONG);
        }
    };

    public interface ResultListener {
        public void onResult(String result);
        public void onError();
    }

    public VoiceRecognizePanel(FVMainUIService fvMainUIService) {
        super(fvMainUIService, null, null);
        waveView = (AudioWaveView) contentView.findViewById(R.id.wave);
        tagGroup = (ItemTagGroup) contentView.findViewById(R.id.tag_group);
        // Tags are never checkable; clicking one runs its action and then closes the panel.
        tagGroup.setOnTagClickListener(new ItemTagGroup.OnTagClickListener() {
            @Override
            public boolean isCheckable(Tag tag) {
                return false;
            }

            @Override
            public void onTagClick(Tag tag) {
                if (tag instanceof TagAction) {
                    ((TagAction) tag).execute();
                    onConfirm(false);
                }
            }
        });
        setTitle(ResourceUtil.getString(R.string.voice));
        ((DispatchTouchListenableFrameLayout)contentView).setOnDispatchTouchEventListener(new DispatchTouchListenableFrameLayout.OnDispatchTouchEventListener() {
            @Override
            public void dispatchTouchEvent(MotionEvent ev) {
                // once the user touches the panel it is no longer closed automatically
                keepOpen = false;
            }
        });
        setDefaultTextSize(28);
        setPinEnabled(false);
    }

    public void setListener2(ResultListener l) {
        this.listener = l;
    }


    /**
     * Registers a new RecognizeTask with no query and opens the panel; showWithFlag then starts
     * recognition.
     */
    public void startListening() {
        ActionTranslate.register(recognitionTask = new RecognizeTask(null));
        showWithFlag(null, null, null,null, null, false);
    }

    /**
     * Resets the hint, click handler, tags and keepOpen, then attaches callbacks to the default
     * recognizer. The start checks run in this order: network (for non-local recognizers only),
     * audio permission, availability, then init and start recording. Each failed check closes the
     * panel as cancelled, and every check except permission also calls the listener's onError.
     */
    private void startRecognition(final String text, final Runnable cancelRunnable, final RectText rectText,
                                  final DismissCallback dismissListener, final Runnable invalidRectRunnable, final boolean dimBackground) {
        try {
            normalSelectView.setHint(ActionParser.getExamples());
        } catch (Exception e) {
        }
        normalSelectView.setHintTextColor(ResourceUtil.getColor2(R.color.t_black_text_edit_text_hint));
        normalSelectView.setOnClickListener(null);
        tagGroup.clearTags();
        tagGroup.setVisibility(View.GONE);
        keepOpen = true;
        recognizer = SpeechRecognizer.getDefaultRecoginizer();
        recognizer.setListener(new SpeechRecognizer.RecognizerListener() {
            @Override
            public void onStartRecord() {
                LogUtil.logError("VoiceRecognizePanel", "onStartRecord");
                waveView.setVisibility(View.VISIBLE);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waveView.start();
                    }
                });
                // Removing the old timeout first keeps only one pending if recording starts again.
                FooApp.mainHandler.removeCallbacks(timeoutRunnable);
                FooApp.mainHandler.postDelayed(timeoutRunnable, 30000);
            }

            @Override
            public void onStopRecord() {
                LogUtil.logError("VoiceRecognizePanel", "onStopRecord");
                FooApp.mainHandler.removeCallbacks(timeoutRunnable);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setVisibility(View.GONE);
                        waveView.stop();
                        // The spinner appears only when nothing has been recognized yet, so
                        // partial text stays visible without it.
                        if (AndroidUtils.isBlank(currentText)) showProgressRunnable.run();
                    }
                });
            }

            @Override
            public void onStartRecognize() {
                LogUtil.logError("VoiceRecognizePanel", "onStartRecognize");
            }

            @Override
            public void onStopRecognize() {
                LogUtil.logError("VoiceRecognizePanel", "onStopRecognize");
                showProgress(false);
            }

            @Override
            public void onError(final String message) {
                FooApp.mainHandler.removeCallbacks(timeoutRunnable);
                // The recognizer is released right away, while the UI cleanup waits on the main
                // handler; the listener or toast is told directly, not through the handler.
                recognizer.release();

                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConfirm(true);
                        waveView.setVisibility(View.GONE);
                        waveView.stop();
                        showProgress(false);
                    }
                });

                if (listener != null)
                    listener.onError();
                else {
                    ToastUtils.show(recognizer.getName() + " : 2131625280", Toast.LENGTH_LONG);
                    FileLogger.log("Voice error event " + message);
                }
            }

            @Override
            public void onResult(final String result, boolean lastResult) {
                LogUtil.logError("VoiceRecognizePanel", "#######@@@@@@@@@onResult " + result + lastResult);
                if (progressBar.isShown())
                    showProgress(false);

                // An empty final result fails the attempt. The recognizer is released and the text
                // view becomes a tap-to-retry hint, while the panel stays open.
                if (lastResult && TextUtils.isEmpty(result)) {
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                    FileLogger.log("voice onResult empty");

                    recognizer.release();
                    showRetryHint(text, cancelRunnable, rectText, dismissListener, invalidRectRunnable, dimBackground);
                    return;
                }

                // Both partial and final text update the view through the main handler.
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setText(result);
                    }
                });

                // Results that are not final stop here, after the text update.
                if (lastResult) {
                    // With a listener, the result is delivered and the panel closed without any
                    // action parsing.
                    if (listener != null) {
                        listener.onResult(result);
                        recognizer.release();
                        onConfirm(false);
                        return;
                    }

                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The parsed actions are used only if the panel is still shown and the
                            // user has not touched it.
                            final List<TagAction> list = recognizer.parseAction(result);
                            if (list != null && list.size() > 0) {
                                if (VoiceRecognizePanel.this.isShown() && keepOpen) {
                                    if (list.size() == 1) {
                                        // a single action runs by itself after a short delay
                                        FooApp.mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // keepOpen is checked again after the 1500 ms delay,
                                                // so touching the panel in the meantime stops the
                                                // automatic run.
                                                if (keepOpen) {
                                                    if (list.get(0).execute()) {
                                                        // After a successful action the panel closes, unless
                                                        // that action is the registered recognitionTask,
                                                        // which does its own closing in
                                                        // RecognizeTask.execute.
                                                        if (!(list.get(0) instanceof ActionTranslate)
                                                                || !list.get(0).equals(recognitionTask))
                                                        onConfirm(false);
                                                    }
                                                }
                                            }
                                        }, 1500);
                                    } else {
                                        // With more than one action, they are offered as tags for
                                        // the user to pick.
                                        tagGroup.setVisibility(View.VISIBLE);
                                        tagGroup.setTags(list);
                                    }
                                }
                            }
                            // Released after parsing whether or not any action was found, and
                            // before a delayed single action runs.
                            recognizer.release();
                        }
                    });
                }
            }
        });

        if (!recognizer.isLocal() && !NetworkUtil.isNetworkConnected(FooApp.context)) {
            onConfirm(true);
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
            if (listener != null)
                listener.onError();
            return;
        }

        // checkAudioPermission receives a runnable that reopens the panel with the same arguments.
        // When it returns false, the panel is closed as cancelled through the main handler.
        if (!recognizer.checkAudioPermission(new Runnable() {
            @Override
            public void run() {
                showWithFlag(text, cancelRunnable, rectText, dismissListener, invalidRectRunnable, dimBackground);
            }
        })) {
            FooApp.mainHandler.post(()->onConfirm(true));
            return;
        }

        if (!recognizer.isAvailable()) {
            ToastUtils.show(recognizer.getName() + " : " + ResourceUtil.getString(R.string.network_error), Toast.LENGTH_LONG);
            onConfirm(true);
            if (listener != null)
                listener.onError();
            return;
        }

        // init runs first, and startRecording is skipped if init fails.
        if (!recognizer.init() || !recognizer.startRecording()) {
            LogUtil.logError("VoiceRecognizePanel", "start recording failed");
            ToastUtils.show(ResourceUtil.getString(R.string.audio_record) + StoragePaths.separator + ResourceUtil.getString(R.string.title_failed), Toast.LENGTH_LONG);

            FileLogger.log("start recording failed");
            onConfirm(true);
            if (listener != null)
                listener.onError();
        }

    }

    @Override
    public boolean handleBack() {
        // Back first closes the translation result dialog if it is open, and this panel stays
        // shown.
        if (translatePanel != null && translatePanel.isShown()) {
            translatePanel.onConfirm(true);
            return true;
        }
        return super.handleBack();
    }

    /**
     * Turns the empty text view into a retry control. Tapping it reruns startRecognition with the
     * original show arguments, which restores the example hint and clears this click handler.
     */
    private void showRetryHint(final String text, final Runnable cancelRunnable, final RectText rectText,
                               final DismissCallback dismissListener, final Runnable invalidRectRunnable, final boolean dimBackground) {
        normalSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecognition(text, cancelRunnable, rectText, dismissListener, invalidRectRunnable, dimBackground);
            }
        });
        String msg = ResourceUtil.getString(R.string.no_result) + " " + ResourceUtil.getString(R.string.action_click) + " " + ResourceUtil.getString(R.string.action_retry);
        try {
            normalSelectView.setHint(msg);
        } catch (Exception e) {
        }
        normalSelectView.setHintTextColor(ResourceUtil.getColor2(R.color.text_edit_text_hint));
    }

    @Override
    public void onConfirm(boolean cancel) {
        // While keepOpen is true, the parent always gets cancel=true whatever the caller passed.
        // Once the user has touched the panel, the caller's flag is used.
        if (keepOpen)
            super.onConfirm(true);
        else
            super.onConfirm(cancel);

        // Runs on every close: releases the recognizer, drops any pending timeout and unregisters
        // the task.
        if (recognizer != null)
            recognizer.release();
        FooApp.mainHandler.removeCallbacks(timeoutRunnable);
        if (recognitionTask != null)
            ActionTranslate.unregister(recognitionTask);
    }

    @Override
    public void showWithFlag(String text, Runnable cancelRunnable, RectText rectText, DismissCallback dismissListener,
                             Runnable invalidRectRunnable, boolean dimBackground) {
        // Returns early while the panel is shown, so a second call neither restarts recognition
        // nor replaces the recognizer callbacks.
        if (isShown())
            return;
        try {
            normalSelectView.setHint(ActionParser.getExamples());
        } catch (Exception e) {
        }
        super.showWithFlag(text, cancelRunnable, rectText, dismissListener, invalidRectRunnable, dimBackground);
        // Recognition starts only after the dialog is shown, so the failure paths in
        // startRecognition can close it with onConfirm.
        startRecognition(text, cancelRunnable, rectText, dismissListener, invalidRectRunnable, dimBackground);
    }
}
