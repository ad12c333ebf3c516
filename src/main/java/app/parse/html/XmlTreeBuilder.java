package app.parse.html;

public class XmlTreeBuilder extends TreeBuilder {
    private void insertNode(org.jsoup.nodes.k_2 node) {
        currentElement().M(node);
    }

    private void popElement(Token.EndTag endTag) {
        org.jsoup.nodes.h_2 firstFound = null;
        String name = endTag.name();
        for(int pos = stack.size() - 1; pos >= 0; pos--) {
            org.jsoup.nodes.h_2 next = stack.get(pos);
            if(next.s().equals(name)) {
                firstFound = next;
                break;
            }
        }
        if(firstFound == null)
            return;

        for(int pos = stack.size() - 1; pos >= 0; pos--) {
            org.jsoup.nodes.h_2 next = stack.get(pos);
            stack.remove(pos);
            if(next == firstFound)
                break;
        }
    }

    @Override protected void initRoot(String baseUri, String defaultNamespace, ParseSettings settings) {
        super.initRoot(baseUri, defaultNamespace, settings);
        // the document is the root of the element stack and is written out as xml
        stack.add(doc);
        doc.n0().k(org.jsoup.nodes.f_2.a_2.a_3.xml);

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

    org.jsoup.nodes.h_2 insertStartTag(Token.StartTag startTag) {
        Tag tag = Tag.valueOf(startTag.name());

        org.jsoup.nodes.h_2 el = new org.jsoup.nodes.h_2(tag, baseUri, startTag.attributes);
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
        org.jsoup.nodes.l_2 node;
        // characters in xml
        node = new org.jsoup.nodes.l_2(token.getData(), baseUri);
        insertNode(node);
    }

    void insertComment(Token.Comment token) {
        org.jsoup.nodes.d_2 comment = new org.jsoup.nodes.d_2(token.getData(), baseUri);
        org.jsoup.nodes.k_2 insert = comment;
        if (token.bogus) {
            String data = comment.K();
            if (data.length() > 1 && (data.startsWith("!") || data.startsWith("?"))) {
                org.jsoup.nodes.h_2 el = api.Markup.parse("" + data.substring(1, data.length() - 1) + "", baseUri, Parser.xmlParser()).R(0);
                org.jsoup.nodes.m_2 xmlDecl = new org.jsoup.nodes.m_2(el.k0(), insert.f(), data.startsWith("!"));
                xmlDecl.e().a(el.e());
                insert = xmlDecl;
            }
        }
        insertNode(insert);
    }

    void insertDoctype(Token.Doctype token) {
        org.jsoup.nodes.g_2 doctypeNode = new org.jsoup.nodes.g_2(token.getName(), token.getPublicIdentifier(), token.getSystemIdentifier(), baseUri);
        insertNode(doctypeNode);
    }
}
