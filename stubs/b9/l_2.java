// Stand-in for the markdown library's linkify plugin (not served): makes bare URLs and e-mail addresses
// clickable.
package b9;

import t8.e_2;

public class l_2 implements e_2.Plugin {
    public static l_2 l() {
        return new l_2();
    }

    @Override
    public void configure(e_2 renderer) {
        renderer.linkify = true;
    }
}
