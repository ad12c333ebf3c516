/*
 * AND/OR selector between conditions: two bordered labels act as a radio pair, with the chosen one
 * in the focused colour and the other in the normal colour. Each selection, whether by tap or by
 * setOP, reports to opListener with the stored selectedOp as key and 16 for AND or 32 for OR.
 */
package com.galnono.android.autotasks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import callback.DataCallback;

import com.galnono.android.fooclasses.DrawBorderTextView;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfConditionOpUI extends LinearLayout{

    DrawBorderTextView andView;
    DrawBorderTextView orView;

    private int selectedOp = -1;

    public WfConditionOpUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Guarded by andView, so the lookups and listeners are set up once. setOP calls it, but
     * setTextLeftMargin needs it to have run already.
     */
    public void initViews() {
        if (andView == null) {
            andView = findViewById(R.id.workflow_condition_op_and);
            orView = findViewById(R.id.workflow_condition_op_or);
            andView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    andView.setBorderColor(ResourceUtil.getColor2(R.color.wf_op_focused));
                    andView.setTextColor(ResourceUtil.getColor2(R.color.wf_op_focused));
                    orView.setBorderColor(ResourceUtil.getColor2(R.color.wf_op));
                    orView.setTextColor(ResourceUtil.getColor2(R.color.wf_op));

                    if (opListener != null) {
                        // The key is whatever setOnOpListener last stored, -1 by default.
                        opListener.onData(selectedOp, 16);
                    }
                }
            });
            orView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    orView.setBorderColor(ResourceUtil.getColor2(R.color.wf_op_focused));
                    orView.setTextColor(ResourceUtil.getColor2(R.color.wf_op_focused));
                    andView.setBorderColor(ResourceUtil.getColor2(R.color.wf_op));
                    andView.setTextColor(ResourceUtil.getColor2(R.color.wf_op));
                    if (opListener != null) {
                        opListener.onData(selectedOp, 32);
                    }
                }
            });
        }
    }

    DataCallback opListener = null;

    public void setOnOpListener(DataCallback listener, int selectedOp) {
        opListener = listener;
        this.selectedOp = selectedOp;
    }

    /**
     * Goes through callOnClick, so setting the state also notifies opListener; any value other
     * than 16 selects OR.
     */
    public void setOP(int state) {
        initViews();
        if (state == 16) {
            andView.callOnClick();
        } else
            orView.callOnClick();
    }

    public void setTextLeftMargin(int margin) {
        // The cast assumes andView sits directly in a LinearLayout.
        LinearLayout.LayoutParams lp = (LayoutParams) andView.getLayoutParams();
        lp.leftMargin = margin;
        andView.setLayoutParams(lp);
    }
}
