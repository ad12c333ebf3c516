/*
 * Lists speech recognizers in a grid, each drawn as the first letter of its name in bold on a gray
 * circle, in the recognizer's name colour. items2 holds the recognizers at the same positions as
 * the grid items, so setItems must supply both before binding.
 */
package com.galnono.android.voice.speech;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import com.galnono.android.dialog.GridListDialog;

import java.util.List;

import app.model.TaskContext;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VoiceSpeechListDialog extends GridListDialog {

    List items2;

    public VoiceSpeechListDialog(Context context, TaskContext tc) {
        super(context, tc);
    }

    @Override
    public void onBindItem(ItemViewHolder vh, int pos) {
        super.onBindItem(vh, pos);
        SpeechRecognizer s = (SpeechRecognizer) items2.get(pos);
        vh.iconView.setCircleBitmap(true, ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));
        vh.iconView.setImageBitmap(null);

        vh.charView.setVisibility(View.VISIBLE);
        vh.charView.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        // The name colour is made opaque, so 0x336699 becomes 0xFF336699.
        int rgb = 0xFF000000 | s.getNameColor();
        vh.charView.setTextColor(rgb);
        vh.charView.setText(s.getName().substring(0, 1));

    }

    public void setItems(List items, List speechEngine, OnItemClickListener listener) {
        items2 = speechEngine;
        super.setItems(items, listener);
    }

}
