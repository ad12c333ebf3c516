/*
 * Shows a dialog describing a function: its label, up to three numbered argument descriptions and
 * an output description, all taken from a Descriptor. The constructor stores the name and
 * descriptor, then fills the inflated body and hides every section the descriptor leaves empty;
 * with no descriptor only the name is shown.
 */
package app.picker2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;

import workflow2.Descriptor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CommentDialog extends StandardDialog {
    TextView arg1View;
    TextView arg2View;
    TextView arg3View;
    Descriptor comment;
    TextView funcTitleView;
    TextView funcView;
    String funcName;
    TextView outputView;

    TextView outputTitleView;
    TextView argTitleView;

    /**
     * comment and funcName are assigned before fillContent runs, since it reads both.
     */
    public CommentDialog(Context context, String name, Descriptor comment, TaskContext scenario) {
        super(context, name, scenario);
        this.comment = comment;
        this.funcName = name;
        fillContent();
    }

    private void fillContent() {
        View contentView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_comment_dlg, null);
        setBodyView(contentView);
        funcTitleView = (TextView) contentView.findViewById(R.id.cmt_func_title);
        argTitleView = (TextView) contentView.findViewById(R.id.cmt_arg_title);
        outputTitleView = (TextView) contentView.findViewById(R.id.cmt_output_title);
        funcView = (TextView) contentView.findViewById(R.id.cmt_func);
        arg1View = (TextView) contentView.findViewById(R.id.cmt_arg1);
        arg2View = (TextView) contentView.findViewById(R.id.cmt_arg2);
        arg3View = (TextView) contentView.findViewById(R.id.cmt_arg3);
        outputView = (TextView) contentView.findViewById(R.id.cmt_output);
        // Without a descriptor the raw name becomes the title, and the argument and output
        // sections are hidden.
        if (comment == null) {
            funcView.setText(funcName);
            argTitleView.setVisibility(View.GONE);
            arg1View.setVisibility(View.GONE);
            arg2View.setVisibility(View.GONE);
            arg3View.setVisibility(View.GONE);
            outputTitleView.setVisibility(View.GONE);
            outputView.setVisibility(View.GONE);
            return;
        }
        this.funcView.setText(comment.label);
        if (comment.items == null || comment.items.size() == 0) {
            argTitleView.setVisibility(View.GONE);
            arg1View.setVisibility(View.GONE);
            arg2View.setVisibility(View.GONE);
            arg3View.setVisibility(View.GONE);
        } else {
            arg1View.setText("1. " + ((String) comment.items.get(0)));
            if (comment.items.size() > 1) {
                arg2View.setText("2. " + ((String) comment.items.get(1)));
            } else {
                arg2View.setVisibility(View.GONE);
            }
            if (comment.items.size() > 2) {
                arg3View.setText("3. " + ((String) comment.items.get(2)));
            } else {
                arg3View.setVisibility(View.GONE);
            }
        }
        // The output title and text are hidden together when value is empty, and the argument
        // section stays as set above.
        if (AndroidUtils.isEmpty(comment.value)) {
            outputTitleView.setVisibility(View.GONE);
            outputView.setVisibility(View.GONE);
            return;
        }
        outputView.setText(comment.value);
    }
}
