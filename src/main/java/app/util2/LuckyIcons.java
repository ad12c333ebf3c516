/*
 * Maps an app-kind code to a drawable resource id, giving codes 1, 2, 3, 5, 6 and 7 each their own
 * drawable.
 */
package app.util2;

import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class LuckyIcons {
    public static int luckyIconRes(int appKind) {
        if (appKind == 7) {
            return R.drawable.home_lucky_camera;
        } else if (appKind == 1) {
            return R.drawable.home_lucky_music;
        } else if (appKind == 6) {
            return R.drawable.home_lucky_pic;
        } else if (appKind == 5) {
            return R.drawable.home_lucky_video;
        } else if (appKind == 2) {
            return R.drawable.home_lucky_number;
        } else if (appKind == 3) {
            return R.drawable.home_lucky_web;
        }
        // Any other code, including 4, returns 0.
        return 0;
    }
}
