/*
 * Describes a search engine through public fields: URL and suggestion templates, a query parameter
 * name, a localized name map and Checker lists. isAvailable needs every allConditions entry to
 * match, then at least one anyConditions entry unless that list is empty. buildUrl escapes four
 * characters in the query and puts it into urlTemplate. It uses localUrlTemplate instead when the
 * current user agent name contains "(PC)". isDefault depends on the single condition field.
 */
package app.search3;

import android.graphics.Bitmap;
import android.net.Uri;

import app.config.UserAgentStore;

import java.util.ArrayList;
import java.util.regex.Matcher;

import app.util2.AndroidUtils;

public class SearchEngineItem implements SearchEngine {

    public String suggestionUrl;
    public String urlTemplate;
    public String localUrlTemplate;
    public String queryParamName;
    public String defaultQuery;
    public String suggestTemplate;
    public String category;
    public String name;
    public LocaleValueMap nameMap;
    public String alias;
    public String key;

    public Checker condition;

    /**
     * 0 means no color; SearchEngineGridDialog then uses its theme fallback.
     */
    public int color = 0;

    public ArrayList<Checker> anyConditions = new ArrayList<Checker>();
    public ArrayList<Checker> allConditions = new ArrayList<Checker>();

    public boolean custom = false;

    public String getParam(String query) {
        if (AndroidUtils.isEmpty(queryParamName)) {
            return null;
        }

        try {
            Uri uri = Uri.parse(query);
            return uri.getQueryParameter(queryParamName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isAvailable() {
        if (allConditions.size() > 0) {
            for (Checker checker : allConditions) {
                if (!checker.matches()) {
                    return false;
                }
            }
        }

        if (anyConditions.size() == 0) {
            return true;
        }

        for (int i = 0; i < anyConditions.size(); i++) {
            if (anyConditions.get(i).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        // A nameMap takes priority over name; getRawName always returns the unlocalized name.
        return nameMap == null ? name : nameMap.getLocalizedValue();
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String buildUrl(String query) {
        if (AndroidUtils.isEmpty(query)) {
            // An empty query returns defaultQuery as it is, without escaping or formatting.
            if (defaultQuery != null) {
                return defaultQuery;
            }
            query = "";
        }

        // "%" is escaped first so the escapes added next are not escaped again; e.g. "a+b#"
        // becomes "a%2Bb%23" and "50%" becomes "50%25". Other characters, such as spaces, are left
        // as they are.
        query = query.replace("%", "%25");
        query = query.replace("#", "%23");
        query = query.replace("+", "%2B");
        query = query.replace("&", "%26");

        String template = this.urlTemplate;
        if (!AndroidUtils.isEmpty(localUrlTemplate)) {
            String name = UserAgentStore.getCurrentName();
            if (name != null && name.contains("(PC)")) {
                template = localUrlTemplate;
            }
        }
        // with more than one placeholder only the first one is filled
        int idx = template.indexOf("%s");
        // idx > 0 means a template that starts with "%s" falls through to String.format.
        if (idx > 0) {
            if (template.indexOf("%s", idx + 2) > 0) {
                // quoteReplacement keeps "$" and "\" in the query literal, and this path avoids
                // the MissingFormatArgumentException that String.format would throw for a second
                // "%s".
                template = template.replaceFirst("%s", Matcher.quoteReplacement(query));
                return template;
            }
        }
        template = String.format(template, query);
        return template;
    }

    @Override
    public int getColor() {
        return color;
    }

    public String formatSuggestion(String query) {
        // Returns null when there is no suggestion template. Unlike buildUrl, the query is
        // inserted without escaping.
        return suggestTemplate == null ? suggestTemplate : String.format(suggestTemplate, query);
    }

    public long getChildId() {
        throw new UnsupportedOperationException("");
    }

    public Bitmap getIcon() {
        return IconUtils.getDefaultIcon(this);
    }

    public String getText() {
        throw new UnsupportedOperationException("");
    }

    public String getTitle() {
        return getName();
    }

    public String getRawName() {
        return name;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isDefault() {
        // Without a condition, the engine is never the default.
        return condition != null ? condition.matches() : false;
    }
}
