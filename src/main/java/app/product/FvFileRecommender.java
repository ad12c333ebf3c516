package app.product;

import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import callback.DismissListener2;

/**
 * Points users at the separate file manager app: a menu row, a dot on the screenshot save button
 * until the prompt was seen once, and the prompt itself (shown by itself once).
 */
public class FvFileRecommender {
    static final String PACKAGE = "com.galnono.android.galnono.fvfile";

    /** Not in that app itself, not installed yet, and recommending is allowed on this build. */
    public static boolean shouldShowRecommendation() {
        return !FooApp.isFvFile && !PackageUtils.isPackageInstalled(FooApp.context, PACKAGE) && RecommendCheck.needsCheck();
    }

    public static boolean canShowPoint() {
        return shouldShowRecommendation() && !AppSettings2.getInstance().getBoolean("fvfile_recommend_seen", false);
    }

    public static boolean canAutoShow() {
        return canShowPoint();
    }

    public static void show() {
        showDialog(false, 0, null);
    }

    /**
     * The prompt with a download button (the store page). auto marks a prompt the app raised by
     * itself; from tells where (2 = screenshot save); onDismiss runs when the prompt closes.
     */
    public static void showDialog(boolean auto, int from, final Runnable onDismiss) {
        AppSettings2.getInstance().setBooleanPref("fvfile_recommend_seen", true);
        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.app_name_fvfile),
                ResourceUtil.getString(R.string.recommend_fvfile_msg), FooApp.uiCreator);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.action_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GalnonoProduct.openProduct(PACKAGE);
            }
        });
        if (onDismiss != null) {
            dialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    onDismiss.run();
                }
            });
        }
        dialog.show();
    }
}
