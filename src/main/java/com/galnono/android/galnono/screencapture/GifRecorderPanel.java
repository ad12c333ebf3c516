/*
 * Floating panel for GIF capture of a screen region or the whole screen, built on
 * RegionRecorderPanel's setup hooks. A regionMode flag is restored from the "gif_record_region"
 * preference in showPanel. It decides whether the selection handles show and whether startCapture
 * passes the selected region to the recorder. Two buttons hand off from the running recorder: one
 * stops it and starts video recording of selectionRect, the other stops it, restarts GIF recording
 * and flips regionMode. Both take the controller's DataCallback before stopping, pass it to the
 * new recording, and set keep-projection around the stop.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvprocess.GalnoNoService;

import app.capture.MediaProjectManager;
import app.capture.RecordCallback;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import app.media2.LegacyRecorder;
import app.media2.MediaProjectionRecorder;

import screenrecord.BaseRecorder;
import app.media3.ScreenSize;
import app.capture.VideoResolution;
import java.util.List;

import callback.DataCallback;

public class GifRecorderPanel extends RegionRecorderPanel {
    /**
     * Read in showPanel and written on each region/fullscreen toggle; updateControlsVisibility and
     * startCapture both branch on it.
     */
    private boolean regionMode = true; // true for region, false for fullscreen

    public GifRecorderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupStartButton() {
        super.setupStartButton();
        // Runs after the base setup, so the GIF icon replaces whatever image the base start button
        // was given.
        startButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.screenrecorder_gif);
    }

    @Override
    protected void setupRatioList() {
        ratioButton = (MenuImageView) findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.ratio);
        // The ratio button is hidden, so no aspect ratio choice is offered on this panel.
        ratioButton.setVisibility(GONE);
    }

    @Override
    protected void setupMicButton() {
        // The mic slot is reused as the setting entry. Without a running GalnoNoService, a failure
        // toast is shown instead.
        micButton = (MenuImageView) findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.mic);
        micButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.screenrecorder_setting);
        micButton.setDrawText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_setting));
        micButton.setDrawTextColor(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.white));
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalnoNoService service = GalnoNoService.getInstance();
                if (service != null) {
                    service.showSettingPage(201);
                    return;
                }
                ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    protected void setupGifButton() {
        // The record_gif slot is relabelled as the region video entry; tapping it ends the GIF
        // recording and starts a video recording of the same selectionRect.
        gifButton = (MenuImageView) findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.record_gif);
        gifButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.screenrecorder_area);
        gifButton.setDrawText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.region_screenrecorder));
        gifButton.setDrawTextColor(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.white));

        gifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to video recording with the same region
                RecordCallback callback = recorder.getConfig();
                // The callback is moved off the controller before the stop and handed to the new
                // recording; if the config is not a ScreenRecorderController, null is passed on
                // instead.
                DataCallback swithCallback = null;
                if (callback instanceof ScreenRecorderController) {
                    swithCallback = ((ScreenRecorderController) callback).callback;
                    ((ScreenRecorderController) callback).callback = null;
                }

                // Keep-projection is set only around recorder.stop() and cleared again before the
                // new recording is requested.
                MediaProjectManager.getInstance().setKeepProjection(true);
                recorder.stop();
                MediaProjectManager.getInstance().setKeepProjection(false);

                dismiss();
                // Start video recording with the current region
                AppSettings2.getInstance().setCaptureToVideo(true);
                ScreenRecorderManager.getInstance().startRecordWithRect(swithCallback, selectionRect);
            }
        });
    }

    @Override
    protected void setupRegionChangeButton() {
        regionChangeButton = (MenuImageView) findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.region_change);
        regionChangeButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.screenrecorder_fullscreen);
        regionChangeButton.setDrawText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_fullscreen));
        regionChangeButton.setDrawTextColor(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.white));
        regionChangeButton.setVisibility(View.VISIBLE);
        // Toggles between region and fullscreen GIF capture: the current recording is stopped and
        // a new GIF recording is started, with the same callback hand-off as the video switch.
        regionChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordCallback callback = recorder.getConfig();
                DataCallback swithCallback = null;
                if (callback != null && callback instanceof ScreenRecorderController) {
                    swithCallback = ((ScreenRecorderController) callback).callback;
                    ((ScreenRecorderController) callback).callback = null;
                }

                MediaProjectManager.getInstance().setKeepProjection(true);
                recorder.stop();
                MediaProjectManager.getInstance().setKeepProjection(false);

                dismiss();
                AppSettings2.getInstance().setCaptureToVideo(false);
                ScreenRecorderManager.getInstance().startRegionGifRecord(swithCallback, selectionRect);
                // Toggle region mode
                regionMode = !regionMode;
                // regionMode flips only after the new recording has been requested, and the
                // flipped value is persisted so the next showPanel restores it; for example,
                // leaving region mode stores false.
                AppSettings2.getInstance().setBooleanPref("gif_record_region", regionMode);

                // Update UI controls visibility
                updateControlsVisibility();
            }
        });
    }

    @Override
    protected void setupSettingButton() {
        settingButton = (MenuImageView) findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.setting_mode);
        settingButton.setDrawText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_setting));
        settingButton.setDrawTextColor(ResourceUtil.getColor2(com.galnono.android.galnono.fvvideoplayer.R.color.white));
        // The setting button is hidden; the mic slot opens the settings page instead.
        settingButton.setVisibility(GONE);
    }

    /**
     * Shows or hides every handle, corner, edge and the move button together, dims and disables
     * the shape button in fullscreen, and swaps the toggle's icon and label to offer the other
     * mode. handlesVisible is kept in step with the choice.
     */
    private void updateControlsVisibility() {
        if (regionMode) {
            // Show region selection controls
            topLeftCorner.setVisibility(View.VISIBLE);
            bottomRightCorner.setVisibility(View.VISIBLE);
            moveButton.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
            leftLine.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            rightLine.setVisibility(View.VISIBLE);
            bottomDragHandle.setVisibility(View.VISIBLE);
            topDragHandle.setVisibility(View.VISIBLE);
            leftDragHandle.setVisibility(View.VISIBLE);
            rightDragHandle.setVisibility(View.VISIBLE);

            // Update shape mode button
            shapeModeButton.setEnabled(true);
            shapeModeButton.setAlpha(1.0f);

            // Update region change button
            regionChangeButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.screenrecorder_fullscreen);
            regionChangeButton.setDrawText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_fullscreen));

            handlesVisible = true;
        } else {
            // Hide region selection controls for fullscreen mode
            topDragHandle.setVisibility(View.GONE);
            bottomDragHandle.setVisibility(View.GONE);
            leftDragHandle.setVisibility(View.GONE);
            rightDragHandle.setVisibility(View.GONE);
            topLeftCorner.setVisibility(View.GONE);
            bottomRightCorner.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
            leftLine.setVisibility(View.GONE);
            bottomLine.setVisibility(View.GONE);
            rightLine.setVisibility(View.GONE);

            // Disable shape mode button
            shapeModeButton.setEnabled(false);
            shapeModeButton.setAlpha(0.5f);

            // Update region change button
            regionChangeButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.screenrecorder_fullscreen_exit);
            regionChangeButton.setDrawText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.freeform));

            handlesVisible = false;
        }
    }

    @Override
    public void showPanel(Rect screenRect) {
        // The stored mode, defaulting to region, is loaded before the base panel is shown.
        // Visibility is applied after super.showPanel, so this mode's settings are the last ones
        // applied.
        regionMode = AppSettings2.getInstance().getBoolean("gif_record_region", true);
        super.showPanel(screenRect);
        updateControlsVisibility();
    }

    @Override
    protected void startCapture(Rect region, Path path) {
        // The GIF's frame height comes from the GIF resolution setting; its bit rate is the one of
        // the largest preset video resolution that fits that size.
        ScreenSize size = ScreenSize.currentSize();
        // destHeight is the full current screen height, not the height of the selected region.
        int destHeight = size.height;
        int destBitrate = VideoResolution.defaultResolution.bitrate;
        // The first preset whose longer side is no larger than the screen's longer side wins; for
        // example, on a 1080x2400 screen a 1920x1080 preset fits because 1920 <= 2400. If none
        // fits, the default resolution's bit rate is kept.
        for (VideoResolution r : (List<VideoResolution>) VideoResolution.getPresetResolutions()) {
            if (Math.max(r.width, r.height) <= Math.max(size.width, size.height)) {
                destBitrate = r.bitrate;
                break;
            }
        }
        // Legacy and MediaProjection recorders get the region in region mode and a null region in
        // fullscreen mode. MediaProjectionRecorder gets null instead of the path.
        if (!(recorder instanceof BaseRecorder)) {
            if (recorder instanceof LegacyRecorder) {
                ((LegacyRecorder) recorder).configureRegion(destHeight, destBitrate, regionMode ? region : null, regionMode ? path : null);
            } else if (recorder instanceof MediaProjectionRecorder) {
                ((MediaProjectionRecorder) recorder).configureCapture(destHeight, destBitrate, regionMode ? region : null, null, 4);
            }
        } else {
            BaseRecorder baseRecorder = (BaseRecorder) recorder;
            if (regionMode) {
                baseRecorder.setRegion(region);
            } else {
                baseRecorder.setRegion(null);
            }
        }
        // start is called for every recorder type after configuration; a recorder matching none of
        // the branches starts without any region or size set here.
        recorder.start();
    }


}
