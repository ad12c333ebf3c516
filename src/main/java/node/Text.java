package node;

/** Literal text. */
public class Text extends Node {
    private final String literal;

    public Text(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}
