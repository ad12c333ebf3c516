/*
 * A TextureView that, once a video size is known, sizes itself to keep the video's aspect ratio
 * inside the parent's measure specs. setVideoSize stores width, height and rotation and requests a
 * layout. onMeasure then has measureVideo write measuredWidth and measuredHeight and passes them
 * to setMeasuredDimension. Until a size is set, plain TextureView measuring is used.
 */
package com.galnono.android.widget.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class FVMediaTextureView extends TextureView {
    private int videoWidth;
    private int videoHeight;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Set only by setVideoSize and never cleared; it switches onMeasure to the aspect-fitting
     * path.
     */
    private boolean hasVideoSize = false;
    private int rotation;

    public FVMediaTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Results go into measuredWidth and measuredHeight, not a return value; a zero video dimension
     * yields 1x1.
     */
    public void measureVideo(int widthMeasureSpec, int heightMeasureSpec) {
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;
        if (videoHeight == 0 || videoWidth == 0) {
            measuredWidth = 1;
            measuredHeight = 1;
            return;
        }

        int tmp;
        // For a quarter-turn rotation the specs are swapped, so the video is fitted against the
        // rotated bounds; the measured size stays in the video's unrotated orientation.
        if (rotation == 90 || rotation == 270) {
            tmp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tmp;
        }

        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            // Example: specs 1000x500 (ratio 2.0), video 1920x1080 (ratio 1.78). The video is not
            // wider, so height = min(1080, 500) = 500 and width = (int)(500 * 1.78) = 888.
            if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
                float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                float displayAspectRatio = (float) videoWidth / (float) videoHeight;
                if (displayAspectRatio > specAspectRatio) {
                    width = Math.min(videoWidth, widthSpecSize);
                    height = (int) ((float) width / displayAspectRatio);
                } else {
                    height = Math.min(videoHeight, heightSpecSize);
                    width = (int) ((float) height * displayAspectRatio);
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                //已知widthSize和heightSize，求最接近的大小
                if (videoWidth * heightSpecSize < widthSpecSize * videoHeight) {
                    // The video is relatively narrower than the box, so the width shrinks and the
                    // height keeps the spec size.
                    width = videoWidth * heightSpecSize / videoHeight;
                } else if (videoWidth * heightSpecSize > widthSpecSize * videoHeight) {
                    // Example: box 1000x1000, video 1920x1080. 1920*1000 > 1000*1080, so height =
                    // 1080 * 1000 / 1920 = 562 and width stays 1000.
                    height = videoHeight * widthSpecSize / videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                int tempHeight = videoHeight * widthSpecSize / videoWidth;
                height = tempHeight;
                // Clamping to the AT_MOST limit here drops the aspect ratio.
                if (heightSpecMode == MeasureSpec.AT_MOST && tempHeight > heightSpecSize) {
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                int tempWidth = videoWidth * heightSpecSize / videoHeight;
                width = tempWidth;
                if (widthSpecMode == MeasureSpec.AT_MOST && tempWidth > widthSpecSize) {
                    width = widthSpecSize;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                int w = videoWidth;
                int h = videoHeight;
                // Example: video 1920x1080, height AT_MOST 540. h becomes 540 and w = 1920 * 540 /
                // 1080 = 960; the width check below then runs on the scaled values.
                if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
                    h = heightSpecSize;
                    w = videoWidth * h / videoHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    w = widthSpecSize;
                    h = videoHeight * w / videoWidth;
                }

                width = w;
                height = h;
            }
        }

        measuredWidth = width;
        measuredHeight = height;
    }

    /**
     * The rotation is read as degrees; measureVideo only treats 90 and 270 specially.
     */
    public void setVideoSize(int width, int height, int rotation) {
        videoWidth = width;
        videoHeight = height;
        this.rotation = rotation;
        hasVideoSize = true;
        requestLayout();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        if (hasVideoSize) {
            measureVideo(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
