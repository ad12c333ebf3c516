/*
 * Builds a node tree from a token stream without any HTML nesting rules. initRoot must run first,
 * because it pushes the document onto the element stack that every insert method relies on. After
 * that, process routes each token to one insert method. Each insert appends the new node under the
 * element on top of the stack. Start tags that are not self-closing are pushed onto the stack, and
 * end tags pop it back to the nearest open element with the same name.
 */
package app.parse.html;

public class XmlTreeBuilder extends TreeBuilder {
    private void insertNode(org.jsoup.nodes.Node node) {
        currentElement().appendChild(node);
    }

    /**
     * Searches from the top of the stack for the nearest open element whose node name equals the
     * end tag's name. If nothing matches, the end tag is ignored and the stack is unchanged.
     * Otherwise the match and everything opened above it are removed: stack [doc, a, b, c] with
     * end tag b becomes [doc, a], which also closes c.
     */
    private void popElement(Token.EndTag endTag) {
        org.jsoup.nodes.Element firstFound = null;
        String name = endTag.name();
        for(int pos = stack.size() - 1; pos >= 0; pos--) {
            org.jsoup.nodes.Element next = stack.get(pos);
            if(next.nodeName().equals(name)) {
                firstFound = next;
                break;
            }
        }
        if(firstFound == null)
            return;

        // Pops from the top down and stops on identity with the element found, so an older open
        // element with the same name stays on the stack.
        for(int pos = stack.size() - 1; pos >= 0; pos--) {
            org.jsoup.nodes.Element next = stack.get(pos);
            stack.remove(pos);
            if(next == firstFound)
                break;
        }
    }

    @Override protected void initRoot(String baseUri, String defaultNamespace, ParseSettings settings) {
        super.initRoot(baseUri, defaultNamespace, settings);
        // the document is the root of the element stack and is written out as xml
        stack.add(doc);
        doc.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);

    }

    @Override
    protected boolean process(Token token) {
        // start tag, end tag, doctype, comment, character, eof
        switch (token.type) {
            case Comment:
                insertComment(token.asComment());
                break;
            case Character:
                insertCharacter(token.asCharacter());
                break;
            case Doctype:
                insertDoctype(token.asDoctype());
                break;
            case StartTag:
                insertStartTag(token.asStartTag());
                break;
            case EndTag:
                popElement(token.asEndTag());
                break;
            case EOF:
                break;
            default:
                helper.Validate.fail("Unexpected token type: " + token.type);
        }
        return true;
    }

    /**
     * The tag is looked up from the raw start-tag name, and the new element is attached before the
     * self-closing check. Only non-self-closing elements are pushed, so content that follows nests
     * inside them until a matching end tag arrives.
     */
    org.jsoup.nodes.Element insertStartTag(Token.StartTag startTag) {
        Tag tag = Tag.valueOf(startTag.name());

        org.jsoup.nodes.Element el = new org.jsoup.nodes.Element(tag, baseUri, startTag.attributes);
        insertNode(el);
        if(startTag.isSelfClosing()) {
            tokeniser.acknowledgeSelfClosingFlag();
            // an unknown tag written self-closing is remembered as self-closing
            if(!tag.isKnownTag()) {
                tag.setSelfClosing();
            }
            return el;
        }
        else
            stack.add(el);
        return el;
    }

    void insertCharacter(Token.Character token) {
        org.jsoup.nodes.TextNode node;
        // characters in xml
        node = new org.jsoup.nodes.TextNode(token.getData(), baseUri);
        insertNode(node);
    }

    void insertComment(Token.Comment token) {
        org.jsoup.nodes.Comment comment = new org.jsoup.nodes.Comment(token.getData(), baseUri);
        org.jsoup.nodes.Node insert = comment;
        // Bogus comments whose data starts with '!' or '?' and is longer than one character are
        // reparsed with the XML parser. The characters between the first and last are parsed, and
        // the first child's tag name and attributes become an XmlDeclaration. Its boolean records
        // whether the data began with '!'. Any other comment is inserted unchanged.
        if (token.bogus) {
            String data = comment.getData();
            if (data.length() > 1 && (data.startsWith("!") || data.startsWith("?"))) {
                org.jsoup.nodes.Element el = api.Markup.parse("" + data.substring(1, data.length() - 1) + "", baseUri, Parser.xmlParser()).child(0);
                org.jsoup.nodes.XmlDeclaration xmlDecl = new org.jsoup.nodes.XmlDeclaration(el.tagName(), insert.baseUri(), data.startsWith("!"));
                xmlDecl.attributes().addAll(el.attributes());
                insert = xmlDecl;
            }
        }
        insertNode(insert);
    }

    void insertDoctype(Token.Doctype token) {
        org.jsoup.nodes.DocumentType doctypeNode = new org.jsoup.nodes.DocumentType(token.getName(), token.getPublicIdentifier(), token.getSystemIdentifier(), baseUri);
        insertNode(doctypeNode);
    }
}
