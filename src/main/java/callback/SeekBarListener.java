package callback;

import android.widget.SeekBar;

/**
 * Told each new value of a seek bar dialog.
 */
public interface SeekBarListener {
    void onProgressChanged(SeekBar seekBar, int progress);
}
