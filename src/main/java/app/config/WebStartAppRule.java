/*
 * Stores per-domain rules for how a web page's request to start an app is handled: mode 0 grant, 1
 * ask, any other value deny. Rules live in a preference string, which ensureLoaded parses lazily
 * into two lists. rules is the editable list in insertion order and sortedRules is the lookup
 * order. Each change rewrites the preference through saveRules, which also rebuilds sortedRules.
 * Patterns containing * or ? are turned into anchored regular expressions when a rule is created,
 * updated or parsed.
 */
package app.config;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.UriUtils;

public class WebStartAppRule implements Comparable<WebStartAppRule> {
    /**
     * Domain form of the pattern as returned by UriUtils.extractDomain, except after updateRule,
     * which stores the given text as is.
     */
    public String pattern;
    public int mode;
    public boolean wildcard = false;
    /**
     * Set only for wildcard patterns and otherwise null.
     */
    public String regex;

    static List<WebStartAppRule> rules = new ArrayList<WebStartAppRule>();
    /**
     * The same rules ordered by compareTo; getModeFor scans this list, so its order decides which
     * rule wins.
     */
    static List<WebStartAppRule> sortedRules = new ArrayList<WebStartAppRule>();
    static boolean loaded = false;

    public static void addRule(String pattern, int mode) {
        ensureLoaded();
        String domain = UriUtils.extractDomain(pattern);
        WebStartAppRule found = null;
        for (int i = 0; i < rules.size(); i++) {
            // An existing rule is found by exact pattern match after domain extraction, and only
            // its mode is changed.
            if (rules.get(i).pattern.equals(domain)) {
                found = rules.get(i);
                break;
            }
        }
        if (found == null) {
            WebStartAppRule newRule = new WebStartAppRule();
            rules.add(newRule);
            newRule.pattern = domain;
            newRule.mode = mode;
            newRule.wildcard = newRule.pattern.contains("*") || newRule.pattern.contains("?");
            if (newRule.wildcard) {
                // Convert wildcard pattern to regex
                StringBuilder regex = new StringBuilder("^");
                // Only *, ? and . are translated and other characters are appended unchanged;
                // "*.example.com" becomes "^.*\.example\.com$".
                for (int i = 0; i < newRule.pattern.length(); i++) {
                    char c = newRule.pattern.charAt(i);
                    switch (c) {
                        case '*':
                            regex.append(".*");
                            break;
                        case '.':
                            regex.append("\\.");
                            break;
                        case '?':
                            regex.append(".");
                            break;
                        default:
                            regex.append(c);
                            break;
                    }
                }
                regex.append('$');
                newRule.regex = regex.toString();
            }
        } else {
            // Adding an existing pattern with the same mode returns without saving.
            if (found.mode == mode) {
                return;
            }
            found.mode = mode;
        }
        saveRules();
    }

    public static void updateRule(int idx, String domain, int mode) {
        ensureLoaded();
        // The index refers to rules, not sortedRules.
        if (idx < 0 || idx >= rules.size()) return;
        WebStartAppRule rule = rules.get(idx);
        rule.pattern = domain;
        rule.mode = mode;
        rule.wildcard = rule.pattern.contains("*") || rule.pattern.contains("?");
        if (rule.wildcard) {
            // Convert wildcard pattern to regex
            StringBuilder regex = new StringBuilder("^");
            for (int i = 0; i < rule.pattern.length(); i++) {
                char c = rule.pattern.charAt(i);
                switch (c) {
                    case '*':
                        regex.append(".*");
                        break;
                    case '.':
                        regex.append("\\.");
                        break;
                    case '?':
                        regex.append(".");
                        break;
                    default:
                        regex.append(c);
                        break;
                }
            }
            regex.append('$');
            rule.regex = regex.toString();
        }
        saveRules();
    }

    public static WebStartAppRule getRule(int idx) {
        ensureLoaded();
        if (idx >= 0 && idx < rules.size()) {
            return rules.get(idx);
        }
        return null;
    }

    public static List<WebStartAppRule> getAllRules() {
        ensureLoaded();
        return rules;
    }

    public static String getModeText(int mode) {
        if (mode == 0) return ResourceUtil.getString(StringResources.button_grant);
        if (mode == 1) return ResourceUtil.getString(StringResources.button_ask);
        return ResourceUtil.getString(StringResources.button_deny);
    }

    /**
     * The first match in sortedRules wins. Plain patterns match the domain or its subdomains, so
     * "example.com" also matches "www.example.com". A null domain or an empty rule set falls through to the global
     * preference, which defaults to 1 (ask).
     */
    public static int getModeFor(String domain) {
        ensureLoaded();
        if (sortedRules.size() > 0 && domain != null) {
            // The argument is reduced to its domain first, so a full URL can be passed.
            domain = UriUtils.extractDomain(domain);
            for (int i = 0; i < sortedRules.size(); i++) {
                WebStartAppRule rule = sortedRules.get(i);
                boolean matched;
                if (rule.wildcard) {
                    matched = domain.matches(rule.regex);
                } else {
                    // A pattern of "example.com" matches "example.com" and "m.example.com" but not
                    // "badexample.com", because a dot must come before the suffix.
                    matched = domain.equals(rule.pattern) || domain.endsWith("." + rule.pattern);
                }
                if (matched) {
                    return rule.mode;
                }
            }
        }
        return AppSettings2.getInstance().getIntPref("web_start_app_mode", 1);
    }

    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        rules.clear();
        sortedRules.clear();

        // Rules are joined by "@@@" and each is stored as "pattern###mode"; entries that fail to
        // parse are skipped.
        String s = AppSettings2.getInstance().getStringPref("webStartAppItems", null);
        if (!AndroidUtils.isEmpty(s)) {
            for (String rule : s.split("@@@")) {
                WebStartAppRule r = parseRule(rule);
                if (r != null) rules.add(r);
            }
            sortedRules.addAll(rules);
            Collections.sort(sortedRules);
        }
    }

    private static WebStartAppRule parseRule(String s) {
        String[] parts = s.split("###");
        // An entry needs at least a pattern part and a mode part; an unparsable mode keeps the
        // default of 1 (ask).
        if (parts.length < 2) return null;
        if (AndroidUtils.isEmpty(parts[0])) return null;
        WebStartAppRule r = new WebStartAppRule();
        r.pattern = UriUtils.extractDomain(parts[0]);
        r.mode = 1;
        try {
            r.mode = Integer.parseInt(parts[1]);
        } catch (Exception e) {
        }
        r.wildcard = r.pattern.contains("*") || r.pattern.contains("?");
        if (r.wildcard) {
            // Convert wildcard pattern to regex
            StringBuilder regex = new StringBuilder("^");
            for (int i = 0; i < r.pattern.length(); i++) {
                char c = r.pattern.charAt(i);
                switch (c) {
                    case '*':
                        regex.append(".*");
                        break;
                    case '.':
                        regex.append("\\.");
                        break;
                    case '?':
                        regex.append(".");
                        break;
                    default:
                        regex.append(c);
                        break;
                }
            }
            regex.append('$');
            r.regex = regex.toString();
        }
        return r;
    }

    public static void removeRule(int idx) {
        ensureLoaded();
        if (idx < 0 || idx >= rules.size()) return;
        // Indices refer to rules, the insertion-ordered list returned by getAllRules.
        rules.remove(idx);
        saveRules();
    }

    private static void saveRules() {
        // Rules are loaded before writing, so a save never replaces the stored rules with an empty
        // list.
        ensureLoaded();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rules.size(); i++) {
            if (i > 0) sb.append("@@@");
            sb.append(rules.get(i).pattern).append("###").append(rules.get(i).mode);
        }
        AppSettings2.getInstance().setStringPref("webStartAppItems", sb.toString());
        // sortedRules is rebuilt on each save so lookups reflect the change at once.
        sortedRules.clear();
        sortedRules.addAll(rules);
        Collections.sort(sortedRules);
    }

    /**
     * Puts plain patterns before wildcard ones, then longer before shorter, then alphabetical
     * order. So "a.example.com" is tried before "example.com", and the more specific rule wins.
     */
    public int compare(WebStartAppRule another) {
        if (this.wildcard && !another.wildcard) return 1;
        if (!this.wildcard && another.wildcard) return -1;
        if (this.pattern.length() == another.pattern.length())
            return this.pattern.compareTo(another.pattern);
        if (this.pattern.length() > another.pattern.length()) return -1;
        return 1;
    }

    @Override
    public int compareTo(WebStartAppRule another) {
        return compare(another);
    }
}
