/*
 * Tests the device language and country against a rule string. matches splits the rule into "||"
 * alternatives and returns true at the first one whose "&&" parts all hold, or false if none do.
 * Each part is a language code or "*" for any language, optionally preceded by a country code and
 * "_". "zh" is special-cased to LocaleUtils.isChineseLocale.
 */
package app.search3;

import app.util2.AndroidUtils;
import app.util2.LocaleUtils;

public class LocaleCondition implements Checker {

    public LocaleCondition(String rule) {
        this.rule = rule;
    }
    // "||" separates alternatives, "&&" joins rules within one, "!" negates a rule
    @Override
    public boolean matches() {
        String language = LocaleUtils.getLanguage();
        String country = LocaleUtils.getCountry();

        // A null rule throws NullPointerException here.
        String[] orRules = rule.split("\\|\\|");
        for (int j = 0; j < orRules.length; j++) {
            String[] andRules = orRules[j].split("\\&\\&");
            boolean match = true;
            // Evaluation of an alternative stops at its first failing part.
            for (int k = 0; k < andRules.length && match; k++) {
                if (andRules[k].startsWith("!")) {
                    String lang = andRules[k].substring(1);
                    if (lang.equalsIgnoreCase("zh")) {
                        // Any entry into the loop has match true, so this assignment alone decides
                        // whether the part holds.
                        match = !LocaleUtils.isChineseLocale();
                        continue;
                    }
                    // idx > 0 means a leading "_" is not treated as a country separator, and the
                    // whole text is compared as a language.
                    int idx = lang.indexOf("_");
                    String lc = null;
                    if (idx > 0) {
                        lc = lang.substring(0, idx);
                        lang = lang.substring(idx + 1);
                    }
                    // A negated part fails only when the language matches and the country is
                    // absent or equal; e.g. "!US_en" on en/GB keeps match true, and on en/US makes
                    // it false.
                    if ("*".equalsIgnoreCase(lang) || language.equalsIgnoreCase(lang)) {
                        if (AndroidUtils.isEmpty(lc) || country.equalsIgnoreCase(lc)) {
                            match = false;
                        }
                    }
                } else {
                    String lang = andRules[k];
                    if (lang.equalsIgnoreCase("zh")) {
                        match = LocaleUtils.isChineseLocale();
                        continue;
                    }
                    int idx = lang.indexOf("_");
                    String lc = null;
                    if (idx > 0) {
                        lc = lang.substring(0, idx);
                        lang = lang.substring(idx + 1);
                    }
                    if ("*".equalsIgnoreCase(lang) || language.equalsIgnoreCase(lang)) {
                        // For example "CN_*" holds for any language with country CN but fails for
                        // TW, and "fr" fails on any non-French language.
                        if (!AndroidUtils.isEmpty(lc) && !country.equalsIgnoreCase(lc)) {
                            match = false;
                        }
                    } else {
                        match = false;
                    }
                }

            }

            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * This field is public and is read on every call, so changing it alters later results.
     */
    public String rule;
}
