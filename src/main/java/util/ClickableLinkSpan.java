package util;

import android.text.style.URLSpan;
import android.view.View;

/**
 * A link span whose subclass decides how the URL opens; the optional click listener runs after it
 * (a dialog that shows the link usually closes itself there).
 */
public class ClickableLinkSpan extends URLSpan {
    protected View.OnClickListener clickListener;

    public ClickableLinkSpan(String url) {
        super(url);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
