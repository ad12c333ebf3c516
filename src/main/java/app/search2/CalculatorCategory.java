/*
 * Turns a search keyword into a calculator result and keeps a short history of recent results
 * across runs. search evaluates the text with ExpressionParser, returns the new result followed by
 * the stored history, and remembers the new entry as pending. saveHistory later moves that pending
 * entry to the front of the history and writes it to the "calculator_history" preference. History
 * entries are stored as text|title pairs, each followed by a semicolon.
 */
package app.search2;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.task.CancelChecker;
import app.sort.ChildItem;
import app.util2.ExpressionParser;
import app.util2.ResourceUtil;

public abstract class CalculatorCategory extends BaseCategory {
    /**
     * Loaded once when the class initializes and shared by all instances. saveHistory trims it by
     * one entry when it grows past 10.
     */
    private static List history = new ArrayList();
    /**
     * The result of the latest successful search, waiting for saveHistory; null before any search
     * and after each save.
     */
    private static HistoryEntry pendingEntry = null;

    static {
        String hisStr = AppSettings2.getInstance().getStringPref("calculator_history", "");
        if (!hisStr.isEmpty()) {
            history = HistoryEntry.deserialize(hisStr);
        }
    }

    public CalculatorCategory(int groupId) {
        super(groupId);
    }

    @Override // app.search2.BaseCategory
    public String getKey() {
        return "expression";
    }

    @Override // app.search2.BaseCategory
    public String getLabel(int totalCount) {
        return ResourceUtil.getString(R.string.calculator);
    }

    @Override // app.search2.BaseCategory
    public boolean isSelectable() {
        return false;
    }

    @Override
    public List search(String text, CancelChecker cc) {
        List matches = new ArrayList();
        HistoryEntry entry;
        try {
            // Any RuntimeException from parsing returns null rather than an empty list, and leaves
            // pendingEntry unchanged.
            double result = new ExpressionParser(text).parse();
            String resultStr = "" + result;
            // Whole results drop the decimal part: 3.0 becomes "3" while 2.5 stays "2.5". A value
            // beyond int range, such as 1e10, fails the cast check and stays "1.0E10".
            if (result == ((double) ((int) result))) {
                resultStr = "" + ((int) result);
            }
            entry = new HistoryEntry(text, resultStr);
            if (HistoryEntry.titleOf(entry) != null) {
                matches.add(entry);
            }
        } catch (RuntimeException e) {
            return null;
        }
        matches.addAll(history);
        pendingEntry = entry;
        return matches;
    }

    public static void saveHistory() {
        if (pendingEntry == null) {
            return;
        }
        // The new entry goes first. When the list then exceeds 10, the last, oldest entry is
        // removed, so 11 entries shrink back to 10.
        history.add(0, pendingEntry);
        pendingEntry = null;
        if (history.size() > 10) {
            history.remove(history.size() - 1);
        }
        AppSettings2.getInstance().setStringPref("calculator_history", HistoryEntry.serialize(history));
    }

    public static class HistoryEntry implements ChildItem {
        private String text;
        private String title;

        public HistoryEntry(String text, String title) {
            this.text = text;
            this.title = title;
        }

        private static HistoryEntry parseEntry(String entryStr) {
            // Splits at the first "|" only, so the title may itself contain "|"; a string with no
            // "|" throws IllegalArgumentException.
            String[] parts = entryStr.split("\\|", 2);
            if (parts.length == 2) {
                return new HistoryEntry(parts[0], parts[1]);
            }
            throw new IllegalArgumentException("Invalid string format");
        }

        private static String joinEntries(List entries) {
            StringBuilder sb = new StringBuilder();
            for (Object entry : entries) {
                sb.append(entry.toString());
                sb.append(";");
            }
            return sb.toString();
        }

        private static List splitEntries(String entriesStr) {
            List entries = new ArrayList();
            // Empty segments are skipped; every other segment must parse as an entry.
            for (String s : entriesStr.split(";")) {
                if (!s.isEmpty()) {
                    entries.add(parseEntry(s));
                }
            }
            return entries;
        }

        @Override // app.sort.ChildItem
        public long getChildId() {
            // Uses Object.hashCode, since HistoryEntry does not override it, so two instances with
            // equal text get different ids.
            return hashCode();
        }


        @Override // app.sort.ChildItem
        public String getText() {
            return this.text;
        }

        @Override // app.sort.ChildItem
        public String getTitle() {
            return this.title;
        }

        @Override
        public String toString() {
            // This text, "|", title form is what parseEntry reads back.
            return this.text + "|" + this.title;
        }

        static String titleOf(HistoryEntry entry) {
            return entry.title;
        }

        static String serialize(List entries) {
            return joinEntries(entries);
        }

        static List deserialize(String entriesStr) {
            return splitEntries(entriesStr);
        }
    }
}
