// Stand-in for the markdown library's table plugin (not served): renders | table | rows.
package y8;

import android.content.Context;

import t8.e_2;

public class b_2 implements e_2.Plugin {
    public static b_2 l(Context context) {
        return new b_2();
    }

    @Override
    public void configure(e_2 renderer) {
        renderer.tables = true;
    }
}
