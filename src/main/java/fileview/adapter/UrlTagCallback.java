/*
 * Receives the tag list for a folder URI and sorts it into the item's TagInfo. Allowed app-path
 * tags fill the two icon slots in order; other allowed tags are joined into the label text. The
 * result is drawn through ItemTagDecorator.applyTagsLater. If no icon tag came back and the row
 * still shows the item, it asks for the most-used tags through MostUsedTagCallback.
 */
package fileview.adapter;

import android.view.View;

import com.galnono.android.keywords.KeywordList;

import java.util.List;

import app.item.FileItem2;
import app.util2.PathUtils2;
import app.util2.UriUtils;
import callback.DataCallback;

class UrlTagCallback implements DataCallback {
    final FileItemAdapter.TagInfo info;
    final View view;
    final FileItem2 item;
    final ItemTagDecorator tagDecorator;

    UrlTagCallback(ItemTagDecorator tagDecorator, FileItemAdapter.TagInfo info, View view, FileItem2 item) {
        this.tagDecorator = tagDecorator;
        this.info = info;
        this.view = view;
        this.item = item;
    }

    @Override
    public void onData(Object key, final Object data) {

        if (data != null) {
            List<String> tags = (List<String>) data;
            if (tags.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    if (UriUtils.isAllowedPath(tag)) {
                        if (!PathUtils2.isAppPath(tag)) {
                            sb.append(tag);
                            sb.append("　");
                        } else {
                            if (info.primaryTag == null) info.primaryTag = tag;
                            else if (info.secondaryTag == null) {
                                info.secondaryTag = tag;
                            }
                        }
                    }
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    info.allTags = sb.toString();
                }
                // need to check tag for package name if no tag found
                tagDecorator.applyTagsLater(view, item, info.primaryTag, info.secondaryTag, info.allTags);
            }
        }

        // Also reached when data is null or empty, since info was not filled in those cases.
        if (info.primaryTag == null && tagDecorator.isBoundTo(view, item)) {
            String path = UriUtils.buildFolderUri(item);
            KeywordList.getMostUsedTag(path, new MostUsedTagCallback(this));
        }
    }
}
