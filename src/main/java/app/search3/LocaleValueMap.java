/*
 * Parses a list of locale-keyed strings and returns the one for the current device locale. Keys
 * are lowercased and use the same "country_language" form as LocaleCondition, with "*" for any
 * language. getLocalizedValue returns the first key in input order that matches, or else the
 * default, which starts as a single space.
 */
package app.search3;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.LocaleUtils;

public class LocaleValueMap {
	
	// entries are "key:value" pairs separated by ","; an empty key sets the default value
	public LocaleValueMap(String value) {
		String[] vs = value.split(",");
		for (int i = 0; i < vs.length; i++) {
			String[] ss = vs[i].split(":");
			if (ss.length != 2) {
                continue;
            }
            if (AndroidUtils.isEmpty(ss[0].trim())) {
                // A later empty-key entry overrides an earlier default; the value is not trimmed.
                defaultValue = ss[1];
            } else {
                keys.add(ss[0].toLowerCase());
                values.add(ss[1]);
            }
		}
	}

	/**
	 * Field initializers run before the constructor body even though they appear after it, so the
	 * lists exist when the constructor adds to them.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<String> values = new ArrayList<String>();
    private String defaultValue = " ";
	public String getLocalizedValue() {
		String locale = LocaleUtils.getLanguage().toLowerCase();
		String country = LocaleUtils.getCountry().toLowerCase();

		for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            String lc = null;
            int idx = k.indexOf("_");
            // For example the key "cn_zh" gives country "cn" and language "zh", while "en" has no
            // country and matches any English locale.
            if (idx > 0) {
                lc = k.substring(0, idx);
                k = k.substring(idx + 1);
            }

            if ("*".equalsIgnoreCase(k) || locale.equalsIgnoreCase(k)) {
                if (AndroidUtils.isEmpty(lc) || country.equalsIgnoreCase(lc)) {
                    return values.get(i);
                }
            }
        }

		return defaultValue;
	}
}
