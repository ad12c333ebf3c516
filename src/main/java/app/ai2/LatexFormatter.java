/*
 * Rewrites math delimiters in text to double dollars: \[...\], \(...\) and single-dollar spans
 * each become $$...$$ with the inner text trimmed, leaving one delimiter style.
 */
package app.ai2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LatexFormatter {

    public static String format(String content) {
        // Null and empty input are returned unchanged.
        if (content == null || content.isEmpty()) return content;

        StringBuilder sb = new StringBuilder(content);

        // \[...\]  →  $$...$$
        sb = new StringBuilder(wrapMatches(sb.toString(),
            "\\\\\\[(.*?)\\\\\\]"));

        // \(...\)  →  $$...$$
        sb = new StringBuilder(wrapMatches(sb.toString(),
            "\\\\\\((.*?)\\\\\\)"));

        // $...$  →  $$...$$  (not escaped \$, not already $$)
        sb = new StringBuilder(wrapInlineDollars(sb.toString()));

        return sb.toString();
    }

    private static String wrapMatches(String content, String regex) {
        // DOTALL lets a formula span lines, and the lazy group stops at the nearest closing
        // delimiter.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String inner = matcher.group(1);
            if (inner != null) {
                String replacement = "$$" + inner.trim() + "$$";
                // quoteReplacement is needed because "$" is special in replacement strings.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private static String wrapInlineDollars(String content) {
        // Match inline $...$ but not already wrapped $$...$$ and not escaped \$
        Pattern pattern = Pattern.compile("(?<!\\\\)(?<!\\$)\\$((?!\\$).*?)\\$(?!\\$)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);

        StringBuffer buffer = new StringBuffer();
        // The lookarounds reject a $ preceded by a backslash or $ and a closing $ followed by $,
        // so "$x$" becomes "$$x$$" while "$$x$$" is left as it is.
        while (matcher.find()) {
            String inner = matcher.group(1);
            if (inner != null) {
                String replacement = "$$" + inner.trim() + "$$";
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
