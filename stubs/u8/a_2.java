// Stand-in for the markdown library's core plugin (not served): the basic markdown, always rendered.
package u8;

import t8.e_2;

public class a_2 implements e_2.Plugin {
    public static a_2 r() {
        return new a_2();
    }

    @Override
    public void configure(e_2 renderer) {
    }
}
