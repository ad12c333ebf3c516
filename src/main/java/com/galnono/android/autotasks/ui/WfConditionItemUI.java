/*
 * Card for one workflow trigger event: bind sets an icon, colour and name from the event type and
 * adds one WfDataUI row per sub-condition. It also wires delete and whole-card taps to
 * DataCallback listeners, and dispatchDraw then outlines the card. Both callbacks receive a null
 * key and the bound item as the value.
 */
package com.galnono.android.autotasks.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;

import app.schedule.RepeatingTimeTrigger;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import workflow2.EventDesc;

import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfConditionItemUI extends LinearLayout {

    CircleImageView iconView;
    CircleImageView delView;
    LinearLayout container;
    EventDesc data;
    DataCallback delListener = null;
    DataCallback chgListener = null;
    TextView nameText;
    Paint borderPaint = new Paint();
    int borderColor = ResourceUtil.getColor2(R.color.wf_action_border);
    public WfConditionItemUI(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views are looked up on every call, and rows are added to the container without clearing it
     * first.
     */
    public void bind(EventDesc item) {
        data = item;
        iconView = findViewById(R.id.wf_cond_item_icon);
        delView = findViewById(R.id.wf_cond_item_del);
        delView.setEnableThemeBitmapBg(true);
        nameText = findViewById(R.id.wf_cond_item_name);
        container = findViewById(R.id.wf_cond_item_container);

        iconView.setImageDrawable(ResourceUtil.getDrawable(EventDesc.iconForType(data.type)));
        iconView.setBgByTheme(true, EventDesc.colorForType(data.type));

        nameText.setText(EventDesc.describeType(data.type));
        // No confirmation is shown; delListener receives the item directly.
        delView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delListener != null) {
                    delListener.onData(null, item);
                }
            }
        });

        // A repeating-time trigger gets one row built from its label. Other events get one row per
        // entry in conditions, and a null list hides the container entirely.
        if (item instanceof RepeatingTimeTrigger) {
            WfDataUI ui = (WfDataUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_data, container, false);
            ui.setData(new Text(((RepeatingTimeTrigger) item).getLabel()), null);
            // Each row gets a 48 dp left padding and keeps its inflated top, right and bottom
            // padding.
            ui.setPadding(ViewDimens.dpToPx(48), ui.getPaddingTop(), ui.getPaddingRight(), ui.getPaddingBottom());
            container.addView(ui);
        } else if (item.conditions != null) {
            for (int i = 0; i < item.conditions.size(); i++) {
                WfDataUI ui = (WfDataUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_data, container, false);
                ui.setData(item.conditions.get(i).data, null);
                ui.setPadding(ViewDimens.dpToPx(48), ui.getPaddingTop(), ui.getPaddingRight(), ui.getPaddingBottom());
                container.addView(ui);
            }
        } else {
            container.setVisibility(GONE);
        }


        // A tap on the card that no child consumes reports the bound item to chgListener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chgListener != null) {
                    chgListener.onData(null, item);
                }
            }
        });

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The outline is drawn after the children so the 1 dp stroke stays on top of them; the
        // paint settings are reapplied on every draw.
        super.dispatchDraw(canvas);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(ViewDimens.dpToPx(1));
        borderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
    }


    /**
     * postInvalidate lets the redraw be requested from any thread; the new colour is read at the
     * next dispatchDraw.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        postInvalidate();
    }

    public void setOnChgListener(DataCallback chgListener) {
        this.chgListener = chgListener;
    }

    /**
     * Despite the parameter name, this sets the delete callback.
     */
    public void setOnDelListener(DataCallback chgListener) {
        this.delListener = chgListener;
    }
}
