/*
 * Shows one timeline clip as a strip whose selected span is a pixel rectangle inside a
 * RectRegionClipView, with start and end times kept proportional to it over the timeline duration.
 * Dragging the edge lines or the rectangle changes clipRect, and updateRect turns the pixels into
 * startTime and endTime, refreshes the hh:mm:ss labels, writes the values into the DisplayItem and
 * reports them to the TrackEditListener. Times are held in timeline units and shown divided by the
 * item's speed scale; the time-picker dialog and setStartTime/setEndTime go the other way, from
 * time to pixels. bind must run once after inflation before any other call, since it looks up the
 * child views and posts the first layout pass.
 */
package com.galnono.android.galnono.videoeditor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.videoclip.RectRegionClipView;

import app.videoeditor.adapter.TrackEditListener;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;

import java.util.Arrays;
import java.util.List;

public class VideoEditorClipItemView extends LinearLayout {
    private FrameLayout.LayoutParams leftLineParams;
    private FrameLayout.LayoutParams rightLineParams;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Values updateRect last saw; 0 means "reset", and while they are 0 updateRect updates labels
     * but sends no range callbacks.
     */
    private int lastStartTime;
    private int lastEndTime;
    /**
     * Timeline-unit times of the selected range; a media time is this value divided by
     * mediaItem.scale, so with scale 2.0 a startTime of 10000 shows as 5000 ms.
     */
    private int startTime;
    private int endTime;
    private TextView speedView;
    private MusicClipItemPlayer musicPlayer;

    private ImageView playIcon;

    /**
     * Smallest allowed rectangle width in pixels (set to 10dp in bind), not a time, despite being
     * compared against pixel offsets in the drag handlers.
     */
    private int minDuration = 0;
    private String tag = null;
    private Context context = null;
    private View leftLine = null;
    private View rightLine = null;
    private RectRegionClipView clipView = null;
    /**
     * Selected span in clipView pixels; left maps to startTime and right to endTime through
     * duration / clipView width.
     */
    private Rect clipRect = new Rect();
    private long duration = 0;
    private View currentLine = null;
    private TrackEditListener timeChangeListener = null;
    private DisplayItem mediaItem = null;
    private TextView titleView = null;

    private boolean previewEnabled = false;

    private Handler handler = null;
    private View titleLayout = null;


    /**
     * First layout pass, posted by initClipView; it keeps re-posting itself every 50 ms until
     * clipView has a non-zero width, because every pixel-to-time mapping divides by that width.
     */
    private Runnable layoutRunnable = new Runnable() {

        public void run() {
            int width = clipView.getWidth();
            if (width == 0){
                FooApp.mainHandler.postDelayed(this, 50);
                return;
            }
            clipRect.bottom = clipView.getHeight();
            clipRect.right = width;
            // The rectangle spans the full view unless the item already has stored times: with
            // width 1000 and duration 60000, createTime 30000 gives right = 500 and modifyTime
            // 15000 gives left = 250.
            if (mediaItem != null && duration > 0) {
                if (mediaItem.createTime > 0)
                    clipRect.right = (int) (mediaItem.createTime * clipView.getWidth() / duration);

                if (mediaItem.modifyTime >= 0) {
                    clipRect.left = (int) (mediaItem.modifyTime * clipView.getWidth() / duration);
                }
            }
            clipView.setRect(clipRect);
            // Passing false keeps startTime and endTime as they are; only the edge lines and
            // labels follow the new rectangle.
            updateRect(false);
        }
    };

    /**
     * Delayed by 200 ms from updateRect and re-posted on every change, so a burst of drag events
     * leads to a single call with the final values; it seeks to startTime and passes endTime to
     * setVolume, each only when positive.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (musicPlayer != null) {
                if (startTime > 0) {
                    musicPlayer.seekTo(startTime);
                }
                if (endTime > 0) {
                    musicPlayer.setVolume(endTime);
                }
            }
        }
    };

    public VideoEditorClipItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds without wrapping hours: 3,723,000
     * becomes 01:02:03; the sub-second part is dropped.
     */
    private String formatTime(int msec) {
        int hour = msec / (60 * 60 * 1000);
        int min = (msec % (60 * 60 * 1000)) / 1000 / 60;
        int sec = ((msec % (60 * 60 * 1000)) / 1000) % 60;

        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Both edge lines share the same drag pattern: raw screen X is used so the delta is unaffected
     * by the view itself moving, and lx is updated on every event, including ACTION_DOWN, so the
     * first move measures from the touch-down point.
     */
    private void initLines() {
        leftLine = this.findViewById(R.id.line_left);
        leftLineParams = (FrameLayout.LayoutParams) leftLine.getLayoutParams();
        leftLine.setOnTouchListener(new View.OnTouchListener() {
            int lx = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ac = event.getAction();
                int sx = (int) event.getRawX();
                if (ac == MotionEvent.ACTION_DOWN) {
                    // Stops the parent from taking over the gesture (for example to scroll) while
                    // an edge is being dragged.
                    VideoEditorClipItemView.this.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (ac == MotionEvent.ACTION_MOVE) {
                    int mx = sx - lx;
                    // A move is dropped whole rather than clamped when it would push the left edge
                    // below 0 or leave less than minDuration pixels between the edges, so a fast
                    // drag can stop short of the limit.
                    if (mx != 0 && clipRect.left + mx >= 0
                            && clipRect.right - (clipRect.left + mx) >= minDuration) {
                        if (timeChangeListener != null) {
                            // The listener is told the range is being edited during the move and
                            // released on up or cancel.
                            timeChangeListener.onLockChanged(true);
                        }

                        clipRect.left += mx;
                        refreshRect();
                    }
                } else if (ac == MotionEvent.ACTION_CANCEL
                        || ac == MotionEvent.ACTION_UP) {
                    VideoEditorClipItemView.this.getParent().requestDisallowInterceptTouchEvent(false);

                    if (timeChangeListener != null) {
                        timeChangeListener.onLockChanged(false);
                    }
                }

                lx = sx;
                // Returning true keeps the line receiving the rest of the gesture; without it no
                // MOVE or UP events would arrive.
                return true;
            }

        });

        rightLine = this.findViewById(R.id.line_right);
        rightLineParams = (FrameLayout.LayoutParams) rightLine.getLayoutParams();
        rightLine.setOnTouchListener(new View.OnTouchListener() {
            int lx = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ac = event.getAction();
                int sx = (int) event.getRawX();
                if (ac == MotionEvent.ACTION_DOWN) {
                    VideoEditorClipItemView.this.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (ac == MotionEvent.ACTION_MOVE) {
                    int mx = sx - lx;
                    // Mirror of the left edge: the right edge may not pass the view width nor come
                    // within minDuration pixels of the left edge.
                    if (mx != 0 && clipRect.right + mx <= clipView.getWidth()
                            && clipRect.right + mx - clipRect.left >= minDuration) {
                        if (timeChangeListener != null) {
                            timeChangeListener.onLockChanged(true);
                        }

                        clipRect.right += mx;
                        refreshRect();
                    }
                } else if (ac == MotionEvent.ACTION_CANCEL
                        || ac == MotionEvent.ACTION_UP) {
                    VideoEditorClipItemView.this.getParent().requestDisallowInterceptTouchEvent(false);

                    if (timeChangeListener != null) {
                        timeChangeListener.onLockChanged(false);
                    }
                }

                lx = sx;
                return true;
            }

        });
    }

    /**
     * Wires the rectangle itself: moving it replaces clipRect with the reported rectangle and
     * recomputes both times, and a tap is reported as onItemRemoved.
     */
    private void initClipView() {
        clipView = (RectRegionClipView) findViewById(R.id.clip_layout);
        clipView.setOnMoveListener(new RectRegionClipView.MoveListener() {

            @Override
            public void onPress() {
            }

            @Override
            public void onMove(Rect rect) {
                // clipRect now refers to the rect handed over by the clip view; later edge drags
                // and applyStartTime/applyEndTime modify that object.
                clipRect = rect;
                if (timeChangeListener != null) {
                    timeChangeListener.onLockChanged(true);
                }
                refreshRect();
                VideoEditorClipItemView.this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onRelease() {
                if (timeChangeListener != null) {
                    timeChangeListener.onLockChanged(false);
                }
                VideoEditorClipItemView.this.getParent().requestDisallowInterceptTouchEvent(false);
            }

            @Override
            public void onClick() {
                if (timeChangeListener != null) {
                    timeChangeListener.onItemRemoved(mediaItem);
                }
            }
        });
        clipView.setShadowVisible(false);

        // Deferred so the rectangle is sized only once clipView has been laid out.
        FooApp.mainHandler.post(layoutRunnable);
    }

    /**
     * Creates a fresh player for item each time; with preview disabled it only hides the play icon
     * and returns, leaving any existing player in place.
     */
    private void startPreviewPlayer(DisplayItem item) {
        if (!previewEnabled) {
            playIcon.setVisibility(GONE);
            return;
        }

        currentLine.setVisibility(GONE);
        playIcon.setVisibility(VISIBLE);

        // Any earlier player has its completion, prepared and error listeners cleared and is
        // reset, stopped and dropped before the new one is built.
        releasePlayer();

        musicPlayer = new MusicClipItemPlayer(item);
        musicPlayer.setErrorListener(new MultiVideoPreviewPlayer.OnPrepareListener() {

            @Override
            public boolean onPrepare(MultiVideoPreviewPlayer player) {
                LogUtil.logErrorForce("VideoEditorClipItemView", "MusicClipItemPlayer error");
                // Errors are only logged and reported as handled.
                return true;
            }
        });

        musicPlayer.setCompletionListener(new MultiVideoPreviewPlayer.OnEndListener() {

            @Override
            public void onEnd(MultiVideoPreviewPlayer player) {
            }
        });

        musicPlayer.setPreparedListener(new MultiVideoPreviewPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MultiVideoPreviewPlayer player) {
                // Once prepared, the player is positioned at the range start and given endTime,
                // each only when positive, the same as progressRunnable does.
                if (startTime > 0) {
                    musicPlayer.seekTo(startTime);
                }
                if (endTime > 0) {
                    musicPlayer.setVolume(endTime);
                }
            }
        });

        musicPlayer.setStateListener(new MultiVideoPreviewPlayer.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                // Callback values are handled through handler before view changes are made.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Values 2, 4, 5 and 6 show the play icon, and 5 additionally rebuilds the
                        // preview player and hides the position line; 3 shows the pause icon and
                        // the position line and reports this view to previewListener.
                        if (height == 4 || height == 5 || height == 2 || height == 6) {
                            playIcon.setImageResource(R.drawable.toolbar_play);
                            if (height == 5) {
                                startPreviewPlayer(mediaItem);
                                currentLine.setVisibility(GONE);
                            }
                        } else if (height == 3) {
                            playIcon.setImageResource(R.drawable.toolbar_pause);
                            currentLine.setVisibility(VISIBLE);
                            if (previewListener != null) {
                                previewListener.onPreviewPlaying(VideoEditorClipItemView.this);
                            }
                        }
                    }
                });
            }
        });

        musicPlayer.setProgressListener(new MultiVideoPreviewPlayer.OnResolutionChangedListener() {

            @Override
            public void onResolutionChanged(MultiVideoPreviewPlayer player, int duration, int position) {
                // The callback's parameter order is position then duration for
                // applyCurrentPosition.
                applyCurrentPosition(position, duration);
            }
        });

        musicPlayer.prepare();
    }

    /**
     * Start and end labels are drawn as underlined links; each opens the picker bounded by the
     * other end, so start may go from 0 to endTime - 1 and end from startTime + 1 to duration, all
     * in timeline units.
     */
    private void initTimeViews() {
        startTimeView = (TextView) this.findViewById(R.id.start_time);
        startTimeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        startTimeView.getPaint().setAntiAlias(true);//抗锯齿
        startTimeView.setTextColor(ResourceUtil.getColor2(R.color.text_link));

        startTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker(startTime, 0, endTime - 1, true);
            }
        });

        endTimeView = (TextView) this.findViewById(R.id.end_time);
        endTimeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        endTimeView.getPaint().setAntiAlias(true);//抗锯齿
        endTimeView.setTextColor(ResourceUtil.getColor2(R.color.text_link));
        endTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker(endTime, startTime + 1, (int) duration, false);
            }
        });
    }


    /**
     * Timeline time to media time by dividing by the speed scale; 10000 with scale 2.0 gives 5000.
     */
    private int toMediaTime(int viewTime) {
        return (int) (viewTime / mediaItem.scale);
    }

    /**
     * Bounds arrive in timeline units and are converted to media time, so the pickers show the
     * clip's own time; each is then split into hour, minute and second fields the same way
     * formatTime does.
     */
    private void showTimePicker(int viewStartTime, int viewMinTime, int viewMaxTime, boolean isStart) {
        int origStartTime = toMediaTime(viewStartTime);
        int origMinTime = toMediaTime(viewMinTime);
        int origMaxTime = toMediaTime(viewMaxTime);

        int minHour = origStartTime / (60 * 60 * 1000);
        int minMin = (origStartTime % (60 * 60 * 1000)) / 1000 / 60;
        int minSec = (origStartTime % (60 * 60 * 1000)) / 1000 % 60;

        int sHour = origMinTime / (60 * 60 * 1000);
        int sMin = (origMinTime % (60 * 60 * 1000)) / 1000 / 60;
        int sSec = (origMinTime % (60 * 60 * 1000)) / 1000 % 60;

        int eHour = origMaxTime / (60 * 60 * 1000);
        int eMin = (origMaxTime % (60 * 60 * 1000)) / 1000 / 60;
        int eSec = (origMaxTime % (60 * 60 * 1000)) / 1000 % 60;

        View view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.time_setting_dlg, null);

        final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.number_hour);
        final NumberPicker minPicker = (NumberPicker) view.findViewById(R.id.number_minute);
        final NumberPicker secPicker = (NumberPicker) view.findViewById(R.id.number_second);

        hourPicker.setMinValue(sHour);
        hourPicker.setMaxValue(eHour);
        hourPicker.setValue(minHour);
        final int minHour2 = sHour;
        final int minMins = sMin;
        final int minSecs = sSec;
        final int maxHour = eHour;
        final int maxMins = eMin;
        final int maxSecs = eSec;
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                LogUtil.logError("VideoEditorClipItemView", "#########onvalueChanged 1");
                limitPickerRanges(hourPicker, minPicker, secPicker, minHour2, minMins, minSecs, maxHour, maxMins, maxSecs, isStart);
            }
        });
        // Initial ranges: if the maximum reaches an hour the minute picker starts as 0..59,
        // otherwise it is limited to the min and max minutes; seconds follow the same rule from
        // the minute maximum. limitPickerRanges then narrows these against the current values.
        int minPicker2 = (maxHour > 0) ? 0 : minMins;
        int maxPicker1 = (maxHour > 0) ? 59 : maxMins;
        minPicker.setMinValue(minPicker2);
        minPicker.setMaxValue(maxPicker1);
        minPicker.setValue(minMin);
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                LogUtil.logError("VideoEditorClipItemView", "#########onvalueChanged 2");
                limitPickerRanges(hourPicker, minPicker, secPicker, minHour2, minMins, minSecs, maxHour, maxMins, maxSecs, isStart);
            }
        });

        int minPicker3 = (maxPicker1 > 0) ? 0 : minSecs;
        int maxPicker2 = (maxPicker1 > 0) ? 59 : maxSecs;
        secPicker.setMinValue(minPicker3);
        secPicker.setMaxValue(maxPicker2);
        secPicker.setValue(minSec);

        limitPickerRanges(hourPicker, minPicker, secPicker, minHour2, minMins, minSecs, maxHour, maxMins, maxSecs, isStart);

        // Colouring the pickers is best effort; any exception is ignored and leaves the default
        // colours.
        try {
            AndroidUtils.setPickerTextColor(hourPicker, ResourceUtil.getColor2(R.color.text_dialog_content), true);
            AndroidUtils.setPickerTextColor(minPicker, ResourceUtil.getColor2(R.color.text_dialog_content), true);
            AndroidUtils.setPickerTextColor(secPicker, ResourceUtil.getColor2(R.color.text_dialog_content), true);
        } catch (Exception e) {
        }

        final StandardDialog dialog = new StandardDialog(FooApp.context, ResourceUtil.getString(R.string.time), FloatWindowManager.getUICreatorOf(this));
        dialog.setBodyView(view);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {

            @Override
            public void onClick(View v) {
                int hour = hourPicker.getValue();
                int hour2 = AndroidUtils.getPickerValue(hourPicker);
                // A non-negative result from AndroidUtils.getPickerValue takes precedence over
                // getValue().
                if (hour2 >= 0 && hour != hour2) {
                    hour = hour2;
                }
                int min = minPicker.getValue();
                int min2 = AndroidUtils.getPickerValue(minPicker);
                if (min2 >= 0 && min != min2) {
                    min = min2;
                }
                int sec = secPicker.getValue();
                int sec2 = AndroidUtils.getPickerValue(secPicker);
                if (sec2 >= 0 && sec != sec2) {
                    sec = sec2;
                }

                // Only whole seconds are rebuilt, so confirming drops any millisecond part of the
                // earlier value; 0 h 1 m 30 s gives 90,000 ms, which toViewTime turns into 180,000
                // with scale 2.0.
                int newStartTime = hour * 60 * 60 * 1000 +
                        min * 60 * 1000 +
                        sec * 1000;

                newStartTime = toViewTime(newStartTime);

                if (isStart) {
                    // A start at or past endTime is pulled back to endTime - 1 so the range never
                    // becomes empty.
                    if (newStartTime >= endTime) {
                        newStartTime = endTime - 1;
                    }
                    setStartTime(newStartTime);
                } else {
                    // An end is clamped to the timeline duration and, when at or below
                    // startTime, moved to startTime + 1.
                    if (newStartTime > duration) {
                        newStartTime = (int) duration;
                    }
                    if (newStartTime <= startTime) {
                        newStartTime = startTime + 1;
                    }

                    setEndTime(newStartTime);
                }
                dialog.dismiss();
            }

        });

        dialog.show();
    }


    /**
     * Media time to timeline time, the inverse of toMediaTime; the int cast truncates any
     * fraction.
     */
    private int toViewTime(int time) {
        return (int) (time * mediaItem.scale);
    }

    /**
     * Maps a playback position onto the strip and keeps the position line inside the selection:
     * with width 1000 and length 60000, position 15000 gives 250, raised to clipRect.left if that
     * is 300. A timeLineLength of 0 makes the long division throw ArithmeticException.
     */
    private void applyCurrentPosition(long currentPosition, long timeLineLength) {
        int pos = (int) (currentPosition * clipView.getWidth() / timeLineLength);
        if (pos < clipRect.left) {
            pos = clipRect.left;
        } else if (pos > clipRect.right) {
            pos = clipRect.right;
        }

        currentLine.setX(pos);
    }

    private void refreshRect() {
        updateRect(true);
    }


    /**
     * Central refresh: places the edge lines, optionally recomputes times from clipRect, and for
     * each end that differs from its last value updates the item and notifies the listener. The
     * start is handled before the end, and both reports reflect that order.
     */
    private void updateRect(boolean updateTime) {
        // Lines are offset by half the stroke width so they sit centred on the rectangle border.
        leftLine.setX(clipRect.left + RectRegionClipView.DEFAULT_STROKE_WIDTH / 2);

        rightLine.setX(clipRect.right - RectRegionClipView.DEFAULT_STROKE_WIDTH / 2);

        if (updateTime) {
            // Pixels to time: with duration 60000, width 1000 and left 250, startTime becomes
            // 15000.
            startTime = getStartTimeByRect();
        }
        // remembered before the start block updates lastStartTime
        boolean startChanged = lastStartTime != startTime;
        if (startChanged) {
            LogUtil.logError("VideoEditorClipItemView", "updateRect mStartTime " + startTime);
            startTimeView.setText(formatTime(toMediaTime(startTime)));
            // The item's modifyTime always receives the new start, even when no callback is sent.
            mediaItem.modifyTime = startTime;
            // A new start snaps the playback position line to the left edge.
            currentLine.setX(clipRect.left);
            if (timeChangeListener != null && lastStartTime != 0) {
                // The third argument compares lastEndTime with endTime before endTime is
                // recomputed below, so it reflects the previous end values.
                timeChangeListener.onRangeDragged(mediaItem, startTime, lastEndTime == endTime);
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 200);
            }
            lastStartTime = startTime;
        }

        if (updateTime) {
            endTime = getEndTimeByRect();
        }
        // Unlike the start, the item's createTime is written only when the listener is present and
        // lastEndTime is non-zero.
        if (lastEndTime != endTime) {
            if (timeChangeListener != null && lastEndTime != 0) {
                mediaItem.createTime = endTime;
                timeChangeListener.onRangeChanged(mediaItem, endTime, !startChanged);
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 200);
            }
            lastEndTime = endTime;
        }
        // The end label is refreshed on every call, while the start label changes only when the
        // start value changes.
        endTimeView.setText(formatTime(toMediaTime(endTime)));
        clipView.invalidate();
        invalidate();
    }

    /**
     * Narrows the minute and second pickers to the bounds that still apply for the current hour
     * and minute. In the only start-time call the lower bounds are all 0, so that branch sets only
     * upper limits; combined values outside the range are clamped after confirmation.
     */
    private void limitPickerRanges(NumberPicker hourPicker, NumberPicker minPicker, NumberPicker secPicker,
                                   int minHour, int minMins, int minSecs, int maxHour, int maxMins, int maxSecs, boolean isStart) {
        int hour = hourPicker.getValue();
        int minute = minPicker.getValue();
        hourPicker.setMinValue(minHour);
        hourPicker.setMaxValue(maxHour);
        if (isStart) {
            if (hour == maxHour) {
                minPicker.setMinValue(minMins);
                minPicker.setMaxValue(maxMins);
                if (minute == maxMins) {
                    secPicker.setMinValue(0);
                    secPicker.setMaxValue(maxSecs);
                } else {
                    secPicker.setMinValue(0);
                    secPicker.setMaxValue(59);
                }
            } else {
                minPicker.setMinValue(0);
                minPicker.setMaxValue(59);
                secPicker.setMinValue(0);
                secPicker.setMaxValue(59);
            }
        } else {
            // End time with min 00:01:30 and max 00:05:10: at hour 0 the minutes run 1..5, and at
            // minute 5 the seconds run 0..10.
            if (hour == maxHour) {
                minPicker.setMaxValue(maxMins);
                if (hour == minHour) {
                    minPicker.setMinValue(minMins);
                } else
                    minPicker.setMinValue(0);
                if (minute == maxMins) {
                    if (minute == minMins) {
                        secPicker.setMinValue(minSecs);
                    } else
                        secPicker.setMinValue(0);
                    secPicker.setMaxValue(maxSecs);
                } else {
                    secPicker.setMinValue(0);
                    secPicker.setMaxValue(59);
                }
            } else if (hour == minHour) {
                minPicker.setMinValue(minMins);
                if (hour == maxHour) {
                    minPicker.setMaxValue(maxMins);
                } else {
                    minPicker.setMaxValue(59);
                }
                if (minute == minMins) {
                    secPicker.setMinValue(minSecs);
                    if (minute == maxMins) {
                        secPicker.setMaxValue(maxSecs);
                    } else {
                        secPicker.setMaxValue(59);
                    }
                } else {
                    secPicker.setMinValue(0);
                    secPicker.setMaxValue(59);
                }
            } else {
                minPicker.setMinValue(0);
                minPicker.setMaxValue(59);
                secPicker.setMinValue(0);
                secPicker.setMaxValue(59);
            }
        }
    }

    /**
     * Labels are a number followed by a single trailing X, the form getSpeedValue parses.
     */
    public List<String> getSupportedSpeeds() {
        return Arrays.asList("0.5X", "0.75X", "1.0X", "1.25X", "1.5X", "1.75X", "2.0X", "3.0X");
    }

    /**
     * Strips the last character and parses the rest, so "1.25X" gives 1.25.
     */
    private float getSpeedValue() {
        String s = (String) speedView.getText();
        return Float.parseFloat(s.substring(0, s.length() - 1));
    }

    /**
     * Pixel left edge to timeline time; see updateRect for a worked value.
     */
    private int getStartTimeByRect() {
        return (int) (duration * clipRect.left / clipView.getWidth());
    }

    public void initViews() {
        titleLayout = findViewById(R.id.title_layout);
        // The title is taken from the item name, or from its file title when the name is null.
        titleView = (TextView) findViewById(androidx.media.R.id.title);
        String title = mediaItem.name;
        if (title == null && mediaItem.file != null) {
            title = mediaItem.file.getTitle2();
        }
        titleView.setText(title);

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timeChangeListener != null) {
                    timeChangeListener.onItemClick(mediaItem);
                }
            }
        });

        playIcon = (ImageView) findViewById(R.id.play_icon);
        playIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (musicPlayer != null) {
                    // The play icon toggles the preview: resume when paused, play when still
                    // preparing, pause when playing, and rebuild the player after completion; with
                    // no player it does nothing.
                    if (musicPlayer.isPreparing() || musicPlayer.isPaused()) {
                        if (musicPlayer.isPaused()) {
                            musicPlayer.resume();
                        } else
                            musicPlayer.play();
                    } else if (musicPlayer.isPlaying()) {
                        musicPlayer.pause();
                    } else if (musicPlayer.isCompleted()) {
                        startPreviewPlayer(mediaItem);
                    }
                }
            }
        });

        speedView = (TextView) this.findViewById(R.id.speed);
        speedView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        speedView.getPaint().setAntiAlias(true);//抗锯齿
        speedView.setTextColor(ResourceUtil.getColor2(R.color.text_link));
        speedView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(view));
                List<String> speeds = getSupportedSpeeds();
                // The current choice is found by formatting the parsed speed back with an X, so
                // 1.0 matches "1.0X"; a label not in the list gives index -1.
                choiceDialog.setSingleChoiceItems(speeds, speeds.indexOf(getSpeedValue() + "X"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choiceDialog.dismiss();
                        speedView.setText(speeds.get(which));
                        mediaItem.scale = getSpeedValue();
                        // Clearing the last values makes refreshRect re-render the start label in
                        // the new media time while suppressing onRangeDragged and onRangeChanged;
                        // the timeline times themselves stay the same because clipRect does not
                        // move.
                        lastStartTime = 0;
                        lastEndTime = 0;
                        refreshRect();
                        if (timeChangeListener != null) {
                            timeChangeListener.onZoomChanged(mediaItem.scale);
                        }
                    }

                });
                choiceDialog.show();
            }
        });
        // The label comes from the item's scale and must keep the number-plus-X form for
        // getSpeedValue.
        speedView.setText(mediaItem.scale + "X");
    }

    /**
     * Enabling builds a new preview player at once, so bind must have run first.
     */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        startPreviewPlayer(mediaItem);
    }


    public void setTitleVisible(Boolean visible) {
        titleLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Must be called before the other public methods: it stores the item and duration, resets the
     * last-seen times so the first refresh sends no callbacks, and runs the init steps that look
     * up every child view. The time labels are set up before the first layout pass uses them.
     */
    public void bind(DisplayItem clip, long timelineDuration) {
        this.minDuration = ViewDimens.dpToPx( 10);
        this.mediaItem = clip;
        currentLine = findViewById(R.id.line_current);
        // The timeline length is narrowed to int before being stored.
        this.duration = (int) timelineDuration;
        this.lastEndTime = 0;
        this.lastStartTime = 0;
        handler = FooApp.mainHandler;
        initTimeViews();
        initLines();
        initClipView();
        initViews();
    }

    public interface OnItemPreviewPlayingListener {
        void onPreviewPlaying(VideoEditorClipItemView item);
    }

    /**
     * True only while the preview is actually playing, not while preparing or paused.
     */
    public boolean isPlayerActive() {
        return musicPlayer != null && musicPlayer.isPlaying();
    }

    /**
     * Only the completion, prepared and error listeners are detached; the state and progress
     * listeners stay on the player.
     */
    public void releasePlayer() {
        if (musicPlayer != null) {
            musicPlayer.setCompletionListener(null);
            musicPlayer.setPreparedListener(null);
            musicPlayer.setErrorListener(null);
            musicPlayer.reset();
            musicPlayer.stop();
            musicPlayer = null;
        }
    }

    private OnItemPreviewPlayingListener previewListener = null;

    /**
     * Ignores an end that is negative or not after startTime; with width 1000 and duration 60000,
     * 45000 puts the right edge at 750. Without notify only the field and rectangle change, not
     * the lines or label.
     */
    public void applyEndTime(long endTime, boolean notify) {
        if (endTime >= 0 && endTime > startTime) {
            this.endTime = (int) endTime;
            clipRect.right = (int) (endTime * clipView.getWidth() / duration);

            if (notify)
                updateRect(false);
        }
    }

    public void applyStartTime(long startTime, boolean notify) {
        // An endTime of 0 or less counts as "no end yet", so any non-negative start is accepted
        // then.
        if (startTime >= 0 && (endTime <= 0 || startTime < endTime)) {
            this.startTime = (int) startTime;
            if (duration > 0) {
                clipRect.left = (int) (startTime * clipView.getWidth() / duration);
            }
            // When not notifying, lastStartTime is left alone, so the next updateRect sees the
            // start as changed and reports it.
            if (notify)
                updateRect(false);
            else
                startTimeView.setText(formatTime(toMediaTime(this.startTime)));
        }
    }

    public void setSpeedVisible(boolean enable) {
        speedView.setVisibility(enable ? VISIBLE : GONE);
    }

    public int getEndTime() {
        return endTime;
    }

    /**
     * Pixel right edge to timeline time: right 750 with width 1000 and duration 60000 gives 45000.
     */
    public int getEndTimeByRect() {
        return (int) (duration * clipRect.right / clipView.getWidth());
    }

    public DisplayItem getMediaItem() {
        return mediaItem;
    }


    public int getStartTime() {
        return startTime;
    }

    /**
     * Goes through applyEndTime with notification, so the same validity check applies.
     */
    public void setEndTime(long endTime) {
        applyEndTime(endTime, true);
    }

    public void setOnItemPreviewPlayingListener(OnItemPreviewPlayingListener listener) {
        previewListener = listener;
    }

    public void setOnTimeChangeListener(TrackEditListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    /**
     * Goes through applyStartTime with notification, so the same validity check applies.
     */
    public void setStartTime(long startTime) {
        applyStartTime(startTime, true);
    }

}
