/*
 * Builds a voice settings panel with four preference rows: the speech recognizer, its destination
 * language, the text-to-speech engine and that engine's language. initViews wires each row to a
 * click handler that opens a choice dialog, and fills each row's description from the current
 * defaults. Each dialog writes the chosen value back through the SpeechRecognizer or TtsEngine
 * static setters and updates the matching row's description. The panel holds one initialized
 * TtsEngine of its own, swapped through setDefaultTTSEngine and released when the panel is
 * dismissed.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import app.model.FloatWindowManager;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.voice.speech.SpeechRecognizer;
import com.galnono.android.voice.speech.VoiceSpeechListDialog;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import tts.TtsEngine;
import tts.TtsEngine.TtsLanguage;

public class FooSettingVoice extends AccessibilityWarningView {
    /**
     * These rows are looked up in initViews and stay null until then, so every dialog handler
     * below assumes initViews has already run.
     */
    private FVPrefItem ttsEnginePref;
    private FVPrefItem ttsDestLangPref;
    private FVPrefItem voiceEnginePref;
    private FVPrefItem destLangPref;
    /**
     * This is the engine this panel initialized and must release; showTtsLangDialog reads and
     * changes its language.
     */
    private TtsEngine ttsEngine;
    /**
     * This flag is set on the first initViews call, so later calls neither rebind listeners nor
     * initialize the engine again.
     */
    private boolean initialized = false;

    public FooSettingVoice(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Releases the previously used engine before switching to the new one.
    private void setDefaultTTSEngine(TtsEngine engine) {
        if (this.ttsEngine != null) {
            this.ttsEngine.release();
        }
        this.ttsEngine = engine;
        // The new engine is initialized only after it becomes current. If the same engine is
        // passed again, it is released and then initialized again.
        engine.init();
    }

    /**
     * Lists the default recognizer's destination languages with the current default preselected.
     * If the recognizer returns no list, no dialog appears. indexOf gives -1 when the default name
     * is not in the list.
     */
    private void showDestLangDialog() {
        final ChoiceDialog dialog = new ChoiceDialog(this.context, FloatWindowManager.getUICreatorOf(this));
        final SpeechRecognizer recognizer = SpeechRecognizer.getDefaultRecoginizer();
        final List<String> destLangNames = recognizer.getDestLangNames();
        if (destLangNames != null) {
            dialog.setSingleChoiceItems(destLangNames, destLangNames.indexOf(recognizer.getDefaultDestLangName()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    // i is a position in destLangNames, so the chosen name comes from the same
                    // list that filled the dialog.
                    String langName = destLangNames.get(i);
                    recognizer.setDefaultDestLangName(langName);
                    destLangPref.setDescText(langName);
                }
            });
            dialog.show();
        }
    }

    /**
     * Names follow the order of TtsEngine.getEngines, and the current default is matched by name
     * ignoring case. If nothing matches or there is no default, row 0 stays selected. With engines
     * [A, B, C] and a default named "b", selected becomes 1.
     */
    private void showTtsEngineDialog() {
        final ChoiceDialog dialog = new ChoiceDialog(this.context, FloatWindowManager.getUICreatorOf(this));
        TtsEngine currentEngine = TtsEngine.getDefault();
        final List<TtsEngine> engines = TtsEngine.getEngines();
        final List<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < engines.size(); i++) {
            if (currentEngine != null && currentEngine.getName().equalsIgnoreCase(engines.get(i).getName())) {
                selected = i;
            }
            names.add(engines.get(i).getName());
        }
        dialog.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                String engineName = names.get(i);
                ttsEnginePref.setDescText(engineName);
                // The choice becomes the global default and also this panel's engine, so the
                // previous engine is released and the new one initialized. The language text is
                // read from the chosen engine before that init runs.
                TtsEngine.setDefault(engines.get(i));
                ttsDestLangPref.setDescText(engines.get(i).getLanguage().name);
                setDefaultTTSEngine(engines.get(i));
            }
        });
        dialog.show();
    }

    /**
     * This needs an engine set through setDefaultTTSEngine; without one it only logs and returns.
     */
    private void showTtsLangDialog() {
        if (this.ttsEngine == null) {
            LogUtil.logErrorForce("FooSettingVoice", "no default TTS engine found");
            return;
        }
        final ChoiceDialog dialog = new ChoiceDialog(this.context, FloatWindowManager.getUICreatorOf(this));
        final List<TtsLanguage> languages = this.ttsEngine.getLanguages();
        final List<String> names = new ArrayList<>();
        TtsLanguage currentLanguage = this.ttsEngine.getLanguage();
        int selected = 0;
        for (int i = 0; i < languages.size(); i++) {
            names.add(languages.get(i).name);
            // Names are matched ignoring case. The last matching row wins, and row 0 is the
            // fallback.
            if (languages.get(i).name.equalsIgnoreCase(currentLanguage.name)) {
                selected = i;
            }
        }
        dialog.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                TtsLanguage ttsLanguage = languages.get(i);
                // Only this panel's engine instance is given the new language.
                ttsEngine.setLanguage(languages.get(i));
                ttsDestLangPref.setDescText(ttsLanguage.name);
            }
        });
        dialog.show();
    }

    /**
     * Every supported recognizer is offered by name. names and recognizers share indexes, so a
     * clicked position maps to the same recognizer.
     */
    private void showRecognizerDialog() {
        final VoiceSpeechListDialog dialog = new VoiceSpeechListDialog(this.context, FloatWindowManager.getUICreatorOf(this));
        dialog.setTitle(ResourceUtil.getString(R.string.menu_open_always_with));
        final List<SpeechRecognizer> recognizers = SpeechRecognizer.getSupportedRecognizer();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recognizers.size(); i++) {
            names.add(recognizers.get(i).getName());
        }
        dialog.setItems(names, recognizers, new GridListDialog.OnItemClickListener() {
            public void onItemClick(int i) {
                dialog.dismiss();
                // The default is stored by type and then read back, so visibility and text come
                // from whatever getDefaultRecoginizer now returns.
                SpeechRecognizer.setDefaultRecognizer(recognizers.get(i).getType());
                voiceEnginePref.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, recognizers.get(i).getName()));
                updateDestLangVisibility(SpeechRecognizer.getDefaultRecoginizer());
            }
        });
        dialog.show();
    }

    // The destination language item is hidden for local recognizers.
    private void updateDestLangVisibility(SpeechRecognizer recognizer) {
        // 8 and 0 are View.GONE and View.VISIBLE. The description is still set while the row is
        // hidden, so it is current if a later recognizer shows the row again.
        this.destLangPref.setVisibility(recognizer.isLocal() ? 8 : 0);
        this.destLangPref.setDescText(recognizer.getDefaultDestLangName());
    }

    /**
     * Releases this panel's TTS engine after the base dismissal; the field still holds the
     * released engine.
     */
    public void dismiss() {
        super.dismiss();
        if (this.ttsEngine != null) {
            this.ttsEngine.release();
        }
    }

    public void initViews() {
        // Only the first call does any work.
        if (!this.initialized) {
            this.initialized = true;
            setOnClickListener(null);
            findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            });
            refresh();
            this.voiceEnginePref = (FVPrefItem) findViewById(R.id.set_voice_engine);
            this.voiceEnginePref.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showRecognizerDialog();
                }
            });
            SpeechRecognizer defaultRecoginizer = SpeechRecognizer.getDefaultRecoginizer();
            this.voiceEnginePref.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, defaultRecoginizer.getName()));
            this.destLangPref = (FVPrefItem) findViewById(R.id.dest_lang);
            this.destLangPref.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showDestLangDialog();
                }
            });
            // destLangPref must be assigned first, because updateDestLangVisibility writes to it.
            updateDestLangVisibility(defaultRecoginizer);
            this.ttsEnginePref = (FVPrefItem) findViewById(R.id.set_tts_engine);
            this.ttsEnginePref.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showTtsEngineDialog();
                }
            });
            this.ttsDestLangPref = (FVPrefItem) findViewById(R.id.tts_dest_lang);
            this.ttsDestLangPref.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showTtsLangDialog();
                }
            });
            // Without a default engine, the TTS descriptions stay unset and ttsEngine stays null,
            // so the language dialog will only log an error.
            TtsEngine defaultEngine = TtsEngine.getDefault();
            if (defaultEngine != null) {
                this.ttsEnginePref.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, defaultEngine.getName()));
                this.ttsDestLangPref.setDescText(defaultEngine.getLanguage().name);
                setDefaultTTSEngine(defaultEngine);
            }
            // Hide the TTS section when no engine is available.
            List engines = TtsEngine.getEngines();
            // A null engine list is handled the same as an empty one.
            if (engines == null || engines.isEmpty()) {
                findViewById(R.id.tts_layout).setVisibility(View.GONE);
            }
        }
    }
}
