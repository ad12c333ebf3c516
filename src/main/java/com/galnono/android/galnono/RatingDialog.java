/*
 * Shows five star images filled up to the stored app rating and saves the rating the user taps. A
 * tap on the fifth star opens the app's market listing. If that opens while the main window is
 * shown, the UI collapses to its icon. Any lower star opens a feedback prompt whose confirm button
 * sends feedback email. `getDialogView` inflates the layout once and reuses it.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeLayoutInflater;

import app.model.TaskContext;

import app.util2.EmailUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;

public class RatingDialog extends BaseDialog {


    /**
     * Star views in order: position i holds star i+1.
     */
    List<ImageView> starViews;

    /**
     * Read from settings to draw the initial stars. The click handler uses its own local `rating`
     * taken from the tag.
     */
    int rating ;

    public RatingDialog(Context context, TaskContext taskContext) {
        super(context, taskContext);
        starViews = new ArrayList<>();
        starViews.add((ImageView)dialogView.findViewById(R.id.iv_star1));
        starViews.add((ImageView)dialogView.findViewById(R.id.iv_star2));
        starViews.add((ImageView)dialogView.findViewById(R.id.iv_star3));
        starViews.add((ImageView)dialogView.findViewById(R.id.iv_star4));
        starViews.add((ImageView)dialogView.findViewById(R.id.iv_star5));

        rating = AppSettings2.getInstance().getAppRateStar();
        int index = 0;
        for(ImageView iv : starViews) {
            index++;

            // With a stored rating of 3, stars 1 to 3 get `smash_star` and stars 4 and 5 get
            // `toolbar_star`. A rating of 0 leaves every star unfilled.
            if(index <= rating) {
                iv.setImageResource(R.drawable.smash_star);
            } else {
                iv.setImageResource(R.drawable.toolbar_star);
            }

            // The tag carries the 1-based star number that the shared-shape click handler reads
            // back.
            iv.setTag(index);
            iv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int rating = (int)v.getTag();
                    AppSettings2.getInstance().setAppRateStar(rating);
                    dismiss();
                    if (rating >= 5) {
                        // The switch to the icon happens only when `openInMarket` reports success.
                        if (PackageUtils.openInMarket(FooApp.context, FooApp.context.getPackageName(), null, null)) {
                            if (!FooApp.isMainWindowHidden) {
                                FVMainUIService.getInstance().switchToIcon(true);
                                FVMainUIService.getInstance().updateRemoteIcon();
                            }
                        }
                    } else {
                        // The prompt is built on the application context and reuses this dialog's
                        // task context.
                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.menu_feedback), ResourceUtil.getString(R.string.guide_email_for_help), taskContext);
                        dialog.setDefaultNegativeButton();
                        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                EmailUtils.sendFeedback(FooApp.context);
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    public View getDialogView() {
        // Inflated on first call only; later calls return the same view.
        if (dialogView == null) {
            dialogView = ThemeLayoutInflater.from(mContext).inflate(R.layout.support_us_dialog, null);
        }
        return dialogView;
    }
}
