// Stand-in for the in-app review library's factory (not served).
package y6;

import android.content.Context;

public class d_2 {
    public static c_2 a(Context context) {
        return new c_2();
    }
}
