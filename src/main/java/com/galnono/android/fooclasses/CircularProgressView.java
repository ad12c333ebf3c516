/*
 * Draws a round progress indicator made of a filled background disc, a 1dp outline, a pie wedge
 * that grows clockwise from twelve o'clock, and the percent as centred white text. onMeasure fixes
 * the size, centre and disc radius that onDraw reads later. setPercent stores a value from 0 to
 * 100 and posts a redraw. The three paints are created on the first draw and reused after that.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CircularProgressView extends View {
    private int progressColor = ResourceUtil.getColor2(R.color.color_ff0288d1);
    private int backgroundColor = ResourceUtil.getColor2(R.color.black_66);
    /**
     * Degrees of the wedge, recomputed from percent on every draw.
     */
    private int sweepAngle;
    private float percent;
    private float centerX;
    private float centerY;
    private float radius;
    private float textSize = ViewDimens.dpToPx(10);
    private int width;
    private int height;
    Paint circlePaint;
    Paint arcPaint;
    Paint textPaint;

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Each percent is 3.6 degrees, so 50 gives 180, a half disc, and 100 gives a full circle.
        sweepAngle = (int) (percent * 3.6);
        // Local inset for the wedge bounds. It shadows the radius field, which is why the disc
        // calls read this.radius.
        int radius = ViewDimens.dpToPx(4);

        if (circlePaint == null) {
            //画背景圆
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);  //抗锯齿
        }
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, this.radius, circlePaint);

        // The same paint is restyled as a stroke in the progress colour to outline the disc drawn
        // just above.
        circlePaint.setColor(progressColor);
        circlePaint.setStrokeWidth(ViewDimens.dpToPx(1)); //圆画笔的大小1dp
        //设置空心圆
        circlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, this.radius, circlePaint);

        if (arcPaint == null) {
            arcPaint = new Paint();
            arcPaint.setColor(progressColor);
            arcPaint.setAntiAlias(true);  //抗锯齿
        }
        //画进度
        RectF arcRectF = new RectF(radius, radius, width - radius, height - radius);
        // The wedge bounds are the view inset by 4dp on each side. Start angle 270 is twelve
        // o'clock, and useCenter true closes the arc into a pie slice.
        canvas.drawArc(arcRectF, 270, sweepAngle, true, arcPaint);


        if (textPaint == null) {
            //文本画笔
            textPaint = new Paint();
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.WHITE);
        }
        //当前进度字符串
        String string = "";
        // Values of 1 or more lose their fraction, so 42.7 shows as 42%. Values below 1 keep it,
        // so 0.5 shows as 0.5%.
        if (percent >= 1.0) {
            string = (int)percent + "%";
        } else {
            string = percent + "%";
        }

        float textLength = textPaint.measureText(string);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // fm.top is negative, so subtracting top and bottom and halving puts the baseline where
        // the glyph box is vertically centred in the view.
        int y = (this.getHeight() - fm.bottom - fm.top) / 2;
        canvas.drawText(string, centerX - textLength / 2, y, textPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Only when both sides are exact is the radius taken from the width; the height only moves
        // the vertical centre.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            //具体的值和match_parent
            this.radius = widthSize / 2;
            centerX = radius;
            centerY = heightSize / 2;
            width = widthSize;
            height = heightSize;
        }
        // For wrap_content the size comes from the radius already held, giving a square whose side
        // is twice that radius.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {   //wrap_content
            width = (int) (this.radius * 2);
            height = (int) (radius * 2);
            centerX = radius;
            centerY = radius;
        }
        //设置一下控件的宽高
        this.setMeasuredDimension(width, height);
    }

    public void setPercent(float percent) {
        // Out-of-range values throw before anything is stored, so percent always stays within 0 to
        // 100.
        if (percent < 0 || percent > 100) {//百分比只能是0-100
            throw new IllegalArgumentException("percent must be 0-100 !");
        }
        this.percent = percent;

        this.postInvalidate();
    }


}
