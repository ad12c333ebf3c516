/*
 * Language handling shared by the recognizers in this package. A fixed table pairs numeric
 * language codes with display names, and the selected code is kept as text in AppSettings2. Names
 * picked by the user are mapped back to codes through the same table. The sorted list of names is
 * built once and cached in a static field.
 */
package com.galnono.android.voice.speech.baidu;

import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.AppSettings2;
import com.galnono.android.voice.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class BaiduVoiceRecognizer extends SpeechRecognizer {
    protected static final int LAGN_ZH_COMMAND = 1536;
    protected static final int LAGN_EN = 1737;
    /**
     * Each row is {code as text, display name}. The code text is what gets stored in settings and
     * later parsed by getDefaultDestLangCode. The display names are resolved once, when the class
     * loads.
     */
    protected static String[][] mLangs = {
            {""+LAGN_ZH_COMMAND, ResourceUtil.getString(StringResources.voice_language_chi_pth)},
            {""+1637, ResourceUtil.getString(StringResources.voice_language_chi_yue)},
            {""+LAGN_EN, ResourceUtil.getString(StringResources.ocr_language_eng)}
    };


    private static List<String> mLangItems;

    /**
     * The Chinese locale check runs before the Cantonese one, so a locale that passes both gets
     * the first code.
     */
    public static String getLangCodeByLocal() {
        if (LocaleUtils.isChineseLocale()) {
            return "" + LAGN_ZH_COMMAND;
        } else if (LocaleUtils.isCantonese()) {
            return "" + 1637;
        } else {
            return "" + 1737;
        }
    }

    /**
     * The list is built only on first use and sorted by name, so its order need not match mLangs.
     * The comparator treats a null name as equal to any other.
     */
    private void initLangs() {
        if (mLangItems == null) {
            mLangItems = new ArrayList<>();
            for (String[] strings : mLangs) {
                mLangItems.add(strings[1]);
            }
            Collections.sort(mLangItems, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1 == null || o2 == null) {
                        return 0;
                    }
                    return o1.compareTo(o2);
                }
            });
        }
    }

    public int getDefaultDestLangCode() {
        return Integer.parseInt(AppSettings2.getInstance().getBaiduVoiceLang());
    }

    @Override
    public String getDefaultDestLangName() {
        initLangs();
        String current = AppSettings2.getInstance().getBaiduVoiceLang();
        // A stored code that has no row in mLangs gives null.
        for (String[] strings : mLangs) {
            if (strings[0].equalsIgnoreCase(current)) {
                return strings[1];
            }
        }
        return null;
    }

    @Override
    public List<String> getDestLangNames() {
        initLangs();
        // The same cached list object is returned every time, so a caller that changes it changes
        // it for all later calls.
        return mLangItems;
    }

    @Override
    public int getNameColor() {
        return ResourceUtil.getColor2(R.color.bk_pink);
    }

    @Override
    public void setDefaultDestLangName(String langName) {
        initLangs();
        for (String[] strings : mLangs) {
            // Matching ignores case; a name with no row leaves the setting unchanged.
            if (strings[1].equalsIgnoreCase(langName)) {
                AppSettings2.getInstance().setBaiduVoiceLang(strings[0]);
            }
        }
    }

}
