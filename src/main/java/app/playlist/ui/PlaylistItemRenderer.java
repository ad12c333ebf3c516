/*
 * Renders playlist entries as rows of the file detail layout, reusing its holder and adding a
 * playlist status wave view. bindItem shows the entry's title, its file name in the size slot and
 * a thumbnail loaded from its path, and hides the count and time fields. Entries whose linked file
 * is missing are faded and struck through. The click, group-binding and holder-binder hooks are
 * left as no-ops.
 */
package app.playlist.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;
import com.galnono.android.widget.MusicWaveView;

import app.browser.ItemViewFactory;
import app.grouping.Grouper;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import fileview.adapter.TextFormatter;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class PlaylistItemRenderer implements ItemViewFactory {
    class PlaylistItemViewHolder extends FileDetailViewHolder {
        MusicWaveView waveView;

        public PlaylistItemViewHolder(View v) {
            super(v);
            // Keeps long titles on one line in the row.
            textView.setSingleLine(true);
            waveView = v.findViewById(R.id.iv_playlist_status);
        }
    }

    private Context context;
    public PlaylistItemRenderer(Context c) {
        context = c;
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.foo_file_item_detail, parent, false);
    }

    @Override
    public void setItemClickListener(TextFormatter formatter) {
    }

    @Override
    public void bindGroupViewHolder(GroupViewHolder groupViewHolder, Grouper.Group group, int index) {
    }

    @Override
    public void setHolderBinder(ViewHolderBinder binder) {
    }

    @Override
    public PlaylistItemViewHolder createViewHolder(View itemView) {
        return new PlaylistItemViewHolder(itemView);
    }

    public void bindItem(PlaylistItemViewHolder h, PlaylistItem item) {
        // The music icon is set first as a placeholder, so a recycled row never shows the previous
        // entry's image while ImageLoader works.
        h.imageView.setImageResource(R.drawable.file_format_music);
        ImageLoader.displayImage(item.data, h.imageView);
        h.textView.setText(item.title);
        // The size slot of the detail layout shows the file name taken from the entry's path.
        h.sizeText.setText(PathUtils2.getName(item.data));
        h.countText.setVisibility(View.GONE);
        h.timeText.setVisibility(View.GONE);

        // Both branches set alpha and the strike-through flag, because holders are reused and a
        // row drawn for a missing file would otherwise keep its faded, struck look.
        if (!item.isLinkedFileExists()) {
            h.mainView.setAlpha(0.5f);
            // The flag is OR-ed in and later cleared with AND-NOT so the paint's other flags stay
            // as they were.
            h.textView.getPaint().setFlags(h.textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            h.mainView.setAlpha(1.0f);
            h.textView.getPaint().setFlags(h.textView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
