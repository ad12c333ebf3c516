/*
 * Routes taps and long presses on ClickableSpans inside a TextView. onTouchEvent maps each touch
 * to a character offset and finds the span under it. A press arms longPressRunnable on the shared
 * mainHandler. A release cancels that timer and, unless the long press already fired, runs the
 * click through ClickListener, a browser intent for a URLSpan, or the span's own onClick.
 * textView, pressedSpan and longClickHandled carry state from the press to the timer and the
 * release, so one instance tracks one gesture at a time.
 */
package app.util2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galnono.android.FooApp;

public class ClickableSpanMovement extends ArrowKeyMovementMethod {
    /**
     * Optional; while null, a release falls back to opening a URLSpan's link or calling the span's
     * own onClick.
     */
    private ClickListener clickListener = null;
    private LongClickListener longClickListener;
    private TextView textView;
    private ClickableSpan pressedSpan;
    private boolean longClickHandled;

    public void setClickListener(ClickListener l) {
        this.clickListener = l;
    }

    public void setLongClickListener(LongClickListener l) {
        this.longClickListener = l;
    }

    /**
     * Runs on the shared handler after the long-press delay. It records whether the listener
     * consumed the press, so the later release skips the click. It then sends a synthetic
     * ACTION_CANCEL to the view to end the gesture.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longClickHandled = longClickListener.onSpanLongClick(textView, pressedSpan);

            MotionEvent event = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            textView.dispatchTouchEvent(event);
            event.recycle();
        }

    };

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and then adding
            // scroll. A tap at x=50 with 10 px left padding and 30 px horizontal scroll reads
            // layout x=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A query from off to off returns the spans covering that offset; only the first one
            // is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    FooApp.mainHandler.removeCallbacks(longPressRunnable);
                    // A long press that fired consumes the release, so no click follows it.
                    if (longClickHandled) {
                        return true;
                    }
                    if (clickListener != null) {
                        clickListener.onSpanClick(link[0]);
                    } else {
                        ClickableSpan clickableSpan = link[0];
                        if (clickableSpan instanceof URLSpan) {
                            String url = ((URLSpan) clickableSpan).getURL();
                            Uri uri = Uri.parse(url);
                            Context context = widget.getContext();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // NEW_TASK is required because the view's context need not be an
                            // Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                            }

                        } else {
                            clickableSpan.onClick(widget);
                        }
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Saved for the long-press timer, which has no access to this call's
                    // arguments.
                    this.textView = widget;
                    pressedSpan = link[0];
                    longClickHandled = false;
                    if (longClickListener != null) {
                        FooApp.mainHandler.postDelayed(longPressRunnable, ViewDimens.LONG_PRESS_TIMEOUT);
                    }
                } else if (action == MotionEvent.ACTION_MOVE && link[0] != pressedSpan) {
                    // Sliding onto a different span cancels the pending long press; moving within
                    // the pressed span keeps it armed.
                    FooApp.mainHandler.removeCallbacks(longPressRunnable);
                }
                return true;
            } else {
                // Any touch away from all spans cancels the long press.
                FooApp.mainHandler.removeCallbacks(longPressRunnable);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            FooApp.mainHandler.removeCallbacks(longPressRunnable);
        }

        // Every path returns true, so all touches are consumed and the superclass touch handling
        // never runs.
        return true;
    }

    public interface ClickListener {
        void onSpanClick(ClickableSpan clickableSpan);
    }

    public interface LongClickListener {
        /**
         * Return true to mark the long press handled and suppress the click on release.
         */
        boolean onSpanLongClick(TextView textView, ClickableSpan clickableSpan);
    }
}
