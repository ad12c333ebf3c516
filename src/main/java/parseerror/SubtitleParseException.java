package parseerror;

/**
 * A subtitle file that could not be read as its format.
 */
public class SubtitleParseException extends Exception {
    public SubtitleParseException(String message) {
        super(message);
    }
}
