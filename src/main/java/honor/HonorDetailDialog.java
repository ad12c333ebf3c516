/*
 * Builds a dialog describing one honor: an icon greyed by progress, a title, a description, a
 * current progress/target line, and a confirm button that only dismisses. In completed mode, a
 * LevelHonor shows its highest reached level, with that level's threshold as the target.
 * Otherwise, a LevelHonor with two or three thresholds also shows, in a separate row, the levels
 * already reached below its current goal.
 */
package honor;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.GrayImageView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HonorDetailDialog extends StandardDialog {
    public HonorDetailDialog(Context context, HonorInfo honor, TaskContext taskContext) {
        // Opens in progress mode rather than completed mode.
        this(context, honor, false, taskContext);
    }

    public HonorDetailDialog(Context context, HonorInfo honor, boolean completed, TaskContext taskContext) {
        super(context, null, taskContext);
        String title = honor.getTitle();
        int icon = honor.getIcon();
        String desc = honor.getDescription();
        int target = honor.getTarget();
        // These defaults are kept for anything that is not a LevelHonor in completed mode, so a
        // LevelHonor in progress mode shows its next threshold as the target.
        float ratio = honor.getRatio();
        int progress = honor.getProgress();
        View editView = ThemeLayoutInflater.from(context).inflate(R.layout.foo_honor_dialog, null);

        boolean noAcquired = true;
        if (completed) {
            if (honor instanceof LevelHonor) {
                LevelHonor l = (LevelHonor) honor;
                icon = l.getAcquiredIcon();
                title = l.getAcquiredTitle();
                desc = l.getAcquiredDescription();
                target = l.getAcquiredScore();
                // Ratio is recomputed against the reached threshold: thresholds {100, 500, 1000}
                // with progress 1200 give target 1000 and ratio 1.2, which is clamped to 1 below.
                ratio = (float) progress / target;
            }
        } else {
            if (honor instanceof LevelHonor) {
                LevelHonor l = (LevelHonor) honor;
                int[] levels = l.getLevelThresholds();
                boolean gold = false;
                boolean silver = false;
                // With three thresholds, progress at or past the second shows levels one and two
                // as acquired, and progress past only the first shows level one; with two
                // thresholds, passing the first shows level one; other lengths show no acquired
                // row.
                if (levels.length == 3) {
                    if (progress >= levels[1]) {
                        gold = true;
                        silver = true;
                    } else if (progress >= levels[0]) {
                        silver = true;
                    }
                } else {
                    if (levels.length == 2 && progress >= levels[0]) {
                        silver = true;
                    }
                }

                if (silver) {
                    editView.findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                    editView.findViewById(R.id.tv_acquired_title).setVisibility(View.VISIBLE);
                    editView.findViewById(R.id.v_acquired).setVisibility(View.VISIBLE);
                    ((ImageView) editView.findViewById(R.id.iv_icon_acquired_1))
                            .setImageResource(l.getLevelIcons()[0]);
                    ((TextView) editView.findViewById(R.id.tv_title_acquired_1))
                            .setText(l.getLevelTitles()[0]);
                    // Marks the acquired row as visible, so the description below is not cut to
                    // two lines.
                    noAcquired = false;
                }

                if (gold) {
                    editView.findViewById(R.id.v_acquired_2).setVisibility(View.VISIBLE);
                    ((ImageView) editView.findViewById(R.id.iv_icon_acquired_2))
                            .setImageResource(l.getLevelIcons()[1]);
                    ((TextView) editView.findViewById(R.id.tv_title_acquired_2))
                            .setText(l.getLevelTitles()[1]);
                }
            }
        }

        GrayImageView iconView = (GrayImageView) editView.findViewById(R.id.iv_icon);
        iconView.setImageResource(icon);
        if (ratio != 0 || ratio != 1) {
            // A ratio above 1, such as progress beyond the target, is clamped before mapping.
            if (ratio > 1.0f) {
                ratio = 1.0f;
            }

            // Maps ratio 0..1 onto a grey rate from 0.92 down to 0.08: a ratio of 0.5 gives 0.92 -
            // 0.42 = 0.50.
            ratio = 0.92f - ratio * 0.84f;
        }

        iconView.setGrayRate(ratio);
        iconView.invalidate();
        ((TextView) editView.findViewById(R.id.tv_title)).setText(title);
        final TextView descTextView = (TextView) editView.findViewById(R.id.tv_desc);
        descTextView.setText(desc);
        // Without the acquired row, the description gets a fixed two lines.
        if (noAcquired) {
            descTextView.setLines(2);
        }
        ((TextView) editView.findViewById(R.id.tv_current)).setText(
                Html.fromHtml(ResourceUtil.getString(StringResources.current) + "："
                        + "<font color=\"#0288d1\">" + progress + "</font>"
                        + "/" + target));
        setBodyView(editView);
        setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

}
