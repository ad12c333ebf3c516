// Stand-in for Markwon's TeX formula plugin (io.noties.markwon:ext-latex): its jlatexmath typesetter
// loads its fonts from the app's assets and starts from a provider in the merged manifest, neither of
// which this build has. The same plugin API on the real Markwon core: each $$...$$ formula (found by
// MarkwonInlineParserPlugin when inlines are enabled, as in the real module) is shown as its TeX source
// in the inline code style.
package io.noties.markwon.ext.latex;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.spans.CodeSpan;
import io.noties.markwon.inlineparser.InlineProcessor;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;

import org.commonmark.node.CustomNode;
import org.commonmark.node.Node;

import java.util.regex.Pattern;

public class JLatexMathPlugin extends AbstractMarkwonPlugin {
    /** Sets the options. */
    public interface BuilderConfigure {
        void configureBuilder(Builder builder);
    }

    /** Options of the plugin. */
    public static class Builder {
        boolean inlinesEnabled;

        /** Whether $$...$$ inside a paragraph is a formula too. */
        public Builder inlinesEnabled(boolean inlinesEnabled) {
            this.inlinesEnabled = inlinesEnabled;
            return this;
        }
    }

    /** A formula's TeX source. */
    static class Formula extends CustomNode {
        final String latex;

        Formula(String latex) {
            this.latex = latex;
        }
    }

    static class FormulaProcessor extends InlineProcessor {
        private static final Pattern RE = Pattern.compile("(\\${2})([\\s\\S]+?)\\1");

        @Override
        public char specialCharacter() {
            return '$';
        }

        @Override
        protected Node parse() {
            String latex = match(RE);
            return latex == null ? null : new Formula(latex.substring(2, latex.length() - 2));
        }
    }

    private final Builder builder = new Builder();

    public static JLatexMathPlugin create(float textSize, BuilderConfigure configure) {
        JLatexMathPlugin plugin = new JLatexMathPlugin();
        configure.configureBuilder(plugin.builder);
        return plugin;
    }

    @Override
    public void configure(Registry registry) {
        if (builder.inlinesEnabled) {
            registry.require(MarkwonInlineParserPlugin.class).factoryBuilder().addInlineProcessor(new FormulaProcessor());
        }
    }

    @Override
    public void configureVisitor(MarkwonVisitor.Builder visitorBuilder) {
        visitorBuilder.on(Formula.class, (visitor, formula) -> {
            int start = visitor.length();
            visitor.builder().append(formula.latex.replace('\n', ' ').trim());
            visitor.setSpans(start, new CodeSpan(visitor.configuration().theme()));
        });
    }
}
