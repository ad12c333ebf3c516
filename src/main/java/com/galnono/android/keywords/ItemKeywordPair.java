/*
 * Links stored items, identified by a type and an item id, to keyword rows kept in LocalKeywords,
 * and keeps each link as its own OrmEntity row. Keyword text is first resolved to an id through
 * the LocalKeywords cache, and add, delete and rename then act on link rows with conditions built
 * from itemType, keywordId and itemId. Deleting or renaming only changes link rows of the given
 * type, so keyword rows themselves are never removed here. showKeywordsEditDlg lists the keywords
 * of one type and routes delete and rename choices back into these methods, then runs the caller's
 * callback. getKeywords turns link rows back into distinct keywords, most recently linked first.
 */
package com.galnono.android.keywords;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.ListDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.simpleorm.OrmEntity;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

public class ItemKeywordPair extends OrmEntity {
    public long itemId;
    public long keywordId;
    /**
     * One of the TYPE_ constants; every condition filters on it, so the same itemId under two
     * types counts as two separate items.
     */
    public int itemType;
    /**
     * Milliseconds when the link was first saved; getKeywords sorts on it.
     */
    public long createTime;

    public static final int TYPE_CLIPBOARD_ITEM = 1;
    public static final int TYPE_NOTE_ITEM = 2;

    /**
     * Removes every link of this type to the keyword id; the keyword row stays in LocalKeywords
     * and in links of other types.
     */
    public static void deleteKeywordById(int type, long kId) {
        String cond = "itemType=" + type;
        cond += " AND keywordId=" + kId;
        batchDelete(ItemKeywordPair.class, cond, null);
    }


    /**
     * Keyword text is matched exactly through LocalKeywords.getItem; unknown text does nothing.
     */
    public static void deleteKeyword(int type, String keyword) {
        LocalKeywords item = LocalKeywords.getItem(keyword);
        if (item == null)
            return;

        deleteKeywordById(type, item.getId());
    }

    /**
     * Matches all three columns and returns the first row found, or null when there is none.
     */
    public static ItemKeywordPair pairExists(int itemType, long itemId, long keywordId) {
        String cond = "itemType=" + itemType;
        cond += " AND keywordId=" + keywordId;
        cond += " AND itemId=" + itemId;
        List l = query(ItemKeywordPair.class, false, cond, null, null, null, null, null, null);
        if (l == null || l.isEmpty()) return null;

        return (ItemKeywordPair) l.get(0);
    }

    /**
     * Links of this type are moved from the old keyword id to the id of the target text;
     * addKeyword returns an existing keyword for that text, so renaming onto an existing name
     * merges the two, while links of other types keep the old keyword.
     */
    public static void renameKeyword(int type, String from, String to) {
        LocalKeywords item = LocalKeywords.getItem(from);
        if (item == null)
            return;

        LocalKeywords toItem = LocalKeywords.addKeyword(to);

        ContentValues values = new ContentValues();
        values.put("keywordId", toItem.getId());
        String cond = "itemType=" + type;
        cond += " AND keywordId=" + item.getId();
        batchUpdate(ItemKeywordPair.class, values, cond, null);
    }

    /**
     * Idempotent per (type, item, keyword): the keyword row is created if needed, then an existing
     * link is returned instead of saving a duplicate.
     */
    public static ItemKeywordPair addPair(int type, long itemId, String keyword) {
        LocalKeywords item = LocalKeywords.addKeyword(keyword);
        ItemKeywordPair pair = pairExists(type, itemId, item.getId());
        if (pair == null) {
            pair = new ItemKeywordPair();
            pair.itemId = itemId;
            pair.keywordId = item.getId();
            pair.itemType = type;
            pair.createTime = System.currentTimeMillis();

            pair.save();
        }

        return pair;
    }

    public static void deleteItemKeyword(int type, long itemId, String keyword) {
        // An empty keyword means all keywords of this item: every link for the item and type is
        // removed.
        if (AndroidUtils.isEmpty(keyword)) {
            String cond = "itemType=" + type + " AND itemId=" + itemId;
            batchDelete(ItemKeywordPair.class, cond, null);
            return;
        }

        LocalKeywords item = LocalKeywords.getItem(keyword);
        // Unknown keyword text removes nothing.
        if (item == null) return;

        long keywordId = item.getId();

        String cond = "itemType=" + type + " AND keywordId=" + keywordId + " AND itemId=" + itemId;
        batchDelete(ItemKeywordPair.class, cond, null);
    }

    public static void showKeywordsEditDlg(final Context context, final int type, final Runnable onDone) {
        // keywords is filled in the same order as listData, so the position the list dialog
        // reports indexes straight into it.
        final List<LocalKeywords> listData = ItemKeywordPair.getKeywords(type);
        final List<String> keywords = new ArrayList<>();
        for (LocalKeywords k : listData) {
            keywords.add(k.keyword);
        }

        final ListDialog listDialog = new ListDialog(context, ResourceUtil.getString(StringResources.search_keywords), null);
        listDialog.setData(null, keywords);
        final ListDialog finalListDialog = listDialog;
        // p is the clicked position, boxed as an Integer.
        listDialog.setDeleteListener(0, (d, p) -> {
            final MessageDialog dlg = new MessageDialog(context, ResourceUtil.getString(StringResources.delete_confirm), null);
            dlg.setDefaultNegativeButton();
            dlg.setPositiveButton(StringResources.action_delete, v -> {
                dlg.dismiss();
                // Both dialogs close before the delete, and onDone lets the caller reload what it
                // shows.
                finalListDialog.dismiss();
                ItemKeywordPair.deleteKeyword(type, keywords.get((Integer) p));
                if (onDone != null)
                    onDone.run();
            });
            dlg.show();
        });

        final ListDialog finalListDialog1 = listDialog;
        listDialog.setEditListener(0, (d, p) -> {
            final EditTextDialog dlg = new EditTextDialog(context, ResourceUtil.getString(StringResources.action_rename), null);
            dlg.setDefaultNegativeButton();
            dlg.setPositiveButton(StringResources.action_rename, v -> {
                String text = dlg.getText();
                // On either rejection the rename dialog stays open so the user can correct the
                // text.
                if (AndroidUtils.isEmpty(text)) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                } else if (keywords.contains(text)) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.search_keywords) + ": \"" + text + "\""
                            + StoragePaths.separator + ResourceUtil.getString(StringResources.already_exists), Toast.LENGTH_LONG);
                    return;
                }

                dlg.dismiss();
                finalListDialog1.dismiss();
                ItemKeywordPair.renameKeyword(type, keywords.get((Integer) p), text);
                if (onDone != null)
                    onDone.run();
            });
            dlg.show();
        });

        // Closing the list without an action does not run onDone.
        listDialog.setPositiveButton(StringResources.action_close, v -> finalListDialog1.dismiss());
        listDialog.setFullScreen(false);
        listDialog.show();
    }

    public static List<LocalKeywords> getKeywords(int type) {
        return getKeywords(type, 0);
    }

    // itemId 0 returns the keywords of all items of the given type
    public static List<LocalKeywords> getKeywords(int type, long itemId) {
        String cond = "itemType=" + type;
        cond += itemId == 0 ? "" : " AND itemId=" + itemId;
        // Rows come newest first and the loop keeps the first occurrence of each keyword, so each
        // keyword sits at its latest use; pairs (k1 at 3, k2 at 2, k1 at 1) give [k1, k2].
        List l = query(ItemKeywordPair.class, false, cond, null, null, null, "createTime desc", null, null);

        List<LocalKeywords> keywords = new ArrayList<>();
        if (l != null) {
            for (Object e : l) {
                ItemKeywordPair pair = (ItemKeywordPair) e;
                LocalKeywords keyword = LocalKeywords.getItemById(pair.keywordId);
                // contains uses LocalKeywords.equals, which compares ids; links whose keyword id
                // is missing from the cache are skipped.
                if (keyword != null && !keywords.contains(keyword)) {
                    keywords.add(keyword);
                }
            }
        }
        return keywords;
    }
}
