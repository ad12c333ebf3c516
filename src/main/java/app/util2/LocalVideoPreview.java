/*
 * Plays a zooming slideshow of frames from a local video file as its preview. start launches
 * extractRunnable on a new thread, which reads the duration, pulls up to four frames with
 * MediaMetadataRetriever, scales and caches them, and adds them to frames. The first frame
 * triggers postSlide. slideRunnable then runs on the shared mainHandler, showing one frame per
 * three-second scale animation and reposting itself at each animation's end while playing stays
 * true. stop and reset do their work through that handler, and frames is locked wherever the
 * extraction thread and the handler both touch it.
 */
package app.util2;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import image.ImageLoader;
import imagecache.BitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoPreview {
    /**
     * Read once, when the class loads, from the show_video_slide setting, defaulting to true;
     * start does nothing while it is false.
     */
    public static boolean showVideoSlide = AppSettings2.getInstance().getBoolean("show_video_slide", true);
    /**
     * Frames are scaled to fit a square whose side is twice the thumbnail height.
     */
    private int frameSize = ImageLoader.thumbHeight * 2;
    private String videoPath = null;
    private ImageView slideImage = null;
    private List<Bitmap> frames = new ArrayList<Bitmap>();
    private Handler handler = null;
    private boolean playing = false;
    /**
     * Stays -1 until first needed; the file length is then read once and passed along with every
     * cache key.
     */
    private long fileLength = -1;
    private int frameIndex = 0;
    private int animationCount = 0;
    /**
     * 0 means idle, or a run that failed before the first frame; 1 means extraction is running; 2
     * means the first frame is in frames; 3 means every frame attempt is done.
     */
    private int extractState = 0;
    private ImageView hintView = null;
    private AnimationSet animationSet = null;

    public LocalVideoPreview(String path, ImageView slideImage, ImageView hintView) {
        videoPath = path;
        this.slideImage = slideImage;
        handler = FooApp.mainHandler;

        this.hintView = hintView;
    }

    private Bitmap getCachedFrame(int frameIndex) {
        if (fileLength < 0) {
            fileLength = new File(videoPath).length();
        }
        // The key is the path plus the frame index, so path /a.mp4 with index 2 gives /a.mp4_2.
        String key = videoPath + "_" + frameIndex;
        return BitmapCache.getInstance().getBitmap(key, fileLength);
    }

    private void cacheFrame(Bitmap bitmap, int frameIndex) {
        if (fileLength < 0)
            fileLength = new File(videoPath).length();

        String key = videoPath + "_" + frameIndex;
        BitmapCache.getInstance().putBitmap(key, fileLength, bitmap);
    }

    private boolean extractFrame(MediaMetadataRetriever v, int frameIndex, long timestampUs) {
        Bitmap thumbnail;
        boolean ret = true;
        long start = System.currentTimeMillis();
        try {
            // A cache hit skips decoding entirely.
            thumbnail = getCachedFrame(frameIndex);

            if (thumbnail == null) {
                // OPTION_CLOSEST_SYNC takes the sync frame nearest the timestamp, so the frame
                // shown may not sit exactly at that time.
                Bitmap bmp = v.getFrameAtTime(timestampUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bmp == null) {
                    LogUtil.logError("LocalVideoPreviewHandle", "retriveFrame fail");
                    return false;
                } else {
                    thumbnail = ImageUtils.scaleToFit(bmp, frameSize, frameSize);
                    bmp.recycle();
                    cacheFrame(thumbnail, frameIndex);
                }
            }

            synchronized (frames) {
                frames.add(thumbnail);
            }

            // The first frame starts the slideshow at once instead of waiting for the rest.
            if (frameIndex == 0) {
                postSlide();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            LogUtil.logError("LocalVideoPreviewHandle", "retriveFrame index " + frameIndex + ", timestampUs " + timestampUs + ", process timeMs" + (System.currentTimeMillis() - start));
        }
        return ret;
    }

    private void postSlide() {
        handler.removeCallbacks(slideRunnable);
        handler.post(slideRunnable);
    }

    private Runnable slideRunnable = new Runnable() {
        public void run() {
            // With no frames there is nothing to show, and the runnable returns without reposting.
            if (frames.size() > 0) {
                AnimationSet as = new AnimationSet(true);
                Animation an1 = new ScaleAnimation(1.07f, 1.0f, 1.07f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an1.setDuration(3000);
                Animation an2 = new ScaleAnimation(1.0f, 1.07f, 1.0f, 1.07f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an2.setDuration(3000);

                // Even counts zoom in from 1.0 to 1.07 and odd counts zoom back out, both about
                // the view's centre, so consecutive slides alternate.
                if (animationCount++ % 2 == 0) {
                    as.addAnimation(an2);
                } else {
                    as.addAnimation(an1);
                }

                as.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Reposting at the end of each animation keeps the cycle going until stop
                        // clears playing or the setting is off.
                        if (playing && showVideoSlide) {
                            handler.post(slideRunnable);
                        }
                    }
                });

                slideImage.startAnimation(as);
                synchronized (frames) {
                    slideImage.setImageBitmap(frames.get(frameIndex));
                    // The modulo uses the current size, which can grow while extraction runs; with
                    // two frames the order is 0, 1, 0.
                    frameIndex = (frameIndex + 1) % frames.size();
                }
            }
        }

        ;
    };

    private Runnable extractRunnable = new Runnable() {
        @Override
        public void run() {
            MediaMetadataRetriever v = null;
            try {
                extractState = 1;
                v = new MediaMetadataRetriever();
                v.setDataSource(videoPath);
                long duration = Long.parseLong(v.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                LogUtil.logError("LocalVideoPreviewHandle", "###########duration1 " + duration);
                // When the metadata gives no positive duration, a MediaPlayer is prepared just to
                // read it, and the player is released even if that fails.
                if (duration <= 0) {
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(videoPath);
                        player.prepare();
                        duration = player.getDuration();
                    } finally {
                        player.release();
                    }
                    LogUtil.logError("LocalVideoPreviewHandle", "###########duration2 " + duration);
                }

                // Videos shorter than three seconds get no preview.
                if (duration < 3000) { // less than 3s ?
                    stop();
                    return;
                }

                // Frame 0 is taken one second into the video.
                long timestampUs = 1000000;
                int index = 0;
                if (!extractFrame(v, index++, timestampUs)) {
                    stop();
                    return;
                }

                extractState = 2;

                // The spacing leaves one second at each end across three more frames. An 8000 ms
                // video gives (8,000,000 - 2,000,000) / 3 = 2,000,000 microseconds, so frames fall
                // at 1, 3, 5 and 7 seconds.
                long interval = (duration * 1000L - 2 * timestampUs) / 3;
                while (index < 4) {
                    // A failed later frame is logged and skipped, so frames can end up with fewer
                    // than four entries.
                    if (!extractFrame(v, index++, timestampUs += interval)) {
                        LogUtil.logError("LocalVideoPreviewHandle", "Video preivew retrive frame fail.");
                    }
                }

                extractState = 3;

            } catch (Exception e) {
                e.printStackTrace();
                stop();
            } finally {
                // Dropping back from 1 to 0 lets a later start retry when extraction ended before
                // the first frame.
                if (extractState == 1) {
                    extractState = 0;
                }
                if (v != null) {
                    try {
                        v.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public void reset() {
        // The clearing is posted after stop's own post on the same handler, so it runs only after
        // playback has stopped.
        stop();
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (frames) {
                    if (frames.size() > 0) {
                        for (Bitmap b : frames) {
                        }
                        frames.clear();
                    }
                    frameIndex = 0;
                    extractState = 0;
                    AndroidUtils.forceGc();
                }
            }
        });
    }

    public void start() {
        // Skipped when already playing, when the setting is off, or when the path is not local.
        if (playing || !showVideoSlide || !PathUtils2.isLocalPath(videoPath))
            return;

        hintView.setVisibility(View.VISIBLE);
        playing = true;
        // State 0 starts extraction, and 2 or 3 resumes the slideshow from frames already held.
        // State 1 only sets playing, leaving the running extraction to post the first slide.
        if (extractState == 0) {
            new Thread(extractRunnable).start();
        } else if (extractState >= 2) {
            postSlide();
        }
    }

    public void stop() {
        // Posted so view changes run on the handler's thread, since the extraction thread calls
        // this too. It does not halt an extraction that is already running.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hintView.setVisibility(View.GONE);
                if (playing) {
                    slideImage.clearAnimation();
                    handler.removeCallbacks(slideRunnable);
                    playing = false;
                }
            }
        });
    }
}
