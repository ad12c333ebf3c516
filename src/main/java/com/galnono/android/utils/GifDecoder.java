/*
 * Opens a GIF through a native handle and reads its width, height and frame count from a 12-byte
 * header. nextFrame decodes one frame into a direct pixel buffer and copies it into a bitmap. When
 * scaling is requested and the frame area fits a pixel budget, it also keeps each frame and its
 * delay, so later loops are served from memory. A ticker that reschedules itself on the work
 * handler pulls the frames and posts each one to the listener on the main handler. Callers open,
 * set a listener and start; stop or restart the ticker; and end with release.
 */
package com.galnono.android.utils;

import android.graphics.Bitmap;

import callback.DataCallback;

import com.galnono.android.FooApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.AndroidUtils;

public class GifDecoder {
    /**
     * Counts completed passes. It goes up when frameIndex wraps to 0 and goes back to 0 if the int
     * overflows.
     */
    private int loopCount;

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Decodes every frame through the native call only to add up the delays, without moving
     * frameIndex. A delay of 0 counts as 100 ms, so delays of 0, 50 and 80 give 230. A negative
     * result retries the same frame after a 100 ms sleep. The retry budget of 5 covers the whole
     * call, not each frame, and when it runs out the method returns -1.
     */
    public long getDuration() {
        long duration = 0;
        int maxRetryTimes = 5;
        int retryTimes = 0;
        for (int i=0; i < frameCount; i++) {
            long t = NativeUtils.getGifFrame(gifHandle, i, pixelBuffer);
            if (t >=0 ) {
                if (t == 0)
                    t = 100;
                duration += t;
            } else {
                // Undoes the loop's i++ so the next pass asks for the same frame again.
                i--;
                retryTimes++;
                if (retryTimes <= maxRetryTimes) {
                    AndroidUtils.sleepMillis(100);
                } else {
                    return -1;
                }
            }
        }
        return duration;
    }

    public Bitmap nextFrame() {
        try {
            // Frames are cached in order as they are first decoded, so from the second loop on
            // every frame comes from memory.
            if (cacheFrames && frameIndex < cachedBitmaps.size()) {
                Bitmap bitmap = cachedBitmaps.get(frameIndex);
                frameDelay = cachedDelays.get(frameIndex);
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                    loopCount ++;
                    if (loopCount < 0) {
                        loopCount = 0;
                        return bitmap;
                    }
                }
                return bitmap;
            }

            ((Buffer) pixelBuffer).reset();
            int delay = NativeUtils.getGifFrame(gifHandle, frameIndex, pixelBuffer);
            frameDelay = delay;
            if (delay >= 0) {
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                    loopCount ++;
                    if (loopCount < 0) {
                        loopCount = 0;
                    }

                }
                // Stores 100 ms in place of a zero delay, so the ticker never reschedules with no
                // wait.
                if (delay == 0)
                    frameDelay = 100;

                if (cacheFrames) {
                    if (scaled) {
                        // Each cached entry needs its own bitmap, because reusableBitmap is
                        // overwritten on every decode. scaleToFit produces the stored copy.
                        reusableBitmap.copyPixelsFromBuffer(pixelBuffer);
                        Bitmap bitmap = ImageUtils.scaleToFit(reusableBitmap, scaleSize, scaleSize);
                        cachedBitmaps.add(bitmap);
                    } else {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(pixelBuffer);
                        cachedBitmaps.add(bitmap);
                    }

                    cachedDelays.add(frameDelay);
                    return cachedBitmaps.get(cachedBitmaps.size() - 1);
                } else {
                    // Every call returns the same bitmap object, so a caller that keeps an earlier
                    // frame sees it overwritten.
                    reusableBitmap.copyPixelsFromBuffer(pixelBuffer);
                    return reusableBitmap;
                }
            }
            // On a negative delay frameIndex stays put, so the next call retries the same frame.
            // frameDelay keeps the negative value.
            LogUtil.logError("EEE", "null frame");
            return null;

        } catch (Exception e) {
            LogUtil.logError("EEE", "exception:" + e.toString());
        }
        return null;


    }

    public String getPath() {
        return path;
    }

    private int width;
    private int height;
    private Bitmap reusableBitmap;
    private ByteBuffer pixelBuffer;
    private int frameCount;
    private int frameDelay = 0;
    private int frameIndex = 0;
    private int gifHandle;
    private boolean cacheFrames;
    private ArrayList<Bitmap> cachedBitmaps;
    private ArrayList<Integer> cachedDelays;
    private int[] frameInfo = new int[2];
    private static final int maxPixels = 8000000;
    private boolean scaled = false;
    private int scaleSize = 0;
    private boolean stopped = false;
    private String path = null;

    private GifDecoder(int handle, int width, int height, int frameCount, boolean scaled, int scaleSize) {
        gifHandle = handle;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        reusableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Holds 4 bytes per ARGB_8888 pixel. The mark at position 0 is what reset returns to.
        pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height * 4);
        ((Buffer) pixelBuffer).mark();
        if (scaled) {
            int max = Math.max(width, height);
            // Scaling turns on only for a positive size below the longer side. For a 400x300 GIF,
            // 200 scales, but 0 or 500 do not.
            if (scaleSize > 0 && scaleSize < max) {
                this.scaled = true;
                this.scaleSize = scaleSize;
            }
        }

        // Reads the arguments, not the fields. Caching can therefore be on while this.scaled stays
        // false, and then full-size copies are cached. Example: 100 frames at 200 gives 4,000,000
        // pixels, which is within the 8,000,000 budget.
        cacheFrames = scaled && frameCount * scaleSize * scaleSize <= maxPixels;
        if (cacheFrames) {
            cachedBitmaps = new ArrayList<>();
            cachedDelays = new ArrayList<>();
        }
    }

    /**
     * Returns null if the file is missing, if the native open gives a negative handle, or if
     * anything throws. The header is read as width, height and frame count, in that order.
     */
    public static GifDecoder open(String path, boolean scaled, int scaleSize) {
        int handle = -1;
        try {
            File file = new File(path);
            if(!file.exists()) {
                return null;
            }
            byte[] buf = new byte[12];
            handle = NativeUtils.openGif(path.getBytes("UTF-8"), buf);
            if (handle < 0)
                return null;
            ByteArrayInputStream stream = new ByteArrayInputStream(buf);
            GifDecoder ret = new GifDecoder(handle, AndroidUtils.readInt(stream), AndroidUtils.readInt(stream), AndroidUtils.readInt(stream), scaled, scaleSize);
            ret.path = path;
            return ret;
        } catch (Throwable e) {
            // close any opened handle, then return null
            if (handle >= 0)
                NativeUtils.closeGif(handle);
            return null;
        }
    }

    public void restart() {
        loopCount = 0;
        stopped = false;
        // Removing pending ticks before posting keeps only one ticker chain running.
        FooApp.workHandler.removeCallbacks(frameTicker);
        FooApp.workHandler.post(frameTicker);
    }

    public void release() {
        try {
            // Posting runs the teardown on the work thread, after any tick already queued there.
            FooApp.workHandler.post(releaseTask);
        } catch (Exception e) {
            // no need to handle exception, just ignore
        }
    }


    private DataCallback listener;

    public int getDelay() {
        return frameDelay;
    }

    private Bitmap currentFrame;

    /**
     * Runs on the main thread and reads the fields when it executes, not when it was posted.
     * frameIndex already points at the next frame, and the frameInfo array is reused for every
     * call.
     */
    private Runnable notifyFrame = new Runnable() {
        @Override
        public void run() {
            frameInfo[0] = loopCount;
            frameInfo[1] = frameIndex;
            listener.onData(frameInfo, currentFrame);
        }
    };


    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            if (stopped)
                return;
            currentFrame = nextFrame();
            if (currentFrame == null) {
                // A failed frame is retried after 100 ms; otherwise the next tick waits for the
                // frame's delay.
                FooApp.workHandler.postDelayed(frameTicker, 100);
                return;
            }

            if (listener != null) {
                FooApp.mainHandler.post(notifyFrame);
            }
            FooApp.workHandler.postDelayed(frameTicker, frameDelay);
        }
    };

    private Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            FooApp.workHandler.removeCallbacks(frameTicker);
            NativeUtils.closeGif(gifHandle);
            reusableBitmap = null;
            pixelBuffer = null;
            if (cachedBitmaps != null && cachedBitmaps.size() > 0) {
                cachedBitmaps.clear();
                cachedDelays.clear();
                // Forces a collection only when cached bitmaps were actually dropped.
                AndroidUtils.forceGc();
            }
        }
    };

    public void stop() {
        // Only sets the flag. The next tick sees it, returns and does not reschedule, so the chain
        // ends.
        stopped = true;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    public void start() {
        stopped = false;
        FooApp.workHandler.removeCallbacks(frameTicker);
        FooApp.workHandler.post(frameTicker);
    }

    public void setListener(DataCallback callback) {
        listener = callback;
    }

}
