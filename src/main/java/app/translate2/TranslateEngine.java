package app.translate2;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.search3.SearchManager;
import app.util2.LocaleUtils;

/**
 * The instant translators of recognized text (OCR, voice): the text itself is translated to the
 * engine's target language and reported to the listener, instead of opening a translate page.
 */
public abstract class TranslateEngine {
    protected TranslateListener listener;

    public static boolean isOcrTranslateInstance() {
        return AppSettings2.getInstance().getBoolean("ocr_translate_instance", false);
    }

    public static void setOcrTranslateInstance(boolean instant) {
        AppSettings2.getInstance().setBooleanPref("ocr_translate_instance", instant);
    }

    /** The translator of the default translate engine: the AI one, Baidu's (also in China), else Google's. */
    public static TranslateEngine chooseEngine() {
        String name = SearchManager.getInstance().getDefaultTranslateEngine().getRawName();
        if ("ChatGptTranslate".equalsIgnoreCase(name)) {
            return ChatGptTranslator.getInstance();
        }
        if ("BaiduTranslate".equalsIgnoreCase(name) || LocaleUtils.isChinaRegion()) {
            return BaiduTranslator.getInstance();
        }
        return GoogleTranslator.getInstance();
    }

    public void setListener(TranslateListener listener) {
        this.listener = listener;
    }

    /** 0 Google, 1 Baidu, 2 AI. */
    public abstract int getPriority();

    /** Whether this translator can work at all. */
    public boolean isAvailable() {
        return true;
    }

    /** Whether its quota of translations is not used up; none of these services counts one. */
    public boolean isCountAvailable() {
        return true;
    }

    /** Rows of {name, code}. */
    protected abstract String[][] getLanguages();

    /** The target language of OCR translation, the device's language until one is chosen. */
    protected String getTargetCode() {
        String to = AppSettings2.getInstance().getOcrTranslateTo();
        return to != null ? to : Locale.getDefault().getLanguage();
    }

    protected void setTargetCode(String code) {
        AppSettings2.getInstance().setOcrTranslateTo(code);
    }

    /** Starts translating text; false when this translator cannot (nothing is reported then). */
    public abstract boolean translate(String text);

    public List<String> getLanguageNames() {
        List<String> names = new ArrayList<>();
        for (String[] l : getLanguages()) {
            names.add(l[0]);
        }
        return names;
    }

    public String getTargetLanguageName() {
        String code = getTargetCode();
        for (String[] l : getLanguages()) {
            if (l[1].equalsIgnoreCase(code)) {
                return l[0];
            }
        }
        return code;
    }

    /** Makes the language of that name the target. */
    public void setLanguage(String name) {
        for (String[] l : getLanguages()) {
            if (l[0].equals(name)) {
                setTargetCode(l[1]);
            }
        }
    }
}
