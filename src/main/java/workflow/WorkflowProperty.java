/*
 * Holds one workflow property record, with the keywords kept as a single colon-separated string.
 * That string is exposed as space-separated display text or as a list, and setKeywordList rebuilds
 * it from a list. loadFromDb and saveToDb map the id, name, user, user id, version, description,
 * keywords, version state and reject reason to BinaryBundle keys. altName, order, rank,
 * reviewState and priority are neither read nor written by these two methods.
 */
package workflow;

import java.util.ArrayList;
import java.util.List;

import app.util2.BinaryBundle;

public class WorkflowProperty {
    public int propertyId;
    public String propertyName;
    public String userName;
    public int userId;
    public int version;
    public String description;
    private String keywords;
    public String rejectReason;

    // state of the version
    public int versionState;
    public String altName;
    public int order;
    public int rank;
    public int reviewState;
    public int priority;

    public String getKeywordsText() {
        // Swaps every colon for a space, so "a:b" shows as "a b". Null keywords give an empty
        // string.
        if (keywords != null)
            return keywords.replaceAll(":", " ");

        return "";

    }

    public String getKeywords() {
        return keywords;
    }

    public List getKeywordList() {
        // Splits on colons, so "a:b" becomes [a, b]. An empty string gives a one-element list
        // [""], and null keywords give null rather than an empty list.
        if (keywords != null) {
            String[] parts = keywords.split(":");

            List<String> list = new ArrayList<String>();
            for (int i = 0; i < parts.length; i++)
                list.add(parts[i]);

            return list;
        }

        return null;
    }

    public void loadFromDb(BinaryBundle bundle) {
        // The second argument is the default used when the key is absent. Each Integer result is
        // unboxed into an int field.
        propertyId = (Integer) bundle.get("wf_property_id", 0);
        propertyName = (String) bundle.get("wf_property_name", null);
        userName = (String) bundle.get("wf_property_user", null);
        version = (Integer) bundle.get("wf_property_version", 0);
        description = (String) bundle.get("wf_property_desc", null);
        keywords = (String) bundle.get("wf_property_keywords", null);
        versionState = (Integer) bundle.get("wf_property_version_state", 0);
        userId = (Integer) bundle.get("wf_property_user_id", 0);
        rejectReason = (String) bundle.get("wf_property_rej_reason", null);
    }

    public void saveToDb(BinaryBundle bundle) {
        // The keys here mirror those in loadFromDb; the write order differs but does not matter,
        // since values are looked up by key.
        bundle.putInt("wf_property_id", propertyId);
        bundle.putString("wf_property_name", propertyName);
        bundle.putString("wf_property_user", userName);
        bundle.putInt("wf_property_user_id", userId);
        bundle.putInt("wf_property_version", version);
        bundle.putString("wf_property_desc", description);
        bundle.putString("wf_property_keywords", keywords);
        bundle.putInt("wf_property_version_state", versionState);
        bundle.putString("wf_property_rej_reason", rejectReason);
    }

    public void setKeywords(String kw) {
        keywords = kw;
    }

    /**
     * A null or empty list stores null, one element is stored as is, and [a, b, c] becomes
     * "a:b:c". A tag that contains ':' comes back from getKeywordList as two entries.
     */
    public void setKeywordList(List list) {
        if (list == null || list.size() == 0)
            keywords = null;
        else if (list.size() == 1) {
            keywords = (String) list.get(0);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append((String) list.get(0));
            for (int i = 1; i < list.size(); i++) {
                sb.append(":");
                sb.append((String) list.get(i));
            }

            keywords = sb.toString();
        }

    }
}
