/*
 * Shades part of a circular image with a half-transparent black segment that shrinks as progress
 * rises. Progress of 100 or more draws nothing.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ProgressCircleImageView extends CircleImageView {
	
	Paint progressPaint;
	int progress = 100;
	public ProgressCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (progress >= 100)
			return;
		
		if (progressPaint == null) {
			progressPaint = new Paint();
			progressPaint.setAntiAlias(true);
			progressPaint.setStyle(Paint.Style.FILL);
			progressPaint.setColor(0x80000000);
		}
		
		int h = getHeight();
		int w = getWidth();
		
		RectF drawRect = new RectF(0, 0, w, h);
		
		// the shaded arc stays centred at the bottom and shrinks as progress grows
		if (progress >= 50) {
			// With useCenter false and a fill style, the arc fills the segment cut off by its
			// chord; at a progress of 75, start 45 and sweep 90 shade the span from 45° to 135°.
			canvas.drawArc(drawRect, (progress - 50) * 1.8f, 3.6f * (100-progress), false, progressPaint);	
		} else {
			canvas.drawArc(drawRect, 270 + 1.8f * progress, 3.6f * (100-progress), false, progressPaint);
		}
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}
	

}
