/*
 * Renders note list rows by inflating note_item, wrapping each view in a NoteViewHolder and
 * filling it from an FVNoteItem. Each row shows the first line of text, the creation time, an
 * optional thumbnail with a play icon for videos, and a strip of keyword tags. A TextFormatter
 * stored by setItemClickListener, when set, formats the first line. Tapping the tag strip opens
 * the host page's keywords dialog for that one note, but not while the list is in multi-select
 * mode. Tag views are reused across binds and only trimmed or extended to match the keyword count.
 */
package com.galnono.android.modules.note;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.keywords.LocalKeywords;
import com.galnono.android.keywords.LocalKeywordsAdapter;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.browser.ItemViewFactory;
import app.grouping.Grouper;
import app.theme.ThemeLayoutInflater;
import app.util2.DateUtils;
import app.util2.FileTypes;
import app.util2.ViewDimens;
import fileview.adapter.TextFormatter;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NoteItemAdapter implements ItemViewFactory {

    /**
     * Optional formatter for the first line; while it is null, bindNote shows the raw text.
     */
    protected TextFormatter textProcessor;
    private Context context;
    /**
     * Formats creation times as year/month/day followed by 24-hour hours, minutes and seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Host page, used for its content widget's multi-select state and for the keywords dialog.
     */
    private NoteMainPage callback;

    public NoteItemAdapter(Context context, NoteMainPage callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object item) {
        bindNote((NoteViewHolder) holder, (FVNoteItem) item);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.note_item, parent, false);
    }

    /**
     * Stores the formatter that bindNote applies to each note's first line.
     */
    @Override
    public void setItemClickListener(TextFormatter textFormatter) {
        this.textProcessor = textFormatter;
    }

    /**
     * Group headers receive no binding here.
     */
    @Override
    public void bindGroupViewHolder(GroupViewHolder holder, Grouper.Group group, int position) {
    }

    @Override
    public void setHolderBinder(ViewHolderBinder binder) {
    }

    @Override
    public NoteViewHolder createViewHolder(View view) {
        return new NoteViewHolder(view);
    }

    public void bindNote(NoteViewHolder holder, FVNoteItem item) {
        if (textProcessor != null)
            holder.textView.setText(textProcessor.format(item.getFirstLine(), item));
        else
            holder.textView.setText(item.getFirstLine());
        // createTime is converted through DateUtils.toDate before formatting.
        holder.timeView.setText(dateFormat.format(DateUtils.toDate(item.createTime)));
        String url = item.getFirstImage();
        // Cancels any pending load on this reused image view before the row's own image, if any,
        // is requested.
        ImageLoader.cancelDisplay(holder.imageView);
        if (!TextUtils.isEmpty(url)) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            ImageLoader.displayImage(url, holder.imageView);
            // Video URLs show the play icon; for other images INVISIBLE hides the icon but keeps
            // its space.
            if (FileTypes.isVideoFile(url))
                holder.playIcon.setVisibility(View.VISIBLE);
            else {
                holder.playIcon.setVisibility(View.INVISIBLE);
            }
        } else
            holder.imageContainer.setVisibility(View.GONE);
        holder.setKeywords(item.getKeywords(), item);

    }

    class NoteViewHolder extends BaseViewHolder {
        View imageContainer;
        ImageView playIcon;
        TextView timeView;

        LinearLayout tagContainer;

        public NoteViewHolder(View view) {
            super(view);
            timeView = (TextView) view.findViewById(R.id.time);
            imageContainer = view.findViewById(R.id.v_image_content);
            playIcon = (ImageView) view.findViewById(R.id.iv_play_icon);
            tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);
            // ViewGroups skip their own drawing by default; setWillNotDraw(false) turns that
            // drawing on for the tag container.
            tagContainer.setWillNotDraw(false);
        }

        /**
         * Updates the tag strip in place so that the child count ends up equal to the keyword
         * count.
         */
        public void setKeywords(List<LocalKeywords> keywords, final FVNoteItem item) {
            // With null or no keywords, any old tag views are dropped and the strip is hidden.
            if (keywords == null || keywords.isEmpty()) {
                if (tagContainer.getChildCount() > 0)
                    tagContainer.removeAllViews();
                tagContainer.setVisibility(View.GONE);
                return;
            }

            tagContainer.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind so that it refers to the note currently shown
            // in this row.
            tagContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback.contentWidget.getAdapter().isMultiSelect()) {
                        return;
                    }
                    List<FVNoteItem> items = new ArrayList<>();
                    items.add(item);
                    callback.showKeywordsDialog(items);
                }
            });
            // Reuse the existing tag views, then trim or add views to match the keyword count
            int i = 0;
            int margin;
            for (; i < tagContainer.getChildCount() && i < keywords.size(); i++) {
                TextView view = (TextView) tagContainer.getChildAt(i);
                view.setText(keywords.get(i).keyword);
            }

            // With more views than keywords, views are removed from the end; for example 5 views
            // and 3 keywords removes two.
            if (i >= keywords.size()) {
                while (i < tagContainer.getChildCount()) {
                    tagContainer.removeViewAt(tagContainer.getChildCount() - 1);
                }
            } else if (i >= tagContainer.getChildCount()) {
                // With fewer views than keywords, the missing ones are created; for example 2
                // views and 4 keywords adds two.
                while (i < keywords.size()) {
                    // New tags are 15dp high with 1dp top and bottom margins, centred vertically.
                    // 9sp is passed to createTagView.
                    View tagView = LocalKeywordsAdapter.createTagView(context, keywords.get(i).keyword, 9);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(15));
                    margin = ViewDimens.dpToPx(1);
                    params.topMargin = margin;
                    params.bottomMargin = margin;
                    params.gravity = Gravity.CENTER_VERTICAL;
                    tagContainer.addView(tagView, params);
                    i += 1;
                }
            }
        }
    }
}
