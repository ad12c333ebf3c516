/*
 * Binds the shared emphasis delimiter logic to the asterisk character.
 */
package markdown.emphasis;

public class AsteriskEmphasis extends EmphasisDelimiterProcessor {

    public AsteriskEmphasis() {
        super('*');
    }

}
