package app.util2;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Questions about the current locale. isRtl is refreshed by refreshLocale, which the application
 * calls at start and on configuration changes.
 */
public class LocaleUtils {
    public static boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;

    /**
     * Codes that get a number of their own (index + 1; 0 is unknown), shared by language and
     * country codes.
     */
    private static final String[] LOCALE_IDS = {"en", "cn", "tw", "hk", "jp", "kr", "de", "fr", "es", "it", "ru",
            "pt", "br", "ar", "tr", "vi", "id", "th", "pl", "nl", "uk", "cs", "da", "ro", "lt", "ca", "in", "zh", "ja", "ko"};

    public static void refreshLocale() {
        isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
    }

    public static boolean isRtl() {
        return isRtl;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    public static String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /** The number of a language or country code (case ignored), 0 when it has none. */
    public static int getLocaleId(String code) {
        if (code == null) return 0;
        for (int i = 0; i < LOCALE_IDS.length; i++) if (LOCALE_IDS[i].equalsIgnoreCase(code)) return i + 1;
        return 0;
    }

    /** The code of a number from getLocaleId, or null. */
    public static String getLanguageName(int id) {
        return id > 0 && id <= LOCALE_IDS.length ? LOCALE_IDS[id - 1] : null;
    }

    public static String formatNumber(long n) {
        return NumberFormat.getInstance().format(n);
    }

    private static boolean lang(String... codes) {
        String l = getLanguage();
        for (String c : codes) if (c.equalsIgnoreCase(l)) return true;
        return false;
    }

    /** Chinese language, any region. */
    public static boolean isChineseLocale() {
        return lang("zh");
    }

    /** Region set to mainland China. */
    public static boolean isChinaRegion() {
        return "CN".equalsIgnoreCase(getCountry());
    }

    /** Outside mainland China, where the online services used here are reachable. */
    public static boolean isSupportedRegion() {
        return !isChinaRegion();
    }

    public static boolean isChineseTraditional() {
        String c = getCountry();
        return isChineseLocale() && ("TW".equalsIgnoreCase(c) || "HK".equalsIgnoreCase(c) || "MO".equalsIgnoreCase(c) || "Hant".equalsIgnoreCase(Locale.getDefault().getScript()));
    }

    public static boolean isChineseSimplified() {
        return isChineseLocale() && !isChineseTraditional();
    }

    public static boolean isCantonese() {
        return lang("yue") || (isChineseLocale() && "HK".equalsIgnoreCase(getCountry()));
    }

    /** Languages written without spaces between words. */
    public static boolean isNoSpaceLanguage() {
        return lang("zh", "ja", "th", "lo", "km", "my");
    }

    public static String getWordSeparator() {
        return isNoSpaceLanguage() ? "" : " ";
    }

    public static boolean isArabic() {
        return lang("ar");
    }

    public static boolean isCatalan() {
        return lang("ca");
    }

    public static boolean isCzech() {
        return lang("cs");
    }

    public static boolean isDanish() {
        return lang("da");
    }

    public static boolean isFrench() {
        return lang("fr");
    }

    public static boolean isGerman() {
        return lang("de");
    }

    public static boolean isIndonesian() {
        return lang("in", "id");
    }

    public static boolean isItalian() {
        return lang("it");
    }

    public static boolean isJapanese() {
        return lang("ja");
    }

    public static boolean isKorean() {
        return lang("ko");
    }

    public static boolean isLithuanian() {
        return lang("lt");
    }

    public static boolean isPolish() {
        return lang("pl");
    }

    public static boolean isPortuguese() {
        return lang("pt");
    }

    public static boolean isRomanian() {
        return lang("ro");
    }

    public static boolean isRussian() {
        return lang("ru");
    }

    public static boolean isSpanish() {
        return lang("es");
    }

    public static boolean isTurkish() {
        return lang("tr");
    }

    public static boolean isUkrainian() {
        return lang("uk");
    }

    public static boolean isVietnamese() {
        return lang("vi");
    }
}
