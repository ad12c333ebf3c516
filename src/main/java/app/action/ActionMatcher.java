/*
 * Decides whether a query word fits a stored lowercased keyword, using one of three match modes
 * chosen at construction.
 */
package app.action;

import app.util2.LocaleUtils;
import app.util2.OnOpenFileChooserListener;
import app.util2.OnOpenFileChooserListener.PinyinResult;

public class ActionMatcher {
    private String cachedName;
    private String keyword;
    private int matchType;

    public ActionMatcher(String word, int matchType2) {
        this.keyword = word.toLowerCase();
        this.matchType = matchType2;
    }

    public boolean matches(String word) {
        // Mode 1 is a case-insensitive exact match, with a pinyin comparison added in a Chinese
        // locale. Mode 0 accepts a query of two or more characters that the keyword contains. Mode
        // 2 accepts a query of two or more characters that contains the keyword. Any other mode
        // never matches. For example, keyword "wifi" in mode 2 matches "turn on wifi", and in mode
        // 0 matches "wi" but not "w".
        int i = this.matchType;
        if (i == 1) {
            boolean matches = this.keyword.equalsIgnoreCase(word.toLowerCase());
            if (!matches && LocaleUtils.isChineseLocale()) {
                PinyinResult pinyin;
                // The keyword's pinyin is computed once and cached. If conversion yields nothing,
                // it is tried again on the next call.
                if (this.cachedName == null && (pinyin = OnOpenFileChooserListener.toPinyin(this.keyword)) != null && pinyin.pinyin != null) {
                    this.cachedName = pinyin.pinyin;
                }
                if (this.cachedName != null) {
                    PinyinResult pinyin2 = OnOpenFileChooserListener.toPinyin(word);
                    if (pinyin2 != null && pinyin2.pinyin != null && pinyin2.pinyin.equalsIgnoreCase(this.cachedName)) {
                        return true;
                    }
                }
            }
            return matches;
        } else if (i == 0) {
            return word.length() > 1 && this.keyword.toLowerCase().contains(word.toLowerCase());
        } else {
            return i == 2 && word.length() > 1 && word.toLowerCase().contains(this.keyword.toLowerCase());
        }
    }

    public String getKeyword() {
        return this.keyword;
    }
}
