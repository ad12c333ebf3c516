/*
 * Lists AI clients in a grid dialog, drawing each client's icon, or the first character of its
 * name when it has no icon. An optional checkbox lets the user mark the choice as the default.
 * setItems stores the clients parallel to the display texts, so onBindItem finds the client at the
 * same index.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.List;

import app.ai2.AbstractAiClient;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.ResourceUtil;

public class SetDefaultDialog extends GridListDialog {
    private FVCheckboxInput defaultCheckbox;
    List items3;

    public SetDefaultDialog(Context context, TaskContext taskContext) {
        super(context, taskContext);
        // The settings action in the title hands off to WebWidgetHelper for the window containing
        // the tapped view, then closes this dialog.
        setTitleActionIcon(R.drawable.toolbar_setting, ResourceUtil.getString(R.string.menu_setting), new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                FooApp.WebWidgetHelper.showDialogFor(207, null, FloatWindowManager.getWindowOf(v));
                SetDefaultDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onBindItem(com.galnono.android.dialog.GridListDialog.ItemViewHolder holder, int index) {
        super.onBindItem(holder, index);
        // items3 must line up index for index with the texts passed to setItems, or the wrong
        // client is bound to a row.
        AbstractAiClient client = (AbstractAiClient) items3.get(index);
        Bitmap icon = client.getIcon();
        holder.iconView.setCircleBitmap(true, ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));
        if (icon != null) {
            holder.charView.setVisibility(android.view.View.INVISIBLE);
            holder.iconView.setImageBitmap(icon);
        } else {
            // 无图标时显示名称首字
            holder.iconView.setImageBitmap(null);
            // The display name must be non-empty here, since substring(0, 1) throws on an empty
            // string.
            holder.charView.setVisibility(android.view.View.VISIBLE);
            holder.charView.setPaintFlags(holder.charView.getPaintFlags() | android.graphics.Paint.FAKE_BOLD_TEXT_FLAG);
            int textColor = ResourceUtil.getColor2(R.color.search_engine_icon_text);
            // OR-ing 0xff000000 forces full opacity; for example, 0x80336699 becomes 0xff336699.
            holder.charView.setTextColor(textColor | 0xff000000);
            holder.charView.setText(client.getDisplayName().substring(0, 1));
        }

    }

    /**
     * Must be called before isDefaultChecked can return true; it also makes the checkbox visible.
     */
    public void setupCheckbox() {
        defaultCheckbox = (FVCheckboxInput) dialogView.findViewById(R.id.set_default);
        defaultCheckbox.setVisibility(android.view.View.VISIBLE);
        defaultCheckbox.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
    }

    public boolean isDefaultChecked() {
        return defaultCheckbox != null && defaultCheckbox.isChecked();
    }

    public void setItems(List texts, List items, com.galnono.android.dialog.GridListDialog.OnItemClickListener listener) {
        // Stored first, so the clients are available to onBindItem at the same indices as the
        // texts.
        this.items3 = items;
        super.setItems(texts, listener);
    }
}
