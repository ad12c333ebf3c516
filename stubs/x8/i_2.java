// Stand-in for the markdown library's TeX formula plugin (not served, and no TeX typesetter runs here):
// $$ blocks, and $ inlines when enabled, are shown as their source in monospace.
package x8;

import t8.e_2;

public class i_2 implements e_2.Plugin {
    /** Options of the plugin. */
    public static class c_2 {
        boolean inlines;

        /** Whether $...$ inside a line is a formula too. */
        public c_2 h(boolean enabled) {
            inlines = enabled;
            return this;
        }
    }

    /** Sets the options. */
    public interface d_2 {
        void a(c_2 builder);
    }

    private final c_2 options = new c_2();

    public static i_2 r(float textSize, d_2 configure) {
        i_2 plugin = new i_2();
        configure.a(plugin.options);
        return plugin;
    }

    @Override
    public void configure(e_2 renderer) {
        renderer.latex = true;
        renderer.latexInline = options.inlines;
    }
}
