package markdown.scanner;

/**
 * Backslash escapes: an ASCII punctuation character after a backslash stands for itself.
 */
public abstract class EscapeScanner {
    public static boolean isEscapable(CharSequence s, int index) {
        return index < s.length() && "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(s.charAt(index)) >= 0;
    }
}
