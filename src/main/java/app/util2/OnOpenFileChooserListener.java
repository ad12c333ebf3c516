package app.util2;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Pinyin of Chinese text, for matching and grouping app and item names.
 */
public class OnOpenFileChooserListener {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * pinyin: the text with each Chinese character spelt out (null when it has none); initials:
     * the first letter of each spelt character, other characters as they are.
     */
    public static class PinyinResult {
        public String pinyin;
        public String initials;
    }

    public static PinyinResult toPinyin(String text) {
        PinyinResult result = new PinyinResult();
        StringBuilder pinyin = new StringBuilder(), initials = new StringBuilder();
        boolean chinese = false;
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            String[] spellings = null;
            try {
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (Exception e) {
            }
            if (spellings != null && spellings.length > 0) {
                chinese = true;
                pinyin.append(spellings[0]);
                initials.append(spellings[0].charAt(0));
            } else {
                pinyin.append(c);
                initials.append(c);
            }
        }
        result.pinyin = chinese ? pinyin.toString() : null;
        result.initials = initials.toString();
        return result;
    }
}
