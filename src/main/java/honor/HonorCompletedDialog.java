/*
 * Builds the dialog shown when an honor is reached, with its icon and title, or, for a LevelHonor,
 * the icon and title of the highest level reached. The negative button opens a HonorDetailDialog
 * in completed mode for the same honor. The positive button dismisses the dialog, then passes the
 * formatted share text to the ShareListener if one is set, or otherwise to ShareUtils.
 */
package honor;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.dialog.StandardDialog;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HonorCompletedDialog extends StandardDialog {
    public interface ShareListener {
        void onShare(String text);
    }

    ShareListener shareListener;

    public HonorCompletedDialog(final Context context, final HonorInfo honor, final TaskContext taskContext) {
        super(context, null, taskContext);
        String title = honor.getTitle();
        int icon = honor.getIcon();

        // A LevelHonor's plain title and icon describe the next level still to reach, so the
        // acquired level's title and icon are shown instead.
        if (honor instanceof LevelHonor) {
            LevelHonor l = (LevelHonor) honor;
            icon = l.getAcquiredIcon();
            title = l.getAcquiredTitle();
        }

        View editView = ThemeLayoutInflater.from(context).inflate(R.layout.foo_honor_completed_dialog, null);
        ((ImageView) editView.findViewById(R.id.iv_icon)).setImageResource(icon);
        ((TextView) editView.findViewById(R.id.tv_congratulations)).setText(StringResources.honor_completed_title);
        ((TextView) editView.findViewById(R.id.tv_title)).setText(title);
        setBodyView(editView);
        setNegativeButton(StringResources.action_detail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HonorDetailDialog(context, honor, true, taskContext).show();
            }
        });
        getPositiveButton().setTextColor(ResourceUtil.getColor2(R.color.text_warning));

        final String titleText = title;
        setPositiveButton(StringResources.show_off, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (shareListener != null) {
                    // The custom listener gets the text without the suffix that
                    // AndroidUtils.appendSuffix adds on the default share path.
                    shareListener.onShare(ResourceUtil.getFormattedString(StringResources.honor_share_text, titleText));
                } else {
                    ShareUtils.shareTextWithSubject(AndroidUtils.appendSuffix(ResourceUtil.getFormattedString(StringResources.honor_share_text, titleText)), null);
                }

            }
        });

    }

    /**
     * Returns this so it can be chained before show(); the listener is read at click time, not
     * when the dialog is built.
     */
    public HonorCompletedDialog setShareListener(ShareListener s) {
        this.shareListener = s;
        return this;
    }
}
