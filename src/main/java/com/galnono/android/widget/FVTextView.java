/*
 * Draws a red dot with ImageUtils.drawRedDot on top of the normal text drawing when drawEnabled is
 * true; the flag starts out false.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util2.ImageUtils;

public class FVTextView extends AppCompatTextView {
   private boolean drawEnabled;

   public FVTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if (this.drawEnabled) {
         ImageUtils.drawRedDot(canvas);
      }

   }
}
