package tts;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.SparseArray;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One text-to-speech engine installed on the device. init() binds it, speak() reads text aloud
 * (text given before the engine is ready is spoken once it is), release() unbinds it. Bound
 * engines can be found again by id with getById.
 */
public class TtsEngine {

    public interface Listener {
        void onStart();

        void onStop();

        void onError();
    }

    public static class TtsLanguage {
        public final String name;
        public final Locale locale;

        TtsLanguage(Locale locale) {
            this.locale = locale;
            this.name = locale.getDisplayName();
        }
    }

    private static final SparseArray<TtsEngine> bound = new SparseArray<>();
    private static int nextId = 1;

    private final String packageName;
    private final String label;
    private final int id;
    private TextToSpeech tts;
    private boolean ready;
    private String pending;
    private Listener listener;

    private TtsEngine(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
        synchronized (bound) {
            this.id = nextId++;
        }
    }

    /** The engines installed on the device, or an empty list. */
    public static List<TtsEngine> getEngines() {
        List<TtsEngine> engines = new ArrayList<>();
        TextToSpeech probe = new TextToSpeech(FooApp.context, null);
        try {
            for (TextToSpeech.EngineInfo info : probe.getEngines()) {
                engines.add(new TtsEngine(info.name, info.label));
            }
        } finally {
            probe.shutdown();
        }
        return engines;
    }

    /** The engine chosen in the settings, else the first installed one; null when none is. */
    public static TtsEngine getDefault() {
        List<TtsEngine> engines = getEngines();
        String chosen = AppSettings2.getInstance().getStringPref("tts_engine", null);
        for (TtsEngine e : engines) {
            if (e.packageName.equals(chosen)) {
                return e;
            }
        }
        return engines.isEmpty() ? null : engines.get(0);
    }

    public static void setDefault(TtsEngine engine) {
        AppSettings2.getInstance().setStringPref("tts_engine", engine.packageName);
    }

    /** A new instance of the default engine, or null when the device has none. */
    public static TtsEngine getInstance() {
        return getDefault();
    }

    public static TtsEngine getById(int id) {
        synchronized (bound) {
            return bound.get(id);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return label;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init() {
        if (tts != null) {
            return;
        }
        synchronized (bound) {
            bound.put(id, this);
        }
        tts = new TextToSpeech(FooApp.context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                TtsLanguage language = getLanguage();
                if (language != null) {
                    tts.setLanguage(language.locale);
                }
                ready = true;
                if (pending != null) {
                    String text = pending;
                    pending = null;
                    speak(text, true);
                }
            }
        }, packageName);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    public void speak(String text) {
        speak(text, true);
    }

    /** flush: stop what is being read and read this instead; else read it after. */
    public void speak(String text, boolean flush) {
        init();
        if (!ready) {
            pending = flush || pending == null ? text : pending + " " + text;
            return;
        }
        tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "tts" + id);
    }

    public void stop() {
        pending = null;
        if (tts != null && ready) {
            tts.stop();
        }
    }

    public void release() {
        stop();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ready = false;
        synchronized (bound) {
            bound.remove(id);
        }
    }

    /** The language chosen for this engine, else the device's. */
    public TtsLanguage getLanguage() {
        String tag = AppSettings2.getInstance().getStringPref("tts_lang_" + packageName, null);
        return new TtsLanguage(tag != null ? Locale.forLanguageTag(tag) : Locale.getDefault());
    }

    public void setLanguage(TtsLanguage language) {
        AppSettings2.getInstance().setStringPref("tts_lang_" + packageName, language.locale.toLanguageTag());
        if (tts != null && ready) {
            tts.setLanguage(language.locale);
        }
    }

    /** The languages the bound engine can read; empty until init() has completed. */
    public List<TtsLanguage> getLanguages() {
        List<TtsLanguage> languages = new ArrayList<>();
        if (tts != null && ready && tts.getAvailableLanguages() != null) {
            for (Locale locale : tts.getAvailableLanguages()) {
                languages.add(new TtsLanguage(locale));
            }
        }
        return languages;
    }
}
