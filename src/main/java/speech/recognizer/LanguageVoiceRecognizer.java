/*
 * Maps speech-recognition language codes to display names for the recognizer subclasses. langPairs
 * pairs each code with its localized name, and langNames holds those names sorted, built once. The
 * chosen code lives in AppSettings2: getCurrentLangCode reads it, and setDefaultDestLangName
 * writes it from a name picked out of getDestLangNames. getLangCodeByLocal derives a code from the
 * device locale.
 */
package speech.recognizer;

import com.galnono.android.AppSettings2;
import com.galnono.android.voice.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util2.LocaleUtils;
import app.util2.StringResources;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class LanguageVoiceRecognizer extends SpeechRecognizer {
    /**
     * Shared by all instances and filled once by initLangs.
     */
    private static List langNames;
    /**
     * Code in column 0, display name in column 1; names are resolved when the class loads, so they
     * follow the locale active at that time.
     */
    protected static String[][] langPairs = new String[][]{new String[]{"zh", ResourceUtil.getString(StringResources.voice_language_chi_pth)}, new String[]{"zh-TW", ResourceUtil.getString(StringResources.voice_language_chi_tw)}, new String[]{"yue-Hant-HK", ResourceUtil.getString(StringResources.voice_language_chi_yue)}, new String[]{"zh-HK", ResourceUtil.getString(StringResources.voice_language_chi_hk)}, new String[]{"fr-FR", ResourceUtil.getString(StringResources.ocr_language_french)}, new String[]{"de-DE", ResourceUtil.getString(StringResources.ocr_language_german)}, new String[]{"it-IT", ResourceUtil.getString(StringResources.ocr_language_italian)}, new String[]{"ja-JP", ResourceUtil.getString(StringResources.ocr_language_japanese)}, new String[]{"ko-KR", ResourceUtil.getString(StringResources.ocr_language_korean)}, new String[]{"ru-RU", ResourceUtil.getString(StringResources.ocr_language_russian)}, new String[]{"es-ES", ResourceUtil.getString(StringResources.ocr_language_spanish)}, new String[]{"pl-PL", ResourceUtil.getString(StringResources.ocr_language_lithuanian)}, new String[]{"ro-RO", ResourceUtil.getString(StringResources.ocr_language_romanian)}, new String[]{"ca-ES", ResourceUtil.getString(StringResources.ocr_language_catalan)}, new String[]{"tr-TR", ResourceUtil.getString(StringResources.ocr_language_turkish)}, new String[]{"vi-VN", ResourceUtil.getString(StringResources.ocr_language_vietnam)}, new String[]{"id-ID", ResourceUtil.getString(StringResources.ocr_language_indonesian)}, new String[]{"pt-PT", ResourceUtil.getString(StringResources.ocr_language_portuguese)}, new String[]{"da-DK", ResourceUtil.getString(StringResources.ocr_language_danish)}, new String[]{"cs-CZ", ResourceUtil.getString(StringResources.ocr_language_czech)}, new String[]{"ar-SA", ResourceUtil.getString(StringResources.ocr_language_arabic)}, new String[]{"uk-UA", ResourceUtil.getString(StringResources.ocr_language_ukrainian)}, new String[]{"en-US", ResourceUtil.getString(StringResources.ocr_language_eng)}};

    /**
     * Predicates are tried in the order written and the first that holds decides; when none holds,
     * en-US is returned.
     */
    public static String getLangCodeByLocal() {
        if (LocaleUtils.isChineseLocale()) {
            return "zh";
        }
        if (LocaleUtils.isChineseTraditional()) {
            return "zh-TW";
        }
        if (LocaleUtils.isCantonese()) {
            return "yue-Hant-HK";
        }
        if (LocaleUtils.isFrench()) {
            return "fr-FR";
        }
        if (LocaleUtils.isGerman()) {
            return "de-DE";
        }
        if (LocaleUtils.isItalian()) {
            return "it-IT";
        }
        if (LocaleUtils.isJapanese()) {
            return "ja-JP";
        }
        if (LocaleUtils.isKorean()) {
            return "ko-KR";
        }
        if (LocaleUtils.isRussian()) {
            return "ru-RU";
        }
        if (LocaleUtils.isSpanish()) {
            return "es-ES";
        }
        if (LocaleUtils.isLithuanian()) {
            return "lt-LT";
        }
        if (LocaleUtils.isPolish()) {
            return "pl-PL";
        }
        if (LocaleUtils.isRomanian()) {
            return "ro-RO";
        }
        if (LocaleUtils.isCatalan()) {
            return "ca-ES";
        }
        if (LocaleUtils.isTurkish()) {
            return "tr-TR";
        }
        if (LocaleUtils.isVietnamese()) {
            return "vi-VN";
        }
        if (LocaleUtils.isIndonesian()) {
            return "id-ID";
        }
        if (LocaleUtils.isPortuguese()) {
            return "pt-PT";
        }
        if (LocaleUtils.isDanish()) {
            return "da-DK";
        }
        if (LocaleUtils.isCzech()) {
            return "cs-CZ";
        }
        if (LocaleUtils.isArabic()) {
            return "ar-SA";
        }
        if (LocaleUtils.isUkrainian()) {
            return "uk-UA";
        }
        return "en-US";
    }

    /**
     * Copies column 1 of langPairs into langNames and sorts it with String.compareTo, which orders
     * by UTF-16 code units rather than by locale rules; runs only while langNames is null.
     */
    private void initLangs() {
        if (langNames == null) {
            langNames = new ArrayList();
            String[][] strArr = langPairs;
            int length = strArr.length;
            int i = 0;
            while (i < length) {
                langNames.add(strArr[i][1]);
                i++;
            }
            Collections.sort(langNames, new Comparator() {
                public int compare(Object x, Object y) {
                    return compareLangNames((String) x, (String) y);
                }

                public int compareLangNames(String s, String t1) {
                    // A null name compares equal to anything.
                    if (s == null || t1 == null) {
                        return 0;
                    }
                    return s.compareTo(t1);
                }
            });
        }
    }

    public int getNameColor() {
        return ResourceUtil.getColor2(R.color.color_ff0288d1);
    }

    /**
     * Finds the stored code case-insensitively in column 0 and returns its name; returns null when
     * the stored code matches no entry.
     */
    public String getDefaultDestLangName() {
        initLangs();
        String code = AppSettings2.getInstance().getGoogleVoiceLang();
        for (String[] item : langPairs) {
            if (item[0].equalsIgnoreCase(code)) {
                return item[1];
            }
        }
        return null;
    }

    /**
     * Returns the shared sorted list itself, not a copy, so any change a caller makes shows up for
     * every recognizer.
     */
    public List getDestLangNames() {
        initLangs();
        return langNames;
    }

    /**
     * Read on each call, so a change made by setDefaultDestLangName applies to the next
     * doRecognize.
     */
    public String getCurrentLangCode() {
        return AppSettings2.getInstance().getGoogleVoiceLang();
    }

    /**
     * Reverse lookup by name, ignoring case; the loop does not stop at a match, so with duplicate
     * names the last one wins, and an unknown name stores nothing.
     */
    public void setDefaultDestLangName(String langName) {
        initLangs();
        for (String[] item : langPairs) {
            if (item[1].equalsIgnoreCase(langName)) {
                AppSettings2.getInstance().setGoogleVoiceLang(item[0]);
            }
        }
    }
}
