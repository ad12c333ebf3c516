/*
 * Draws three translucent animated wave layers inside the band from baseY to baseY + waveHeight.
 * On each frame, onDraw rebuilds each layer's blended three-color gradient and slides it sideways.
 * It then builds the wave outline from summed sines, fills it, strokes its top edge with a glow
 * and invalidates to draw again. The per-layer arrays are created only in onFinishInflate, so the
 * view must be inflated before it draws or any setter runs.
 */
package com.galnono.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.util2.ViewDimens;

public class WaveView extends View {
    /**
     * Phase cycles per second: onDraw turns elapsed time into a phase from 0 to 2π that repeats
     * every 1/waveSpeed seconds.
     */
    private float waveSpeed = 1.0f; // 波浪移动速度的常量
    private int baseY = 0; // 波浪的基准Y坐标
    private int waveHeight = ViewDimens.dpToPx(40); // 单个波浪的高度
    private float amplitude = 20; // 振幅基值

    private long startTime;
    /**
     * Per-layer amplitude in pixels, by which computeWavePoints multiplies the summed sine value
     * between -1 and 1.
     */
    private float[] waveOffsets;
    private Path[] wavePaths;
    private Paint[] wavePaints;
    private LinearGradient[] waveShaders;
    private Matrix[] waveMatrices;
    private int defaultColor = Color.WHITE;
    /**
     * Indexed as [layer][palette][stop]: each layer has two three-stop palettes that
     * updateGradients blends between over time.
     */
    private int[][][] waveColors = {
            // 波浪2组渐变色 - 偏红暖调
            {
                    // 深红到深粉
                    {Color.parseColor("#FF1744"), Color.parseColor("#F50057"), Color.parseColor("#D500F9")},
                    // 深琥珀到深金
                    {Color.parseColor("#FFAB00"), Color.parseColor("#FFC400"), Color.parseColor("#FFD740")}
            },
            // 波浪2组渐变色 - 偏蓝绿冷调
            {
                    // 深蓝到深青
                    {Color.parseColor("#00B0FF"), Color.parseColor("#00E5FF"), Color.parseColor("#1DE9B6")},
                    // 深绿到深蓝绿
                    {Color.parseColor("#00E676"), Color.parseColor("#69F0AE"), Color.parseColor("#64FFDA")}
            },
            // 波浪2组渐变色 - 偏紫粉
            {
                    // 靛蓝到蓝紫
                    {Color.parseColor("#7C4DFF"), Color.parseColor("#536DFE"), Color.parseColor("#448AFF")},
                    // 紫红到粉
                    {Color.parseColor("#FF4081"), Color.parseColor("#EA80FC"), Color.parseColor("#B388FF")}
            }
    };
    /**
     * Applied as the paint alpha, which also scales the gradient colors, since those are built
     * fully opaque.
     */
    private int[] waveAlphas = {200, 180, 160}; // 三层波浪不同的透明度

    public WaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private float[] computeWavePoints(float viewWidth, int index, float timeOffset) {
        int pointCount = 30;
        // Holds 31 points stored as interleaved x, y pairs, 62 floats in all.
        float[] mPoints = new float[(pointCount + 1) * 2];
        float baselineY = waveOffsets[index];
        // With a wavelength of width/6, the phase runs from 0 to 6 radians across the view, just
        // under one full cycle of the main sine.
        float wavelength = viewWidth / 6; // 波长为视图宽度的1/6

        float centerY = baseY + waveHeight / 2f;

        for (int i = 0; i <= pointCount; i++) {
            // 计算x坐标 - 均匀分布点
            float x = i * viewWidth / pointCount;

            // 相位角度 - 三层波有不同的相位偏移
            float phase = x / wavelength + timeOffset + index * 0.3f;

            // 使用多层正弦波叠加创建更自然的波形
            // 主波
            double mainWave = Math.sin(phase) * 0.6;
            // 次级波，频率是主波的2倍
            double secondaryWave = Math.sin(phase * 2) * 0.3;
            // 三级波，增添细节
            double tertiaryWave = Math.sin(phase * 3) * 0.1;

            // 组合波形
            float waveValue = (float) (mainWave + secondaryWave + tertiaryWave);

            // 应用振幅和Y轴位置
            float y = centerY + waveValue * baselineY;

            // The weights 0.6, 0.3 and 0.1 sum to 1, so points stay within one amplitude of the
            // band centre. The clamp still keeps every point inside the band.
            y = Math.min(baseY + waveHeight, Math.max(baseY, y));

            // 将点添加到数组中
            int index2 = i * 2;
            mPoints[index2] = x;
            mPoints[index2 + 1] = y;
        }

        return mPoints;
    }

    /**
     * onDraw sets a LinearGradient on each paint before calling this, so the result is the middle
     * stop of the layer's first palette. White is returned only when no gradient shader is set.
     */
    private int getShadowColor(int index, Paint paint) {
        // 如果是渐变着色器，取渐变色的中间值
        if (paint.getShader() instanceof LinearGradient) {
            // 这里简化处理，获取波浪组的第一个渐变色的中间颜色
            int[][] colorGroup = waveColors[index];
            if (colorGroup.length > 0) {
                // 取第一个渐变色组的中间颜色作为阴影颜色
                return colorGroup[0][1]; // 中间颜色
            }
        }

        // 默认阴影颜色（白色）
        return Color.WHITE;
    }

    private void initWaves() {
        // 记录开始时间用于动画计算
        startTime = System.currentTimeMillis();

        // 初始化数组
        wavePaths = new Path[3];
        wavePaints = new Paint[3];
        waveOffsets = new float[3];
        waveMatrices = new Matrix[3];
        waveShaders = new LinearGradient[3];

        // 初始化三个波浪
        for (int i = 0; i < 3; i++) {
            // 创建路径对象
            wavePaths[i] = new Path();

            // 创建画笔
            wavePaints[i] = new Paint();
            wavePaints[i].setStyle(Paint.Style.FILL);
            wavePaints[i].setAntiAlias(true);
            wavePaints[i].setAlpha(waveAlphas[i]);

            // 创建变换矩阵
            waveMatrices[i] = new Matrix();

            // 设置初始偏移 - 三个波浪有不同的初始位置
            waveOffsets[i] = waveHeight / 8f + i * waveHeight / 16f;
        }
    }

    /**
     * Restores the defaults that initWaves also sets, waveHeight/8 plus waveHeight/16 per layer: a
     * height of 120 gives 15, 22.5 and 30. Any values set through setAmplitude are discarded.
     */
    private void updateOffsets() {
        for (int i = 0; i < 3; i++) {
            // 设置初始偏移 - 三个波浪有不同的初始位置
            waveOffsets[i] = waveHeight / 8f + i * waveHeight / 16f;
        }
    }

    private void updateGradients(int viewWidth) {
        // 更新渐变效果（流动颜色）
        float variance = (System.currentTimeMillis() - startTime) / 5000f;
        // variance counts elapsed time in 5-second units, so shift swings between 0 and 1 once
        // every 5 seconds. Each layer lags the previous one by a quarter period, and a shift of 0
        // gives the first palette while 1 gives the second.
        for (int i = 0; i < 3; i++) {
            // 计算渐变位置 - 增强流动效果
            float shift = (float) ((Math.sin(variance * Math.PI * 2 + i * Math.PI / 2) + 1) / 2);

            // 获取当前组的两个颜色
            int[][] colorsGroup = waveColors[i];

            // 使用更丰富的渐变
            int[] interpolatedColors = new int[3];

            // 计算三个颜色的渐变过渡
            for (int j = 0; j < 3; j++) {
                int startColor = colorsGroup[0][j];
                int endColor = colorsGroup[1][j];
                // Each channel is blended linearly, and Color.rgb makes the result opaque, leaving
                // transparency to the paint alpha.
                interpolatedColors[j] = Color.rgb(
                        (int) (Color.red(startColor) * (1 - shift) + Color.red(endColor) * shift),
                        (int) (Color.green(startColor) * (1 - shift) + Color.green(endColor) * shift),
                        (int) (Color.blue(startColor) * (1 - shift) + Color.blue(endColor) * shift)
                );
            }

            // 创建渐变着色器
            waveShaders[i] = new LinearGradient(
                    -viewWidth * 0.75f, baseY, viewWidth * 0.75f, baseY + waveHeight,
                    interpolatedColors,
                    new float[]{0f, 0.5f, 1f}, // 均匀分布颜色位置
                    Shader.TileMode.MIRROR
            );
            // Each call replaces the shader with a new gradient that spans from -0.75 to 0.75
            // widths horizontally and the band height vertically, mirrored beyond both ends.
            wavePaints[i].setShader(waveShaders[i]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateGradients(getWidth());
        // 时间因子，基于当前系统时间和设定的速度
        float width = getWidth();
        // Only the fractional part of elapsed seconds times speed is kept, so the phase stays
        // between 0 and 2π: at speed 1, 2.25 s gives π/2. All three sines repeat every 2π, so the
        // wrap causes no jump.
        float timeOffset = (float) ((System.currentTimeMillis() - startTime) / 1000.0 * waveSpeed % 1.0 * 2 * Math.PI);

        // 流动偏移因子，不同波浪有不同的流动速度
        double flowOffset = (System.currentTimeMillis() - startTime) / 2000.0 * width * 1.5;
        // 渐变沿x方向的镜像周期
        double gradientDx = width * 1.5;
        // This is the distance along x after which the mirrored gradient repeats. Its vector is
        // (gradientDx, waveHeight), and shifting by 2·|v|²/gradientDx moves the projection by two
        // gradient lengths. For example, a width of 400 and a height of 120 give 2·(600²+120²)/600
        // = 1248 px, so wrapping the translation there is seamless.
        double flowPeriod = 2 * (gradientDx * gradientDx + (double) waveHeight * waveHeight) / gradientDx;

        // 绘制三层波浪
        for (int i = 0; i < 3; i++) {
            // 不同的波浪有不同的流动速度和方向，增加视觉效果
            float speedFactor = i * 0.3f + 1.5f;
            // flowOffset grows by 1.5 widths every 2 s; layers slide at 1.5, 1.8 and 2.1 times
            // that, wrapped at the gradient's mirrored period.
            waveMatrices[i].setTranslate((float) (flowOffset * speedFactor % flowPeriod), 0);

            // 应用变换到渐变着色器
            waveShaders[i].setLocalMatrix(waveMatrices[i]);

            // 重置路径
            wavePaths[i].reset();
            // x在views的左侧开始
            wavePaths[i].moveTo(0, baseY + waveHeight);

            float[] mPoints = computeWavePoints(width, i, timeOffset);

            // 使用贝塞尔曲线平滑连接点
            for (int j = 0; j < mPoints.length - 3; j += 2) {
                float startX = mPoints[j];
                float startY = mPoints[j + 1];
                float endX = mPoints[j + 2];
                float endY = mPoints[j + 3];

                if (j == 0) {
                    // Starts a new contour at the first wave point, so the earlier moveTo to the
                    // bottom-left corner adds no area.
                    wavePaths[i].moveTo(startX, startY);
                }

                // 确保有足够的控制点，如果超出范围则使用终点坐标
                float previousX = (j + 4 < mPoints.length) ? mPoints[j + 4] : endX;
                float previousY = (j + 5 < mPoints.length) ? mPoints[j + 5] : endY;

                // 控制点
                float controlX1 = startX + (endX - startX) * 0.5f;
                // The control point sits halfway along x, and halfway in y toward the point after
                // the segment end, or toward the end itself on the last segment. This smooths the
                // curve between samples.
                float controlY1 = startY + (previousY - startY) * 0.5f;
                wavePaths[i].quadTo(controlX1, controlY1, endX, endY);
            }

            // 连接到视图右侧和底部，形成封闭区域
            wavePaths[i].lineTo(width, baseY + waveHeight);
            // Together with the line to the right edge, this closes the shape along the bottom and
            // back to the first point.
            wavePaths[i].lineTo(0, baseY + waveHeight);
            wavePaths[i].close();

            // 绘制阴影描边效果
            Paint strokePaint = new Paint();
            // A new stroke paint and stroke path are allocated for every layer on every frame.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3f);
            strokePaint.setColor(Color.WHITE);

            // 提取波浪对应的阴影颜色
            int shadowColor = getShadowColor(i, wavePaints[i]);

            // 设置描边透明度
            strokePaint.setAlpha(150);

            // 设置阴影效果
            strokePaint.setShadowLayer(10f, 0f, 0f, shadowColor);
            strokePaint.setAntiAlias(true);

            // 添加一个剪切区域，确保只在波浪区域内绘制描边
            int save = canvas.save();

            // Clipping to the band keeps both the fill and the stroke's 10 px glow from spilling
            // above or below it.
            canvas.clipRect(0, baseY, width, baseY + waveHeight);
            canvas.drawPath(wavePaths[i], wavePaints[i]);

            // 顶部描边
            Path strokePath = new Path();
            // The top stroke joins the sample points with straight segments, not with the curves
            // used for the fill.
            for (int j = 0; j < mPoints.length - 3; j += 2) {
                float startX = mPoints[j];
                float startY = mPoints[j + 1];
                float endX = mPoints[j + 2];
                float endY = mPoints[j + 3];
                if (j == 0) {
                    strokePath.moveTo(startX, startY);
                }
                strokePath.lineTo(endX, endY);

            }

            canvas.drawPath(strokePath, strokePaint);

            // 恢复画布状态，去除裁剪
            canvas.restoreToCount(save);
        }

        // 持续动画
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initWaves();
    }

    public void setAmplitude(float amp) {
        // 按层设置振幅，不超过波浪高度的1/4
        float max = waveHeight / 4f;
        // Layers get 1, 1.3 and 1.6 times amp, each capped at a quarter of the wave height. For
        // example, amp 20 with height 120 gives 20, 26 and 30, where 32 was capped.
        for (int i = 0; i < 3; i++) {
            waveOffsets[i] = Math.min(max, (i * 0.3f + 1) * amp);
        }
    }

    public void setWaveBaseY(int baseY) {
        this.baseY = baseY;
        // Rebuilds the gradients for the new band and resets the amplitudes to their defaults.
        updateGradients(getWidth());
        updateOffsets();
    }

    public void setWaveHeight(int height) {
        this.waveHeight = height;
        // This also resets the amplitudes, so setAmplitude has to be called again after it.
        updateGradients(getWidth());
        updateOffsets();
    }

    public void setWaveSpeed(float speed) {
        this.waveSpeed = speed;
    }
}
