package parser;

/**
 * A failed parse: the position in the input, the kind (1 unexpected token, 2 I/O error, 3 bad
 * character) and the token, character or exception met there.
 */
public class ParseException2 extends Exception
{
    public final int position;
    public final int errorType;
    public final Object unexpected;

    public ParseException2(int position, int errorType, Object unexpected)
    {
        super("JSON error " + errorType + " at " + position + ": " + unexpected);
        this.position = position;
        this.errorType = errorType;
        this.unexpected = unexpected;
    }
}
