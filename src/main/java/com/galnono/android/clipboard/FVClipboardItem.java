package com.galnono.android.clipboard;

import com.galnono.android.keywords.ItemKeywordPair;
import com.galnono.android.keywords.LocalKeywords;
import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;

import java.util.ArrayList;
import java.util.List;

import app.item.ExtraItem;
import app.sort.ChildItem;
import app.util2.AndroidUtils;
import app.util2.ArrayUtils;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import file.filter.FileFilter;

/**
 * One clipboard history record, stored through the ORM. type 0 is text, 1 a content URI, 2 a file
 * path; textOrUri holds the text or the location. Keywords are linked with ItemKeywordPair type 1.
 */
public class FVClipboardItem extends OrmEntity implements ExtraItem, ExtraItem.LinkChecker, ChildItem {
    public String textOrUri;
    public int type;
    public long createTime;
    public boolean isPinned;

    @IgnoreMarker
    protected TypedMap mExtras;

    public FVClipboardItem() {
        createTime = System.currentTimeMillis();
    }

    /** Deletes every record that is not pinned. */
    public static void clearWithoutPinned() {
        batchDelete(FVClipboardItem.class, "isPinned = 0", null);
    }

    public boolean isFile() {
        return type != 0;
    }

    public boolean isImage() {
        return isFile() && FileTypes.isImageFile(textOrUri);
    }

    @Override
    public boolean isLinkedFileExists() {
        return type != 2 || FileUtils.fileExists(textOrUri);
    }

    public void addKeyword(String keyword) {
        ItemKeywordPair.addPair(ItemKeywordPair.TYPE_CLIPBOARD_ITEM, id, keyword);
    }

    /** A null keyword removes all keywords of this record. */
    public void delKeyword(String keyword) {
        ItemKeywordPair.deleteItemKeyword(ItemKeywordPair.TYPE_CLIPBOARD_ITEM, id, keyword);
    }

    public List<LocalKeywords> getKeywords() {
        return ItemKeywordPair.getKeywords(ItemKeywordPair.TYPE_CLIPBOARD_ITEM, id);
    }

    @Override
    public void delete() {
        super.delete();
        ItemKeywordPair.deleteItemKeyword(ItemKeywordPair.TYPE_CLIPBOARD_ITEM, id, null);
    }

    /**
     * The where clause of a listing: the keyword_id extra keeps the records linked to that keyword,
     * a keywords text keeps the records containing it, pinnedOnly keeps the pinned ones.
     */
    private String buildSelection(String keywords, boolean pinnedOnly, List<String> args) {
        List<String> cond = new ArrayList<>();
        Object kid = getExtra("keyword_id");
        if (kid != null) {
            List<ItemKeywordPair> pairs = query(ItemKeywordPair.class, false, "itemType = ? AND keywordId = ?",
                    new String[]{ItemKeywordPair.TYPE_CLIPBOARD_ITEM + "", kid + ""}, null, null, null, null, null);
            List<String> ids = new ArrayList<>();
            if (pairs != null) {
                for (ItemKeywordPair p : pairs) ids.add(p.itemId + "");
            }
            cond.add("id in (" + ArrayUtils.join(ids, ",") + ")");
        }
        if (!AndroidUtils.isEmpty(keywords)) {
            cond.add("textOrUri like ?");
            args.add("%" + keywords + "%");
        }
        if (pinnedOnly) cond.add("isPinned = 1");
        return cond.isEmpty() ? null : ArrayUtils.join(cond, " and ");
    }

    /** Counts the records of this listing that contain keywords (all of them for null). */
    public long getCount(String keywords) {
        List<String> args = new ArrayList<>();
        String sel = buildSelection(keywords, false, args);
        return count(FVClipboardItem.class, sel, args.toArray(new String[0]));
    }

    /**
     * Newest first. The offset/limit extras page the list; otherwise the limit option (the capacity)
     * caps it when positive.
     */
    @Override
    public List list(FileFilter fileFilter, TypedMap options) {
        List<String> args = new ArrayList<>();
        String sel = buildSelection((String) getExtra("keywords"), options != null && options.getBooleanOr("pinned_only", false), args);
        String limit = null;
        if (getExtra("limit") != null) {
            limit = (getExtra("offset") != null ? getExtra("offset") + "," : "") + getExtra("limit");
        } else if (options != null && options.getIntOr("limit", 0) > 0) {
            limit = options.getIntOr("limit", 0) + "";
        }
        return query(FVClipboardItem.class, false, sel, args.toArray(new String[0]), null, null, "createTime desc", limit, null);
    }

    @Override
    public long getChildId() {
        return id;
    }

    @Override
    public String getText() {
        return textOrUri;
    }

    @Override
    public String getTitle() {
        return isFile() ? PathUtils2.getName(textOrUri) : textOrUri;
    }

    @Override
    public String getTextForFilter() {
        return textOrUri;
    }

    @Override
    public String getTextForOrder() {
        return getTitle();
    }

    @Override
    public long getLastModified() {
        return createTime;
    }

    @Override
    public Object putExtra(String key, Object value) {
        if (mExtras == null) mExtras = new TypedMap();
        return mExtras.putValue(key, value);
    }

    @Override
    public Object getExtra(String key) {
        return mExtras != null ? mExtras.get(key) : null;
    }
}
