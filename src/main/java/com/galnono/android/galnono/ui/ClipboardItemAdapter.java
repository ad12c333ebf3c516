/*
 * Binds clipboard entries to list rows for the clipboard page: the inflater and holder factory
 * build each row, and bindClipboardItem fills it from one FVClipboardItem. The row's text, icon,
 * paste or send button, strike-through state and keyword tags are all set on every bind. The paste
 * button either runs a text action on a worker thread and reports back to the host page on the
 * main handler, or hides the host panel and opens the item. The host page is shared by the holders
 * through the inner class's access to the adapter, and an optional TextFormatter, when set,
 * formats the row text.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.LocalKeywords;
import com.galnono.android.keywords.LocalKeywordsAdapter;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import app.browser.ItemViewFactory;

import app.grouping.Grouper;

import app.theme.ThemeLayoutInflater;

import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import fileview.adapter.TextFormatter;

import image.FormatIconCache;
import image.ImageLoader;

import callback.ActionListener;

/**
 * Supplies row views and binds clipboard items for the list, calling back into the ClipboardPage2
 * host for paste state, panel hiding and keyword editing.
 */
public class ClipboardItemAdapter implements ItemViewFactory {

    private ClipboardPage2 host;
    ClipboardItemViewHolder currentHolder;
    private Context context;
    /**
     * Stays null until setItemClickListener is called; while null, rows show the plain text.
     */
    protected TextFormatter textFormatter;

    public ClipboardItemAdapter(Context context, ClipboardPage2 page) {
        this.context = context;
        this.host = page;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object data) {
        ClipboardItemViewHolder viewHolder = (ClipboardItemViewHolder) holder;
        // Both casts assume this factory is only handed its own holders and FVClipboardItem data;
        // other types throw ClassCastException.
        bindClipboardItem(viewHolder, (FVClipboardItem) data);
    }

    @Override
    public View createItemView(ViewGroup viewGroup) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.clipboard_item, viewGroup, false);
    }

    @Override
    public ClipboardItemViewHolder createViewHolder(View view) {
        return new ClipboardItemViewHolder(view);
    }

    public void bindClipboardItem(ClipboardItemViewHolder holder, final FVClipboardItem item) {
        // The holder is recorded before the null check, so a null item still becomes the current
        // holder but leaves the row's views unchanged.
        currentHolder = holder;
        if (item == null) return;

        holder.pinnedIcon.setVisibility(item.isPinned ? View.VISIBLE : View.INVISIBLE);
        String textDisplay = item.textOrUri;
        // Only the first 100 characters are shown: a 250-character clip is cut to its first 100
        // before formatting.
        if (textDisplay.length() > 100) {
            textDisplay = textDisplay.substring(0, 100);
        }

        if (textFormatter != null) {
            holder.nameView.setText(textFormatter.format(textDisplay, item));
        } else {
            holder.nameView.setText(textDisplay);
        }
        holder.itemView.setVisibility(View.VISIBLE);

        // Each branch sets visibility, icon, button label, text size and colour, so a rebound
        // holder keeps nothing from the item it showed before.
        if (item.isFile()) {
            holder.imageView2.setVisibility(View.VISIBLE);
            // The format icon chosen from the file type code is set first, and for media paths
            // ImageLoader then loads the file itself into the same view.
            FormatIconCache.FormatEntry entry = FormatIconCache.getInstance().getEntry(FileTypes.getTypeCode(item.textOrUri));
            holder.imageView2.setImageDrawable(entry.icon);
            if (FormatIconCache.getInstance().isMediaPath(item.textOrUri)) {
                ImageLoader.displayImage(item.textOrUri, holder.imageView2);
            } else {
                // For non-media files, any display request on this view is cancelled so only the
                // format icon remains.
                ImageLoader.cancelDisplay(holder.imageView2);
            }
            holder.pasteButton.setVisibility(View.VISIBLE);
            holder.pasteButton.setImageResource(R.drawable.toolbar_send);
            holder.pasteButton.setDrawText(ResourceUtil.getString(R.string.action_send));
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            holder.nameView.setTextColor(ResourceUtil.getColor2(R.color.text_clipboard_item_file));
        } else {
            holder.imageView2.setVisibility(View.GONE);
            // For text items the paste button is shown only when StoragePaths.modernStorage is
            // true.
            holder.pasteButton.setVisibility(StoragePaths.modernStorage ? View.VISIBLE : View.GONE);
            holder.pasteButton.setImageResource(R.drawable.toolbar_paste);
            holder.pasteButton.setDrawText(ResourceUtil.getString(R.string.action_mode_paste));
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            holder.nameView.setTextColor(ResourceUtil.getColor2(R.color.text_clipboard_item));
        }
        // A missing linked file dims the whole row to half opacity and strikes through the name;
        // the else branch clears the flag with a bit mask, leaving the paint's other flags intact.
        if (!item.isLinkedFileExists()) {
            holder.mainView.setAlpha(0.5f);
            holder.nameView.getPaint().setFlags(holder.nameView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.mainView.setAlpha(1.0f);
            holder.nameView.getPaint().setFlags(holder.nameView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }



        holder.pasteButton.setOnClickListener(new ActionListener() {
            @Override
            public void onSingleClick(View v) {
                // Type 0 items mark the host as pasting and call the remote text action off the
                // main thread; every other type hides the panel and opens the item.
                if (item.type == 0) {
                    host.setPasteState(true, true);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int rt = FVMainUIService.getInstance().getRemoteService().requestTextAction(item.textOrUri, true, false, false);
                                // A result of 0 or 1 finishes the paste after a 200 ms delay; any
                                // other result goes back to the main thread as setPasteState(true,
                                // false).
                                if (rt != 0 && rt != 1) {
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            host.setPasteState(true, false);
                                        }
                                    });
                                } else {
                                    FooApp.mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            host.finishPaste();
                                        }
                                    }, 200);
                                }
                            } catch (Exception e) {
                                // If the remote call throws, the paste is still finished on the
                                // main thread, so the host does not stay in the pasting state.
                                e.printStackTrace();
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        host.finishPaste();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    host.hidePanel(true);
                    FVMainUIService.getInstance().openClipboardItem(item, null, false);
                }
            }

            @Override
            public void onDoubleClick() {
                host.hidePanel(true);
                FVMainUIService.getInstance().openClipboardItem(item, null, false);
            }
        });

        holder.pasteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                host.hidePanel(true);
                // The long press passes true as the third argument, where click and double-click
                // pass false.
                FVMainUIService.getInstance().openClipboardItem(item, null, true);
                return true;
            }
        });

        holder.setKeywords(item.getKeywords(), item);
    }

    @Override
    public void bindGroupViewHolder(GroupViewHolder holder, Grouper.Group group, int position) {

    }

    @Override
    public void setItemClickListener(TextFormatter tf) {
        this.textFormatter = tf;
    }

    @Override
    public void setHolderBinder(ItemViewFactory.ViewHolderBinder binder) {

    }

    /**
     * Caches a row's child views and keeps its keyword tag views in step with the bound item.
     */
    class ClipboardItemViewHolder extends BaseViewHolder {
        ImageView pinnedIcon;
        ImageView imageView2;
        TextView nameView;
        MenuImageView pasteButton;
        LinearLayout tagContainer;

        public ClipboardItemViewHolder(View itemView) {
            super(itemView);
            pinnedIcon = (ImageView)itemView.findViewById(R.id.iv_pinned);
            pinnedIcon.setColorFilter(ResourceUtil.getColor2(R.color.color_ff0288d1));
            imageView2 = (ImageView)itemView.findViewById(R.id.iv_image);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            pasteButton = (MenuImageView) itemView.findViewById(R.id.iv_paste);
            pasteButton.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.toolbar_mark));
            pasteButton.setCornerIconSize(ViewDimens.dpToPx(4));
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
            // Lets the tag container, a LinearLayout, run its own drawing.
            tagContainer.setWillNotDraw(false);
        }

        /**
         * Reuses existing tag views before creating or removing any, so rebinding a row only adds
         * or drops the difference.
         */
        public void setKeywords(List<LocalKeywords> keywords, FVClipboardItem info) {
            // A null or empty list clears any tags and hides the container.
            if (keywords == null || keywords.isEmpty()) {
                if (tagContainer.getChildCount() > 0) {
                    tagContainer.removeAllViews();
                }
                tagContainer.setVisibility(View.GONE);
            } else {
                tagContainer.setVisibility(View.VISIBLE);
                tagContainer.setOnClickListener(v -> {
                    // Tag clicks are ignored while the host's content list is in multi-select
                    // mode.
                    if (getAdapter().host.contentWidget.getAdapter().isMultiSelect()) {
                        return;
                    }
                    List<Object> info2 = new ArrayList<>();
                    info2.add(info);
                    getAdapter().host.editKeywords(info2);
                });
                int i = 0;
                // Overwrites existing tag views in order, stopping at whichever of the child count
                // or keyword count is smaller.
                for (i=0; i<tagContainer.getChildCount();i++) {
                    if (i<keywords.size()) {
                        ((TextView) tagContainer.getChildAt(i)).setText(keywords.get(i).keyword);
                    } else {
                        break;
                    }
                }
                // With 4 tag views and 2 keywords, the loop stops at i = 2 and two views are
                // removed from the end; with equal counts, nothing is removed.
                if (i >= keywords.size()) {
                    // drop the leftover tag views from the end
                    for (int j = tagContainer.getChildCount(); j > i; j--) {
                        tagContainer.removeViewAt(tagContainer.getChildCount() - 1);
                    }
                } else if (i >= tagContainer.getChildCount()) {
                    LinearLayout.LayoutParams tagParams;
                    for (int j=i;j<keywords.size();j++) {
                        View keywordView = LocalKeywordsAdapter.createTagView(context, keywords.get(j).keyword, 9);
                        // Each new tag is 15 dp tall with 1 dp top and bottom margins, centred
                        // vertically in the container.
                        tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(15));
                        tagParams.topMargin = ViewDimens.dpToPx(1);
                        tagParams.bottomMargin = ViewDimens.dpToPx(1);
                        tagParams.gravity = Gravity.CENTER_VERTICAL;
                        tagContainer.addView(keywordView, tagParams);
                    }
                }

            }
        }
        private ClipboardItemAdapter getAdapter() {
            return ClipboardItemAdapter.this;
        }
    }
}
