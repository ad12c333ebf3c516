/*
 * Matches web domains against user-defined patterns, each mapped to an integer mode. The code
 * resolves modes and names through UserAgentStore, and matchMode returns -1 when nothing matches.
 * Rules persist as one string preference of the form 2@@@pattern###mode@@@pattern###mode.
 * ensureLoaded parses that once, upgrades version-1 data and adds one default rule a single time.
 * Every mutator ends in saveRules, which rewrites the preference and rebuilds sortedRules. That
 * list puts exact patterns before wildcards and longer patterns before shorter ones, so matchMode
 * returns the most specific rule. All static methods synchronize on the class.
 */
package app.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.UriUtils;

public class WebUaRule implements Comparable
{
    public String pattern;
    public boolean wildcard = false;
    public String regex;
    /**
     * Indices passed to getRule, updateRule and removeRule refer to this insertion-ordered list,
     * not to sortedRules.
     */
    public int mode = 1;

    static boolean initialized = false;
    static List rules = new ArrayList();
    static List sortedRules = new ArrayList();

    public static synchronized void addRule(String pat, int m)
    {
        ensureLoaded();

        // The input is reduced with extractDomain before the duplicate check, so inputs with the
        // same extracted domain update one rule.
        pat = UriUtils.extractDomain(pat);

        WebUaRule r = null;
        for (int i = 0; i < rules.size(); i++)
        {
            if (((WebUaRule) rules.get(i)).pattern.equals(pat))
            {
                r = (WebUaRule) rules.get(i);
                break;
            }
        }

        if (r == null)
        {
            r = new WebUaRule();
            rules.add(r);

            r.pattern = pat;
            r.mode = m;
            r.wildcard = r.pattern.contains("*") || r.pattern.contains("?");
            if (r.wildcard)
                r.regex = wildcardToRegex(r.pattern);
        }
        else if (r.mode == m)
            return;
        else
            r.mode = m;

        saveRules();
    }

    /**
     * Only *, ? and . are translated. Other characters are copied as is, including other regex
     * metacharacters. For example, "*.example.com" becomes "^.*\.example\.com$", which requires a
     * whole-string match.
     */
    private static synchronized String wildcardToRegex(String pattern)
    {
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            switch (c)
            {
                case '*':
                    sb.append(".*");
                    break;
                case '?':
                    sb.append('.');
                    break;
                case '.':
                    sb.append("\\.");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        sb.append('$');
        return (sb.toString());
    }

    public static synchronized void updateRule(int idx, String pat, int m)
    {
        ensureLoaded();

        if (idx < 0 || idx >= rules.size())
            return;

        WebUaRule r = (WebUaRule) rules.get(idx);
        // The pattern is stored as given, without the extractDomain step that addRule applies.
        // regex is left unchanged when the new pattern has no wildcard, because matchMode reads
        // regex only for wildcard rules.
        r.pattern = pat;
        r.mode = m;
        r.wildcard = r.pattern.contains("*") || r.pattern.contains("?");
        if (r.wildcard)
            r.regex = wildcardToRegex(r.pattern);

        saveRules();
    }

    public static synchronized boolean hasRule(String pattern)
    {
        ensureLoaded();

        // check rules
        pattern = UriUtils.extractDomain(pattern);
        for (int i = 0; i < rules.size(); i++)
        {
            if (((WebUaRule) rules.get(i)).pattern.equals(pattern))
                return true;
        }

        return false;
    }

    public static synchronized WebUaRule getRule(int idx)
    {
        ensureLoaded();

        if (idx < 0 || idx >= rules.size())
            return null;

        return (WebUaRule) rules.get(idx);
    }

    public static synchronized List getRules()
    {
        ensureLoaded();
        return rules;
    }

    public static synchronized int matchMode(String domain)
    {
        ensureLoaded();

        if (sortedRules.size() <= 0 || domain == null)
            return -1;

        domain = UriUtils.extractDomain(domain);

        // check rules
        for (int i = 0; i < sortedRules.size(); i++)
        {
            WebUaRule r = (WebUaRule) sortedRules.get(i);
            if (r.wildcard)
            {
                if (domain.matches(r.regex))
                    return r.mode;
            }
            else if (domain.equals(r.pattern) || domain.endsWith("." + r.pattern))
                return r.mode;
        }

        return -1;
    }

    private static synchronized void ensureLoaded()
    {
        if (initialized)
            return;

        // The flag is set before loading, so the saveRules call at the end, which calls
        // ensureLoaded again, returns at once instead of recursing.
        initialized = true;
        rules.clear();

        final int FORMAT_VERSION = 2;
        String svalue = AppSettings2.getInstance().getStringPref("webUaCustomSetting", null);

        int startex = 0;
        boolean set = false;
        if (!AppSettings2.getInstance().getBoolean("webUaSettingDefaultAdded2", false))
        {
            // add the default baidu.com rule once
            WebUaRule r = new WebUaRule();
            r.pattern = "baidu.com";
            r.wildcard = false;
            // The default rule's mode is the index that UserAgentStore reports for a name built
            // from a string resource, a separator and 1. A preference flag keeps it from being
            // added again on later starts.
            r.mode = UserAgentStore.indexOfName(ResourceUtil.getString(StringResources.customize) + StoragePaths.separator + 1);
            rules.add(r);

            AppSettings2.getInstance().setBooleanPref("webUaSettingDefaultAdded2", true);
            set = true;
        }

        String[] rs = null;
        if (svalue != null)
            rs = svalue.split("@@@");

        int defaultMode = 1;
        // The first @@@ token holds the format version. A token that is not a number means version
        // 1.
        if (rs != null && rs.length > 0)
        {
            defaultMode = parseMode(rs[0]);
        }

        // Because startex is 0, the version token is also passed to parseRule. It contains no ###,
        // so parseRule returns null for it and it is skipped.
        for (int i = startex; rs != null && i < rs.length; i++)
        {
            WebUaRule r = parseRule(rs[i], defaultMode);
            if (r != null)
                rules.add(r);
        }

        sortedRules.clear();
        sortedRules.addAll(rules);
        Collections.sort(sortedRules);

        // Saving here writes the default rule if one was added, and rewrites version-1 data in
        // format 2.
        if (set || defaultMode != FORMAT_VERSION)
        {
            saveRules();
        }
    }

    /**
     * Modes above gap move down by one, and a mode equal to gap resets to 1. For example, with gap
     * 3, mode 5 becomes 4, mode 3 becomes 1 and mode 2 stays 2.
     */
    public static synchronized void shiftModes(int gap)
    {
        ensureLoaded();

        for (int i = 0; i < rules.size(); i++)
        {
            if (((WebUaRule) rules.get(i)).mode > gap)
            {
                ((WebUaRule) rules.get(i)).mode--;
            }
            else if (((WebUaRule) rules.get(i)).mode == gap)
            {
                ((WebUaRule) rules.get(i)).mode = 1;
            }
        }

        saveRules();
    }

    private static synchronized WebUaRule parseRule(String s, int defaultVersion)
    {
        String[] s2 = s.split("###");
        // An entry such as "a.com###3" gives pattern a.com and mode 3. An entry without a mode
        // part or with an empty pattern is dropped.
        if (s2.length < 2 || AndroidUtils.isEmpty(s2[0]))
            return null;

        WebUaRule r = new WebUaRule();

        r.pattern = UriUtils.extractDomain(s2[0]);

        try
        {
            r.mode = Integer.parseInt(s2[1]);
            // For version-1 data, modes at or above presetCount() - 1 are shifted up by one. For
            // example, with presetCount() of 5, stored modes 4 and higher each grow by one.
            if (defaultVersion != 2 && defaultVersion == 1)
            {
                // version 1 data: shift modes at or above presetCount() - 1
                if (r.mode >= (UserAgentStore.presetCount() - 1))
                    r.mode++;
            }
        }
        catch (Exception e)
        {
        }

        r.wildcard = r.pattern.contains("*") || r.pattern.contains("?");
        if (r.wildcard)
            r.regex = wildcardToRegex(r.pattern);

        return r;
    }

    private static int parseMode(String s)
    {
        try
        {
            int version = Integer.parseInt(s);
            return version;
        }
        catch (Exception e)
        {
        }

        return 1;
    }

    public static synchronized void removeRule(int idx)
    {
        ensureLoaded();
        if (idx < 0 || idx >= rules.size())
            return;

        rules.remove(idx);
        saveRules();
    }

    private static synchronized void saveRules()
    {
        ensureLoaded();

        StringBuilder sb = new StringBuilder();
        // The version written is always 2, so saved data is never read through the version-1 shift
        // again.
        sb.append(2);
        for (int i = 0; i < rules.size(); i++)
        {
            sb.append("@@@").append(((WebUaRule) rules.get(i)).pattern);
            sb.append("###").append(((WebUaRule) rules.get(i)).mode);
        }

        AppSettings2.getInstance().setStringPref("webUaCustomSetting", sb.toString());

        sortedRules.clear();
        sortedRules.addAll(rules);
        Collections.sort(sortedRules);
    }

    /**
     * Rules without wildcards sort before wildcard rules. Within each kind, longer patterns come
     * first, and equal lengths are ordered by String.compareTo. For example, the order is
     * "a.b.com", then "b.com", then "*.com".
     */
    public int compareWith(WebUaRule another)
    {
        if (this.wildcard && !another.wildcard)
            return 1;
        else if (!this.wildcard && another.wildcard)
            return -1;

        if (this.pattern.length() == another.pattern.length())
            return this.pattern.compareTo(another.pattern);

        return this.pattern.length() > another.pattern.length() ? -1 : 1;
    }

    @Override
    public int compareTo(Object arg0)
    {
        WebUaRule another = (WebUaRule) arg0;
        return compareWith(another);
    }
}
