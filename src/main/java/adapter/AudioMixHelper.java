package adapter;

import java.util.List;

import app.util2.DisplayItem;

/**
 * The editor's silence switch: in silence mode every clip of the list is marked (selected), so
 * the export and the preview leave out the clips' own audio and keep only the added music.
 */
public class AudioMixHelper {
    private final List clips;
    private boolean silence;

    public AudioMixHelper(List clips) {
        this.clips = clips;
    }

    public void setSilence(boolean silence) {
        this.silence = silence;
        if (clips != null) {
            for (Object o : clips) {
                ((DisplayItem) o).selected = silence;
            }
        }
    }

    public boolean isSilenceEnabled() {
        return silence;
    }
}
