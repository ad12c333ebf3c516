package com.galnono.android.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;

import com.galnono.android.AppSettings2;

import java.util.List;

import app.util2.AndroidUtils;

/**
 * Records copied text and files in the clipboard history (FVClipboardItem). The same content is
 * never stored twice: copying it again moves the old record to now. Unpinned records beyond the
 * capacity setting are dropped.
 */
public class ClipboardMgr {
    private static String lastCopiedText;

    /** Whether copies are recorded in the history (setting store_to_clipboard). */
    public static boolean isStoreEnabled() {
        return AppSettings2.getInstance().getBoolean("store_to_clipboard", true);
    }

    public static FVClipboardItem addTextClipAndGet(String text) {
        return addClip(text, 0);
    }

    public static void saveText(String text) {
        addClip(text, 0);
    }

    public static FVClipboardItem addUriClip(String path) {
        return addClip(path, 2);
    }

    public static void addClipList(List<String> paths) {
        for (String path : paths) {
            addClip(path, 2);
        }
    }

    /** A clip without text: its URI is recorded (as a file when it is one). */
    public static FVClipboardItem addClipItem(ClipData.Item item, ClipDescription description) {
        String uri = item.getUri().toString();
        if ("file".equals(item.getUri().getScheme())) {
            return addClip(item.getUri().getPath(), 2);
        }
        return addClip(uri, 1);
    }

    /**
     * Text that the app copies itself: recorded now, and remembered so that the clipboard listener
     * that sees it next does not handle it again (isLastCopiedText).
     */
    public static void setLastCopiedText(String text) {
        lastCopiedText = text;
        addClip(text, 0);
    }

    /** True once for the text last given to setLastCopiedText. */
    public static synchronized boolean isLastCopiedText(String text) {
        if (text == null || !text.equals(lastCopiedText)) return false;
        lastCopiedText = null;
        return true;
    }

    /** The stored record with the same type and content as item, or null. */
    public static FVClipboardItem findSameItem(FVClipboardItem item) {
        List list = FVClipboardItem.query(FVClipboardItem.class, false, "type = ? and textOrUri = ?",
                new String[]{item.type + "", item.textOrUri}, null, null, "createTime desc", "1", null);
        return list == null || list.isEmpty() ? null : (FVClipboardItem) list.get(0);
    }

    private static synchronized FVClipboardItem addClip(String textOrUri, int type) {
        if (AndroidUtils.isEmpty(textOrUri)) return null;
        FVClipboardItem item = new FVClipboardItem();
        item.textOrUri = textOrUri;
        item.type = type;
        FVClipboardItem existing = findSameItem(item);
        if (existing != null) {
            existing.createTime = item.createTime;
            existing.update();
            return existing;
        }
        item.save();
        trimToCapacity();
        return item;
    }

    private static void trimToCapacity() {
        int capacity = AppSettings2.getInstance().getIntPref("clipboard_capacity", 200);
        if (capacity <= 0) return;
        List list = FVClipboardItem.query(FVClipboardItem.class, false, "isPinned = 0", null, null, null,
                "createTime desc", capacity + ",1", null);
        if (list != null && !list.isEmpty()) {
            FVClipboardItem.batchDelete(FVClipboardItem.class, "isPinned = 0 and createTime <= ?",
                    new String[]{((FVClipboardItem) list.get(0)).createTime + ""});
        }
    }
}
