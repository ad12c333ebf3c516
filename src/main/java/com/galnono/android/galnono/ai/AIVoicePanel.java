/*
 * Shows a translucent full-screen panel that takes a spoken or typed request, asks the speech
 * recognizer to parse it into tag actions, and then either runs a single action after one second
 * or lists several as tappable tags. show() clears old tags and installs a fresh recognizer
 * listener before the base class attaches the window. onShow then picks audio or keyboard input
 * from the persisted "ai_audio_input" setting, asking for microphone permission first when needed.
 * Recognizer callbacks drive the wave view, copy results into the text field, and on a final
 * result parse actions and release the recognizer. A 30-second main-handler task caps each
 * recording; stop, error, hide and release all cancel it.
 */
package com.galnono.android.galnono.ai;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.voice.speech.SpeechRecognizer;

import java.util.List;

import app.action.TagAction;
import app.permission2.PermissionManager;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import me.gujun.android.taggroup.ItemTagGroup;
import me.gujun.android.taggroup.Tag;

public class AIVoicePanel extends BasePanel {
    private Paint paint = new Paint();
    private View waveView;
    private TextView textView;
    private EditText inputText;

    private SpeechRecognizer recognizer;
    private ImageView inputButton;
    private ItemTagGroup tagGroup;

    // Stops a recording that runs too long.
    private Runnable stopRecordTask = new Runnable() {
        @Override
        public void run() {
            // The recognizer is null until show() has run initRecognizer.
            if (recognizer != null)
                recognizer.stopRecording();
        }
    };

    public AIVoicePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing if parsing yields null or no actions, or if the panel was hidden in the
     * meantime. One action runs after 1000 ms on the main handler and then closes the panel. Two
     * or more are shown as tags and wait for a tap.
     */
    private void showActions(String text) {
        List<TagAction> actions = recognizer.parseAction(text);
        if (actions != null && actions.size() > 0) {
            if (isShown()) {
                if (actions.size() == 1) {
                    FooApp.mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            actions.get(0).execute();
                            hide();
                        }
                    }, 1000);
                } else {
                    tagGroup.setVisibility(View.VISIBLE);
                    tagGroup.setTags(actions);
                }
            }
        }
    }

    private void initInputText() {
        // The Done action or the Enter key submits the typed text.
        inputText = (EditText) findViewById(R.id.et_input);
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A Done action with a null event submits at once. A hardware Enter sends both
                // down and up events, and only the down event submits, so the text is parsed once;
                // both events are still consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        showActions(inputText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Tapping the field to type releases any running recording.
        inputText.setOnClickListener(v -> stopRecording2());

        inputButton = (ImageView) findViewById(R.id.iv_input);
        inputButton.setOnClickListener(v -> {
            // In keyboard mode without the microphone permission, the overlay is detached before
            // the permission request; each permission callback re-attaches it.
            if (!isAudioInputEnabled() && !hasAudioPermission()) {
                detach();
                checkPermissionAndStart();
                return;
            }
            switchInputMode(!isAudioInputEnabled());
        });

    }

    private void initTagGroup() {
        tagGroup = (ItemTagGroup) findViewById(R.id.tag_group);
        tagGroup.setOnTagClickListener(new ItemTagGroup.OnTagClickListener() {

            @Override
            public void onTagClick(Tag tag) {
                // Only TagAction tags run; a run closes the panel.
                if (tag instanceof TagAction) {
                    ((TagAction) tag).execute();
                    AIVoicePanel.this.hide();
                }
            }

            @Override
            public boolean isCheckable(Tag tag) {
                // Tags act as buttons, so none stays checked.
                return false;
            }
        });
    }

    /**
     * Runs on every show(), so the default recognizer always reports to this panel's current
     * listener.
     */
    private void initRecognizer() {
        recognizer = SpeechRecognizer.getDefaultRecoginizer();
        recognizer.setListener(new SpeechRecognizer.RecognizerListener() {

            @Override
            public void onStopRecord() {
                LogUtil.logDebug("AIPanel", "onStopRecord");
                // Cancels the 30 s cap and posts the wave hide to the main handler.
                FooApp.mainHandler.removeCallbacks(stopRecordTask);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onStopRecognize() {
                LogUtil.logDebug("AIPanel", "onStopRecognize");

            }

            @Override
            public void onStartRecord() {
                LogUtil.logDebug("AIPanel", "onStartRecord");
                waveView.setVisibility(View.VISIBLE);
                FooApp.mainHandler.removeCallbacks(stopRecordTask);
                // Each start resets the cap, so a recording stops at most 30000 ms after its
                // latest start.
                FooApp.mainHandler.postDelayed(stopRecordTask, 30000);
            }

            @Override
            public void onStartRecognize() {
                LogUtil.logDebug("AIPanel", "onStartRecognize");
            }

            @Override
            public void onError(String error) {
                // Releases the recognizer, hides the wave and reports the recognizer name with the
                // error in a long toast.
                FooApp.mainHandler.removeCallbacks(stopRecordTask);
                stopRecording2();
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setVisibility(View.GONE);
                    }
                });
                ToastUtils.show(recognizer.getName() + " : " + error, Toast.LENGTH_LONG);
                FileLogger.log("Voice error event " + error);
            }

            @Override
            public void onResult(final String result, boolean isFinal) {
                LogUtil.logDebug("AIPanel", "#######@@@@@@@@@onResult " + result + isFinal);
                // Only an empty final result counts as failure; empty partial results still reach
                // the text field below.
                if (isFinal && TextUtils.isEmpty(result)) {
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                    FileLogger.log("voice onResult empty");
                    stopRecording2();
                    return;
                }

                // Partial and final results both update the field.
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        inputText.setText(result);
                    }
                });
                if (isFinal) {
                    // This run is queued on the same main handler after the text update, so the
                    // field already shows the final text when actions are parsed.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showActions(result);
                            stopRecording2();
                        }
                    });
                }

            }
        });
    }

    private boolean isAudioInputEnabled() {
        // Defaults to true, so the first show starts in audio mode.
        return AppSettings2.getInstance().getBoolean("ai_audio_input", true);
    }

    private boolean hasAudioPermission() {
        return PermissionManager.getInstance().hasPermissions(FooApp.context, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    private void checkPermissionAndStart() {
        // The first callback re-attaches and tries audio input; the other two re-attach and fall
        // back to the keyboard after 200 ms.
        recognizer.checkAudioPermission(() -> {
            attach();
            switchInputMode(true);
        }, () -> {
            attach();
            handler.postDelayed(() -> switchInputMode(false), 200);

        }, () -> {
            attach();
            handler.postDelayed(() -> switchInputMode(false), 200);

        });
    }

    private void showSoftInput(boolean show) {
        if (show) {
            // Focus must be on the field before SHOW_IMPLICIT can open the keyboard for it.
            inputText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    /**
     * A non-local recognizer needs a network connection. Without one, only the network toast is
     * shown and false is returned. When init or start fails, a toast joins the two strings with
     * StoragePaths.separator, and the failure is logged.
     */
    private boolean startRecording2() {
        if (recognizer.isLocal() || NetworkUtil.isNetworkConnected(FooApp.context)) {
            if (recognizer.init() && recognizer.startRecording())
                return true;
        } else {
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
            return false;
        }

        LogUtil.logDebug("AIPanel", "start recording failed");
        ToastUtils.show(ResourceUtil.getString(R.string.audio_record) + StoragePaths.separator + ResourceUtil.getString(R.string.title_failed), Toast.LENGTH_LONG);
        FileLogger.log("start recording failed");
        return false;
    }

    private void stopRecording2() {
        if (recognizer != null) {
            // Releases the recognizer fully rather than just stopping the recording, and cancels
            // the pending 30 s cap.
            recognizer.release();
            FooApp.mainHandler.removeCallbacks(stopRecordTask);
        }
    }

    /**
     * Audio mode is kept only when recording really starts. For example, with on=true and no
     * network, startRecording2 returns false, so the keyboard opens and false is saved, and the
     * next show opens in keyboard mode.
     */
    private void switchInputMode(boolean on) {
        if (on && startRecording2()) {
            setAudioInput(true);
            showSoftInput(false);
        } else {
            stopRecording2();
            showSoftInput(true);
            setAudioInput(false);
        }
    }

    private void setAudioInput(boolean on) {
        // Saves the mode and switches the button icon: mic in audio mode, input icon otherwise.
        AppSettings2.getInstance().setBooleanPref("ai_audio_input", on);
        inputButton.setImageResource(on ? R.drawable.ai_mic : R.drawable.ai_input);
    }

    @Override
    public void destroy() {
        stopRecording2();
    }

    @Override
    public void init() {
        super.init();
        waveView = findViewById(R.id.waveview);
        textView = (TextView) findViewById(R.id.textview);
        paint = new Paint();
        // Semi-transparent black, used to dim the whole screen behind the panel.
        paint.setColor(0xa5000000);
        // Without this a FrameLayout skips onDraw and the dimming is never drawn.
        setWillNotDraw(false);
        initInputText();
        initTagGroup();
        // A tap on the dimmed background outside the child views closes the panel.
        setOnClickListener(v -> hide());
    }

    @Override
    public void onHide() {
        super.onHide();
        stopRecording2();
        // Also cancels the cap when no recognizer exists.
        FooApp.mainHandler.removeCallbacks(stopRecordTask);
    }

    @Override
    public void onShow() {
        super.onShow();
        textView.setText(null);
        inputText.setText(null);
        waveView.setVisibility(View.GONE);
        visible = true;
        // keyboard holds the audio-input setting: true tries audio at once, false opens the
        // keyboard after 200 ms.
        boolean keyboard = isAudioInputEnabled();
        int delay = keyboard ? 0 : 200;
        handler.postDelayed(() -> {
            if (keyboard && !hasAudioPermission()) {
                detach();
                checkPermissionAndStart();
            } else {
                switchInputMode(keyboard);
            }
        }, delay);
    }

    @Override
    public void show() {
        // Clears tags from the previous session before the panel becomes visible again.
        tagGroup.clearTags();
        tagGroup.setVisibility(View.GONE);
        initRecognizer();
        super.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the whole canvas with the dim paint; the children are drawn over it afterwards.
        canvas.drawPaint(paint);
    }
}
