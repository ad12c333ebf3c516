/*
 * Keeps one shared OcrLanguages instance that holds two lists of LanguageItem objects. The first
 * comes from the ocrLanguages table, with the item for the device locale's language marked
 * selected. The second is the allLanguages table, sorted by display name. The constructor builds
 * both lists. Callers then read the selected codes, the combined list, or the codes found only in
 * the first table. Because items are shared objects, changing an item's selected flag in the list
 * from getAllLanguageItems changes what getSelectedLanguageCodes returns.
 */
package com.galnono.android.gesture;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util2.ArrayUtils;
import app.util2.LocaleUtils;
import app.util2.StringResources;

public class OcrLanguages {

    /**
     * Created on the first getInstance call and replaced by reset; neither path is synchronized.
     */
    private static OcrLanguages instance = null;
    private ArrayList languageList = null;
    /**
     * Filled once per instance by buildLanguageItems and then returned as is, so languageList and
     * this field are the same list object.
     */
    private ArrayList cachedItems = new ArrayList<>();
    private ArrayList allLanguageItems = null;
    private ArrayList selectedList = null;
    private ArrayList downloadedList = null;

    private static int version = 1;

    /**
     * Built when the class is first loaded, so FooApp.context must already be set by then or the
     * getString calls fail.
     */
    public static final String[][] ocrLanguages = new String[][]{
            new String[]{"cat", FooApp.context.getString(StringResources.ocr_language_catalan), "12704811"},
            new String[]{"ces", FooApp.context.getString(StringResources.ocr_language_czech), "12704811"},
            new String[]{"dan", FooApp.context.getString(StringResources.ocr_language_danish), "12704811"},
            new String[]{"deu", FooApp.context.getString(StringResources.ocr_language_german), "20193615"},
            new String[]{"eng", FooApp.context.getString(StringResources.ocr_language_eng), "31873501"},
            new String[]{"spa", FooApp.context.getString(StringResources.ocr_language_spanish), "25107848"},
            new String[]{"fra", FooApp.context.getString(StringResources.ocr_language_french), "20908386"},
            new String[]{"ita", FooApp.context.getString(StringResources.ocr_language_italian), "23586657"},
            new String[]{"jpn", FooApp.context.getString(StringResources.ocr_language_japanese), "44380238"},
            new String[]{"kor", FooApp.context.getString(StringResources.ocr_language_korean), "19342144"},
            new String[]{"lit", FooApp.context.getString(StringResources.ocr_language_lithuanian), "19560399"},
            new String[]{"pol", FooApp.context.getString(StringResources.ocr_language_polish), "25941386"},
            new String[]{"por", FooApp.context.getString(StringResources.ocr_language_portuguese), "21457953"},
            new String[]{"ron", FooApp.context.getString(StringResources.ocr_language_romanian), "16545516"},
            new String[]{"rus", FooApp.context.getString(StringResources.ocr_language_russian), "28115168"},
            new String[]{"tur", FooApp.context.getString(StringResources.ocr_language_turkish), "26503738"},
            new String[]{"ukr", FooApp.context.getString(StringResources.ocr_language_ukrainian), "26503738"},
            new String[]{"vie", FooApp.context.getString(StringResources.ocr_language_vietnam), "12209616"},
            new String[]{"chi_sim", FooApp.context.getString(StringResources.ocr_language_chi_sim), "52662579"},
            new String[]{"chi_tra", FooApp.context.getString(StringResources.ocr_language_chi_tra), "67377986"},
            new String[]{"ind", FooApp.context.getString(StringResources.ocr_language_indonesian), "14281790"},
            new String[]{"ara", FooApp.context.getString(StringResources.ocr_language_arabic), "12537236"},
    };

    /**
     * Display names here are fixed English strings, unlike ocrLanguages, which uses localized
     * resources.
     */
    public static final String[][] allLanguages = {
            {"afr", "Afrikaans"},
            {"amh", "Amharic"},
            {"asm", "Assamese"},
            {"aze", "Azerbaijani"},
            {"bel", "Belarusian"},
            {"ben", "Bengali"},
            {"bod", "Tibetan"},
            {"bos", "Bosnian"},
            {"bul", "Bulgarian"},
            {"ceb", "Cebuano"},
            {"ces", "Czech"},
            {"chr", "Cherokee"},
            {"cym", "Welsh"},
            {"dan", "Danish"},
            {"dzo", "Dzongkha"},
            {"ell", "Greek"},
            {"epo", "Esperanto"},
            {"est", "Estonian"},
            {"eus", "Basque"},
            {"fas", "Persian"},
            {"fin", "Finnish"},
            {"frk", "Frankish"},
            {"gle", "Irish"},
            {"glg", "Galician"},
            {"guj", "Gujarati"},
            {"hat", "Haitian"},
            {"heb", "Hebrew"},
            {"hin", "Hindi"},
            {"hrv", "Croatian"},
            {"hun", "Hungarian"},
            {"iku", "Inuktitut"},
            {"isl", "Icelandic"},
            {"jav", "Javanese"},
            {"kan", "Kannada"},
            {"kat", "Georgian"},
            {"kaz", "Kazakh"},
            {"khm", "Central Khmer"},
            {"kir", "Kirghiz"},
            {"kur", "Kurdish"},
            {"lao", "Lao"},
            {"lat", "Latin"},
            {"lav", "Latvian"},
            {"mal", "Malayalam"},
            {"mar", "Marathi"},
            {"mkd", "Macedonian"},
            {"mlt", "Maltese"},
            {"msa", "Malay"},
            {"mya", "Burmese"},
            {"nep", "Nepali"},
            {"nld", "Dutch"},
            {"nor", "Norwegian"},
            {"ori", "Oriya"},
            {"pan", "Panjabi"},
            {"pus", "Pushto"},
            {"san", "Sanskrit"},
            {"sin", "Sinhala"},
            {"slk", "Slovak"},
            {"slv", "Slovenian"},
            {"sqi", "Albanian"},
            {"srp", "Serbian"},
            {"srp_latn", "Serbian - Latin"},
            {"swa", "Swahili"},
            {"swe", "Swedish"},
            {"syr", "Syriac"},
            {"tam", "Tamil"},
            {"tel", "Telugu"},
            {"tgk", "Tajik"},
            {"tha", "Thai"},
            {"tir", "Tigrinya"},
            {"uig", "Uighur"},
            {"ukr", "Ukrainian"},
            {"urd", "Urdu"},
            {"uzb", "Uzbek"},
            {"uzb_cyrl", "Uzbek - Cyrillic"},
            {"yid", "Yiddish"}
    };

    /**
     * Inner class, so each item is created inside an OcrLanguages instance method.
     */
    public class LanguageItem {

        public boolean enabled = false;
        public String code;
        public boolean selected;
        public String displayName;

        public LanguageItem(String code, String displayName, boolean selected) {
            this.code = code;
            this.selected = selected;
            this.displayName = displayName;
        }

        /**
         * Two items are equal when their codes match, whatever their names or flags;
         * getOcrOnlyLanguages depends on this through contains.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LanguageItem))
                return false;
            return code.equals(((LanguageItem) obj).code);
        }
    }

    private OcrLanguages() {
        initLanguageList();
        loadAllLanguages();
    }

    /**
     * Selects at most one item, because getLocaleLanguageCodes returns a single code; for a
     * Japanese locale only the "jpn" item starts selected.
     */
    private ArrayList buildLanguageItems() {
        // A later call on the same instance returns the existing items with their current selected
        // flags, not rebuilt ones.
        if (cachedItems.size() > 0)
            return cachedItems;
        String[] selectCodes = getLocaleLanguageCodes();
        for (String[] strings : ocrLanguages) {
            LanguageItem item = new LanguageItem(strings[0], strings[1], ArrayUtils.contains(selectCodes, strings[0]));
            cachedItems.add(item);
        }
        return cachedItems;
    }

    public static OcrLanguages getInstance() {
        if (instance == null) {
            instance = new OcrLanguages();
        }
        return instance;
    }

    /**
     * The first locale test that matches decides the result, so the order of the checks matters if
     * a locale could pass more than one. Any locale not listed falls back to "eng".
     */
    private String[] getLocaleLanguageCodes() {
        if (LocaleUtils.isChineseSimplified()) {
            return new String[]{"chi_sim"};
        } else if (LocaleUtils.isChineseTraditional()) {
            return new String[]{"chi_tra"};
        } else if (LocaleUtils.isFrench()) {
            return new String[]{"fra"};
        } else if (LocaleUtils.isGerman()) {
            return new String[]{"deu"};
        } else if (LocaleUtils.isItalian()) {
            return new String[]{"ita"};
        } else if (LocaleUtils.isJapanese()) {
            return new String[]{"jpn"};
        } else if (LocaleUtils.isKorean()) {
            return new String[]{"kor"};
        } else if (LocaleUtils.isRussian()) {
            return new String[]{"rus"};
        } else if (LocaleUtils.isSpanish()) {
            return new String[]{"spa"};
        } else if (LocaleUtils.isLithuanian()) {
            return new String[]{"lit"};
        } else if (LocaleUtils.isPolish()) {
            return new String[]{"pol"};
        } else if (LocaleUtils.isRomanian()) {
            return new String[]{"ron"};
        } else if (LocaleUtils.isCatalan()) {
            return new String[]{"cat"};
        } else if (LocaleUtils.isTurkish()) {
            return new String[]{"tur"};
        } else if (LocaleUtils.isVietnamese()) {
            return new String[]{"vie"};
        } else if (LocaleUtils.isIndonesian()) {
            return new String[]{"ind"};
        } else if (LocaleUtils.isPortuguese()) {
            return new String[]{"por"};
        } else if (LocaleUtils.isDanish()) {
            return new String[]{"dan"};
        } else if (LocaleUtils.isCzech()) {
            return new String[]{"ces"};
        } else if (LocaleUtils.isArabic()) {
            return new String[]{"ara"};
        } else if (LocaleUtils.isUkrainian()) {
            return new String[]{"ukr"};
        } else {
            return new String[]{"eng"};
        }
    }

    /**
     * Does nothing once the list exists, so calling it again from getOcrOnlyLanguages is cheap.
     */
    private synchronized void loadAllLanguages() {
        if (allLanguageItems == null) {
            allLanguageItems = new ArrayList();
            for (String[] strings : allLanguages) {
                allLanguageItems.add(new LanguageItem(strings[0], strings[1], false));
            }

            // Sorts by display name rather than by code, so "Albanian" (sqi) moves ahead of
            // "Amharic" (amh). Items whose name is null compare as equal to any other item.
            Collections.sort(allLanguageItems, new Comparator<LanguageItem>() {
                @Override
                public int compare(LanguageItem t0, LanguageItem t1) {
                    if (t0.displayName != null && t1.displayName != null)
                        return t0.displayName.compareTo(t1.displayName);
                    return 0;
                }
            });
        }
    }

    private synchronized void initLanguageList() {
        version = 1;
        this.languageList = buildLanguageItems();
    }

    /**
     * Builds a fresh instance with new item lists, so selections made on the old items are dropped
     * and the locale default is chosen again.
     */
    public static void reset() {
        instance = new OcrLanguages();
    }

    /**
     * Codes come out in ocrLanguages table order; the result is an empty array if no item is
     * selected. The local list here hides the field of the same name.
     */
    public synchronized String[] getSelectedLanguageCodes() {
        ArrayList selectedList = new ArrayList();
        for (LanguageItem item : (ArrayList<LanguageItem>)this.languageList) {
            if (item.selected)
                selectedList.add(item.code);
        }
        return (String[]) selectedList.toArray(new String[0]);
    }

    /**
     * Returns a new list holding the same item objects: first the ocrLanguages items in table
     * order, then the sorted allLanguages items. Codes in both tables, such as "ces", "dan" and
     * "ukr", appear twice as separate objects.
     */
    public synchronized ArrayList getAllLanguageItems() {
        ArrayList result = new ArrayList();
        result.addAll(languageList);
        result.addAll(allLanguageItems);
        return result;
    }

    /**
     * Is 1 whenever initLanguageList has run, since that method assigns it.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Calling the two init methods again does not rebuild anything, because both reuse their
     * existing lists. Of the 22 ocrLanguages codes, "ces", "dan" and "ukr" also appear in
     * allLanguages, so 19 codes are returned, in table order.
     */
    public List getOcrOnlyLanguages() {
        initLanguageList();
        loadAllLanguages();
        List codes = new ArrayList();
        for (LanguageItem item: (ArrayList<LanguageItem>)languageList) {
            if (!allLanguageItems.contains(item))
                codes.add(item.code);
        }
        return codes;
    }

    /**
     * Checks only the ocrLanguages items, so "afr" counts as missing even though allLanguages
     * lists it. The code must be non-null.
     */
    public boolean isLanguageMissing(String code) {
        for (LanguageItem item: (ArrayList<LanguageItem>)languageList) {
            if (code.equals(item.code)) {
                return false;
            }
        }
        return true;
    }
}
