/*
 * Matches app entries through AppCache.isWorkflowEntry and all other items through
 * ArrayUtils.contains on their filter text, both using the current keyword.
 */
package file.filter;

import app.item.AppEntry;
import app.item.ExtraItem;
import app.util2.AppCache;
import app.util2.ArrayUtils;

public class KeywordFilter implements FileFilter {
    protected String keyword;

    public KeywordFilter() {
        this(null);
    }

    public KeywordFilter(String text) {
        keyword = text;
    }

    @Override
    public boolean accept(ExtraItem entry) {
        if (entry instanceof AppEntry) {
            return AppCache.isWorkflowEntry(((AppEntry) entry).getAppInfo(), keyword);
        }
        return ArrayUtils.contains(entry.getTextForFilter(), keyword, true);
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Only this setter lowercases; the constructor stores the text unchanged, and null stays null.
     */
    public void setKeyword(String word) {
        keyword = word != null ? word.toLowerCase() : null;
    }

}
