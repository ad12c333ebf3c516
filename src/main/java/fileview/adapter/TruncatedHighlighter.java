package fileview.adapter;

import android.text.TextUtils;

import app.item.ExtraItem;
import app.util2.ArrayUtils;

public abstract class TruncatedHighlighter implements TextFormatter {

    private int maxLength;

    public TruncatedHighlighter(int maxLength) {
        this.maxLength = maxLength;
    }

    protected abstract int getHighlightColor();

    protected abstract String findKeyword(String text, ExtraItem item);

    private boolean hasHighlight(String text, ExtraItem item) {
        return !TextUtils.isEmpty(findKeyword(text, item));
    }

    @Override
    public CharSequence format(String text, ExtraItem item) {
        CharSequence title = text;
        if (hasHighlight(text, item)) {
            // A maxLength of zero or less turns truncation off. The keyword is searched for again
            // in the cut text.
            if (maxLength > 0)
                text = ArrayUtils.truncate(text, maxLength, "");
            title = ArrayUtils.highlight(text, findKeyword(text, item), getHighlightColor());
        }
        return title;
    }
}
