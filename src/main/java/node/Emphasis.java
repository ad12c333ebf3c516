package node;

/** Emphasised children, written with the one-character delimiter. */
public class Emphasis extends Node {
    private final String delimiter;

    public Emphasis(String delimiter) {
        this.delimiter = delimiter;
    }
}
