/*
 * Shared emphasis logic for a delimiter character that both opens and closes. compare decides how
 * many characters a matching pair of runs consumes. copyRange then wraps the nodes between the two
 * delimiter text nodes in an Emphasis node for one character or a StrongEmphasis node for two.
 */
package markdown.emphasis;

import node.Emphasis;
import node.Node;
import node.StrongEmphasis;
import node.Text;
import app.sequence.Span;
import app.sequence.SpanOps;

public abstract class EmphasisDelimiterProcessor implements SpanOps {

    private final char symbol;

    protected EmphasisDelimiterProcessor(char symbol) {
        this.symbol = symbol;
    }

    // Returns how many delimiter characters to use (1 or 2), or 0 if the runs do not match.
    @Override
    public int compare(Span open, Span end) {
        // Example: with the first clause false, an open offset of 1 and an end offset of 2 give 2
        // % 3 != 0 and a sum of 3, which is divisible by 3, so no match (0).
        if ((!open.isSpace() && !end.isEmpty())
                || end.getOffset() % 3 == 0 || (open.getOffset() + end.getOffset()) % 3 != 0) {
            // Runs of at least two characters on both sides use two characters; otherwise one.
            if (open.length() < 2 || end.length() < 2) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    @Override
    public char getOpenChar() {
        return this.symbol;
    }

    @Override
    public char getCloseChar() {
        return this.symbol;
    }

    @Override
    public int getLength() {
        return 1;
    }

    // Moves the nodes between the two delimiters into a new emphasis node.
    @Override
    public void copyRange(Text open, Text end, int count) {
        String symbol = String.valueOf(getCloseChar());
        Node emphasis;
        if (count == 1) {
            emphasis = new Emphasis(symbol);
        } else {
            emphasis = new StrongEmphasis(symbol + symbol);
        }
        // The next node is saved before each move so the walk follows the original siblings. If
        // end is never met, every later sibling is moved.
        Node from = open.getNext();
        while (from != null) {
            if (from != end) {
                Node next = from.getNext();
                emphasis.appendChild(from);
                from = next;
            } else {
                open.insertAfter(emphasis);
                return;
            }
        }
        open.insertAfter(emphasis);
    }

}
