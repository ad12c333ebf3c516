/*
 * Shows a computed checksum next to an input where the user enters an expected value, and marks
 * the input as matching or different while typing. The whole dialog is built in the constructor
 * and displayed by show(), with only the default negative button.
 */
package app.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ChecksumCompareDialog {
    private StandardDialog dialog = null;
    private boolean checked = false;

    public ChecksumCompareDialog(Context context, String value, String current, TaskContext taskContext) {
        buildView(context, value, current, taskContext);
    }

    private void buildView(Context context, String value, final String current, TaskContext taskContext) {
        View contentView = ThemeLayoutInflater.from(context).inflate(R.layout.file_checksum_compare, null);
        ((TextView) contentView.findViewById(R.id.tv_current)).setText(current);
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The content is inset 24dp on the left and right inside a full-size frame.
        layoutParams.setMargins(ViewDimens.dpToPx(24), 0, ViewDimens.dpToPx(24), 0);
        frameLayout.addView(contentView, layoutParams);
        this.dialog = new StandardDialog(context, ResourceUtil.getString(StringIds.action_compare), frameLayout, taskContext);
        final FVEditInput input = (FVEditInput) contentView.findViewById(R.id.input_compare);
        // value becomes the input's label, not its text. The compared text is always what the user
        // types.
        input.setInputName(value);
        input.setTextWatcher(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String inputValue = input.getInputValue();
                if (TextUtils.isEmpty(inputValue)) {
                    input.setErrorText(null);
                } else if (inputValue.replaceAll("\\s+", "").equalsIgnoreCase(current.replaceAll("\\s+", ""))) {
                    input.setRightText(ResourceUtil.getString(StringIds.same));
                } else {
                    input.setErrorText(ResourceUtil.getString(StringIds.different));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        this.dialog.setDefaultNegativeButton();
    }

    public void show() {
        this.dialog.show();
    }
}
