// Stand-in for the markdown-to-TextView library used by the AI chat (not served): renders a markdown
// subset (headings, bold, italic, strikethrough, inline and fenced code, links, lists, quotes, tables and
// TeX formulas, which are shown as source in monospace) through android.text.Html.
package t8;

import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class e_2 {
    /** A feature added to the renderer. */
    public interface Plugin {
        void configure(e_2 renderer);
    }

    public boolean tables, linkify, latex, latexInline;

    public static Builder a(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final List<Plugin> plugins = new ArrayList<>();

        public Builder a(Plugin plugin) {
            plugins.add(plugin);
            return this;
        }

        public e_2 build() {
            e_2 renderer = new e_2();
            for (Plugin p : plugins) p.configure(renderer);
            return renderer;
        }
    }

    /** Shows the markdown in the view. */
    public void b(TextView view, String markdown) {
        view.setText(Html.fromHtml(toHtml(markdown == null ? "" : markdown), Html.FROM_HTML_MODE_COMPACT));
        if (linkify) Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String inline(String s) {
        s = escape(s);
        if (latex && latexInline) s = s.replaceAll("\\$\\$(.+?)\\$\\$|\\$([^$\\s][^$]*?)\\$", "<tt>$1$2</tt>");
        return s.replaceAll("`([^`]+)`", "<tt>$1</tt>")
                .replaceAll("\\*\\*(.+?)\\*\\*|__(.+?)__", "<b>$1$2</b>")
                .replaceAll("(?<![*\\w])\\*(?!\\s)(.+?)\\*|(?<!\\w)_(?!\\s)(.+?)_(?!\\w)", "<i>$1$2</i>")
                .replaceAll("~~(.+?)~~", "<del>$1</del>")
                .replaceAll("!?\\[([^\\]]*)\\]\\(([^)\\s]+)[^)]*\\)", "<a href=\"$2\">$1</a>");
    }

    String toHtml(String md) {
        StringBuilder out = new StringBuilder();
        String fence = null;
        for (String line : md.split("\n", -1)) {
            String t = line.trim();
            if (fence != null) {
                if (t.startsWith(fence)) fence = null;
                else out.append("<tt>").append(escape(line).replace(" ", "&nbsp;")).append("</tt><br>");
                continue;
            }
            if (t.startsWith("```") || (latex && t.startsWith("$$") && (t.length() < 4 || !t.endsWith("$$")))) {
                fence = t.substring(0, t.startsWith("```") ? 3 : 2);
                continue;
            }
            java.util.regex.Matcher m;
            if ((m = java.util.regex.Pattern.compile("^(#{1,6})\\s+(.*)").matcher(t)).find()) {
                out.append("<h").append(m.group(1).length()).append('>').append(inline(m.group(2)))
                        .append("</h").append(m.group(1).length()).append('>');
            } else if (latex && t.length() > 4 && t.startsWith("$$") && t.endsWith("$$")) {
                out.append("<tt>").append(escape(t.substring(2, t.length() - 2))).append("</tt><br>");
            } else if (tables && t.startsWith("|")) {
                if (t.matches("\\|[\\s:|-]+\\|?")) continue; // header separator row
                String[] cells = t.replaceAll("^\\||\\|$", "").split("\\|");
                for (int i = 0; i < cells.length; i++) out.append(i > 0 ? " | " : "").append(inline(cells[i].trim()));
                out.append("<br>");
            } else if ((m = java.util.regex.Pattern.compile("^([-*+]|\\d+[.)])\\s+(.*)").matcher(t)).find()) {
                String indent = line.substring(0, line.indexOf(t.charAt(0))).replace(" ", "&nbsp;");
                out.append(indent).append(m.group(1).matches("\\d.*") ? m.group(1) : "•").append(' ')
                        .append(inline(m.group(2))).append("<br>");
            } else if (t.startsWith(">")) {
                out.append("<blockquote>").append(inline(t.replaceFirst("^>\\s?", ""))).append("</blockquote>");
            } else if (t.matches("([-*_]\\s*){3,}")) {
                out.append("<br>――――<br>");
            } else {
                out.append(inline(line)).append("<br>");
            }
        }
        return out.toString();
    }
}
