/*
 * Binds the shared emphasis delimiter logic to the underscore character.
 */
package markdown.emphasis;

public class UnderscoreEmphasis extends EmphasisDelimiterProcessor {

    public UnderscoreEmphasis() {
        super('_');
    }

}
