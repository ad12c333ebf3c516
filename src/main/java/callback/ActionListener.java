package callback;

import android.view.View;

/**
 * Click listener that tells a single tap from a double tap: a second tap within 300 ms makes it a
 * double tap, otherwise the single tap is reported once that time has passed.
 */
public abstract class ActionListener implements View.OnClickListener {
    private Runnable pendingSingle;

    @Override
    public void onClick(final View v) {
        if (pendingSingle != null) {
            v.removeCallbacks(pendingSingle);
            pendingSingle = null;
            onDoubleClick();
            return;
        }
        pendingSingle = new Runnable() {
            @Override
            public void run() {
                pendingSingle = null;
                onSingleClick(v);
            }
        };
        v.postDelayed(pendingSingle, 300);
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick();
}
