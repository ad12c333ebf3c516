package parser;

/**
 * One token of JSON text. Types: -1 end of input, 0 a value (String, Long, Double, Boolean or
 * null), 1 '{', 2 '}', 3 '[', 4 ']', 5 ',', 6 ':'.
 */
public class Token
{
    public final int type;
    public final Object value;

    public Token(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return type == 0 ? String.valueOf(value) : type == -1 ? "end of input" : String.valueOf("{}[],:".charAt(type - 1));
    }
}
