package app.smb;

import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.galnono.android.FooApp;

import app.search.SearchListener;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Receives search events. names, labels and the display lists are all updated through posts to
 * the UI handler, in the order the events come.
 */
class ResultCallback2 implements SearchListener {
    ForegroundColorSpan headerSpan;
    RelativeSizeSpan subtitleSpan;
    final SmbSearchDialog dialog;

    ResultCallback2(SmbSearchDialog dialog) {
        this.dialog = dialog;
        // One span pair is created here and reused for every two-line row.
        headerSpan = new ForegroundColorSpan(ResourceUtil.getColor2(R.color.text_ff888888));
        subtitleSpan = new RelativeSizeSpan(0.875f);
    }

    @Override
    public void onResult(String name, String label) {
        FooApp.mainHandler.post(new AddResultRunnable(this, name, label));
    }

    @Override
    public void onFinish() {
        FooApp.mainHandler.post(new ShowSearchRunnable(this));
    }

    @Override
    public void onStart() {
        FooApp.mainHandler.post(new ClearResultsRunnable(this));
    }
}
