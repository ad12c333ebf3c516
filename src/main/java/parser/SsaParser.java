package parser;

/**
 * SubStation Alpha: the same [Events] layout as ASS (its Format line starts with "Marked").
 */
public class SsaParser extends AssParser {
}
