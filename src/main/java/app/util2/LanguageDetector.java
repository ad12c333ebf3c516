/*
 * Classifies a string's script from the Unicode blocks of its letters and returns a code: 0 for no
 * letters, 1 for other letters, 3 for ideographs, 4 for kana and 5 for Hangul. detectLanguage
 * returns at the first kana, Hangul or ideograph letter; after an ideograph it hands the rest of
 * the string to findScriptFrom, which can still upgrade the result to kana or Hangul. isCjkType
 * also accepts 2, a code that nothing here returns.
 */
package app.util2;

public abstract class LanguageDetector {
    /**
     * Returns at the first kana (4) or Hangul (5) letter after i and falls back to 3, so "漢字かな" is
     * classed as 4 rather than 3.
     */
    private static int findScriptFrom(String s, int i) {
        int len = s.length();
        while (i < len) {
            int c = Character.codePointAt(s, i);
            if (Character.isLetter(c)) {

                Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
                if (isJapaneseBlock(block)) {
                    return 4;
                } else if (isKoreanBlock(block)) {
                    return 5;
                }
            }
            // Steps by the code point's char count so that a supplementary character, which takes
            // two chars, is read once.
            i += Character.charCount(c);
        }

        return 3;
    }

    // 0: no letters, 1: other letters, 3: CJK ideographs, 4: Japanese kana, 5: Hangul
    public static int detectLanguage(String input) {
        // Null is treated like a string with no letters.
        if (input == null) return 0;
        boolean isLetter = false;
        int len = input.length();
        for (int i = 0; i < len; ) {
            int c = Character.codePointAt(input, i);
            if (Character.isLetter(c)) {
                Character.UnicodeBlock block = Character.UnicodeBlock.of(c);

                // Latin letters only set the flag and the scan goes on, so "abc漢" still reaches
                // findScriptFrom and yields 3.
                if (isLatinBlock(block)) {
                    isLetter = true;
                } else if (isCjkBlock(block)) {
                    i += Character.charCount(c);
                    return findScriptFrom(input, i);
                } else if (isJapaneseBlock(block)) {
                    return 4;
                } else if (isKoreanBlock(block)) {
                    return 5;
                } else {
                    // Letters from any other block, such as Cyrillic, count as code 1.
                    isLetter = true;
                }
            }
            i += Character.charCount(c);
        }

        return isLetter ? 1 : 0;
    }

    public static boolean isCjkType(int t) {
        if (t == 2 || t == 3 ||
                t == 4 || t == 5)
            return true;
        return false;
    }

    /**
     * Takes a single char, so ideographs outside the Basic Multilingual Plane (Extension B) cannot
     * reach it. Characters in the symbols and punctuation block that are not letters give false.
     */
    public static boolean isCjkChar(char c) {
        if (Character.isLetter((int) c)) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of((int) c);
            if (isLatinBlock(block))
                return false;
            return isCjkBlock(block);
        }
        return false;
    }

    private static boolean isCjkBlock(Character.UnicodeBlock block) {
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT) {
            return true;
        } else return false;
    }

    public static boolean isLatinType(int t) {
        return t == 1;
    }

    private static boolean isJapaneseBlock(Character.UnicodeBlock block) {
        // Full-width forms count as Japanese, so full-width Latin letters such as 'Ａ' make
        // detectLanguage return 4.
        if (block == Character.UnicodeBlock.KATAKANA ||
                block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                block == Character.UnicodeBlock.HIRAGANA) {
            return true;
        } else return false;
    }

    private static boolean isKoreanBlock(Character.UnicodeBlock block) {
        if (block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
                block == Character.UnicodeBlock.HANGUL_JAMO ||
                block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO) {
            return true;
        } else return false;
    }

    private static boolean isLatinBlock(Character.UnicodeBlock block) {
        if (block == Character.UnicodeBlock.BASIC_LATIN ||
                block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_A ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_B ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL) {
            return true;
        } else return false;
    }
}
