package app.util2;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Text and array helpers: searching, joining, truncating, highlighting, asset text and the
 * DES-wrapped strings kept in settings files.
 */
public class ArrayUtils {

    public static boolean contains(Object[] array, Object value) {
        if (array == null) return false;
        for (Object o : array) if (o == null ? value == null : o.equals(value)) return true;
        return false;
    }

    /** True when keyword is empty or occurs in text. */
    public static boolean contains(String text, String keyword, boolean ignoreCase) {
        if (TextUtils.isEmpty(keyword)) return true;
        if (text == null) return false;
        return ignoreCase ? text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)) : text.contains(keyword);
    }

    /** True when text holds any of the characters of chars. */
    public static boolean containsAny(String text, String chars) {
        if (text == null || chars == null) return false;
        for (int i = 0; i < chars.length(); i++) if (text.indexOf(chars.charAt(i)) >= 0) return true;
        return false;
    }

    /** Same strings in any order. */
    public static boolean isSameArray(String[] a, String[] b) {
        if (a == null || b == null) return a == b;
        String[] x = a.clone(), y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    /** separator may be a String or a char. */
    public static String join(Iterable items, Object separator) {
        return items == null ? "" : TextUtils.join(String.valueOf(separator), items);
    }

    public static String join(Object[] items, Object separator) {
        return items == null ? "" : TextUtils.join(String.valueOf(separator), items);
    }

    /** At most max characters; a cut string ends with ellipsis. */
    public static String truncate(String text, int max, String ellipsis) {
        if (text == null || text.length() <= max) return text;
        return text.substring(0, max) + (ellipsis == null ? "" : ellipsis);
    }

    public static CharSequence highlight(String text, String keyword, int color) {
        return highlight(text, keyword, color, true, false);
    }

    /** text with every occurrence of keyword coloured; with firstOnly only the first one. */
    public static CharSequence highlight(String text, String keyword, int color, boolean ignoreCase, boolean firstOnly) {
        if (text == null) return null;
        SpannableString s = new SpannableString(text);
        if (TextUtils.isEmpty(keyword)) return s;
        String t = ignoreCase ? text.toLowerCase(Locale.ROOT) : text, k = ignoreCase ? keyword.toLowerCase(Locale.ROOT) : keyword;
        for (int i = t.indexOf(k); i >= 0; i = t.indexOf(k, i + k.length())) {
            s.setSpan(new ForegroundColorSpan(color), i, i + k.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (firstOnly) break;
        }
        return s;
    }

    /** title followed by " (count)"; an earlier count suffix is replaced. A null title takes the name of path. */
    public static String appendCount(String title, String path, int count) {
        String t = title == null ? PathUtils2.getName(path) : title.replaceAll(" \\(\\d+\\)$", "");
        return count > 0 ? t + " (" + count + ")" : t;
    }

    public static boolean isNumber(String s) {
        if (TextUtils.isEmpty(s)) return false;
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && s.trim().matches("\\+?[0-9 ()\\-]{3,20}") && s.replaceAll("\\D", "").length() >= 3;
    }

    /** Trims white space, the Unicode kinds included. */
    public static String trim(String s) {
        return s == null ? null : s.replaceAll("^[\\s\\u00a0\\u3000\\u200b]+|[\\s\\u00a0\\u3000\\u200b]+$", "");
    }

    /** Runs of spaces become one space and the ends are trimmed. */
    public static String normalizeText(String s) {
        return s == null ? null : trim(s.replaceAll("[ \\t\\u00a0\\u3000]+", " "));
    }

    /** Like normalizeText; without keepLines, line breaks become spaces as well. */
    public static String cleanText(String s, boolean keepLines) {
        if (s == null) return null;
        if (!keepLines) s = s.replaceAll("[\\r\\n]+", " ");
        return normalizeText(s.replaceAll("[ \\t]*\\n[ \\t]*", "\n"));
    }

    public static String removeChars(String s, String chars) {
        if (s == null || TextUtils.isEmpty(chars)) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) < 0) sb.append(s.charAt(i));
        return sb.toString();
    }

    /** The path with repeated separators merged and none at either end. */
    public static String normalizePath(String path, String separator) {
        if (path == null) return null;
        String q = java.util.regex.Pattern.quote(separator);
        return path.replaceAll("(" + q + ")+", java.util.regex.Matcher.quoteReplacement(separator))
                .replaceAll("^" + q + "|" + q + "$", "");
    }

    /** An asset file as UTF-8 text, or null. */
    public static String readAssetText(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(FileUtils.readStreamBytes(in), "UTF-8");
        } catch (Exception e) {
            LogUtil.logError("ArrayUtils", "readAssetText " + name + ": " + e);
            return null;
        }
    }

    /** text encrypted with DES under key, as Base64. */
    public static String encodeString(String text, String key) {
        try {
            return Base64.encodeToString(new DesCipher(key).encrypt(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.logError("ArrayUtils", "encodeString " + e);
            return null;
        }
    }

    /** The text encodeString produced, or null when it cannot be decrypted. */
    public static String decodeBytes(String data, String key) {
        try {
            return new String(new DesCipher(key).decrypt(Base64.decode(data.trim(), Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            LogUtil.logError("ArrayUtils", "decodeBytes " + e);
            return null;
        }
    }

    public static String encodeToken(String token) {
        return token == null ? null : encodeString(token, DesCipher.tag);
    }

    public static String decodeToken(String data) {
        return data == null ? null : decodeBytes(data, DesCipher.tag);
    }
}
