package node;

/** Strongly emphasised children, written with the two-character delimiter. */
public class StrongEmphasis extends Node {
    private final String delimiter;

    public StrongEmphasis(String delimiter) {
        this.delimiter = delimiter;
    }
}
