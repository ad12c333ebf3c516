/*
 * Persists one chat message as an ORM row tied to its session by sessionId, holding the role,
 * text, optional reasoning, a remote url and a local image path. getSessionMessages loads a
 * session's rows in creation order, and ChatAdapter reads the getters to decide what to show. The
 * message's image is handled in two ways: getBitmap decodes it lazily from localPath and caches
 * it, while saveBitmap writes an in-memory bitmap to a per-session folder, records the path and
 * updates the row. Extras form a small key-value map that is created on first use.
 */
package com.galnono.android.galnono.ai.history;

import android.graphics.Bitmap;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;

import app.sort.ChildItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.media.FileScanner;

import file.filter.FileFilter;

import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;

import app.item.ExtraItem;
import app.item.RemoteException2;

import app.source.LocalFile;

public class ChatHistoryMessage extends OrmEntity implements ExtraItem, ChildItem {
    /**
     * ROLE_USER is 0 and ROLE_AI is 1. ChatAdapter shows any role other than ROLE_USER as an AI
     * message.
     */
    @IgnoreMarker
    public static final int ROLE_USER = 0;
    @IgnoreMarker
    public static final int ROLE_AI = 1;

    private String url;
    private long sessionId;
    /**
     * While true, ChatAdapter shows the text as plain text instead of rendered markdown.
     */
    @IgnoreMarker
    private boolean mIsPartial;
    private String content;
    private int role;
    private long createTime;
    private String reasoningContent;
    @IgnoreMarker
    protected TypedMap mExtras = null;
    private String localPath;

    @IgnoreMarker
    public final static String PATH_IMAGE = PathUtils2.getAppDir() + "/data/chat/img/";

    /**
     * Cache for the image, filled either by setBitmap or by the first getBitmap call.
     */
    @IgnoreMarker
    private Bitmap mBitmap;

    /**
     * The larger screen side, e.g. 2400 on a 1080x2400 display. It is computed once when the class
     * loads, so FooApp.context must be set before this class is first used.
     */
    @IgnoreMarker
    public static int MAX_SIZE = Math.max(FooApp.context.getResources().getDisplayMetrics().widthPixels,
            FooApp.context.getResources().getDisplayMetrics().heightPixels);


    public ChatHistoryMessage() {
    }

    /**
     * The id becomes a bound argument, so sessionId 42 gives the single argument "42". Rows come
     * back ordered by createTime, ascending. A null result is replaced by an empty list, so
     * callers can loop without a check.
     */
    public static List<ChatHistoryMessage> getSessionMessages(long sessionId) {
        String[] args = new String[]{sessionId + ""};
        String where = "sessionId = ?";
        List<ChatHistoryMessage> messages = OrmEntity.query(ChatHistoryMessage.class, false, where, args, null, null, "createTime", null, null);
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    /**
     * sessionId starts at 0 and is set later with setSessionId.
     */
    public ChatHistoryMessage(String content, int role) {
        this(0, content, role);
    }

    public ChatHistoryMessage(long sessionId, String content, int role) {
        super();
        this.content = content;
        this.sessionId = sessionId;
        this.role = role;
        // createTime is the key getSessionMessages sorts on, and getLastModified also returns it.
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public void delete() {
        super.delete();
    }

    /**
     * The decoded bitmap is limited by MAX_SIZE and cached. If localPath is not an image file, the
     * method returns null and tries again on the next call.
     */
    public Bitmap getBitmap() {
        if (mBitmap != null) {
            return mBitmap;
        }
        if (FileTypes.isImageFile(localPath)) {
            mBitmap = ImageUtils.decodeBitmap(localPath, MAX_SIZE, true);
        }
        return mBitmap;
    }

    @Override
    public long getChildId() {
        return getId();
    }

    @Override
    public Object getExtra(String key) {
        return mExtras == null ? null : mExtras.get(key);
    }

    @Override
    public long getLastModified() {
        return createTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getMessage() {
        return content;
    }

    public String getReasoningContent() {
        return reasoningContent;
    }

    public int getRole() {
        return role;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Returns an empty string, while getTitle and the filter and order texts return the message
     * content.
     */
    @Override
    public String getText() {
        return "";
    }

    @Override
    public String getTextForFilter() {
        return content;
    }

    @Override
    public String getTextForOrder() {
        return content;
    }

    @Override
    public String getTitle() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Checks the file type only and never decodes, so it is cheap to call before getBitmap.
     */
    public boolean isImage() {
        return mBitmap != null || (localPath != null && FileTypes.isImageFile(localPath));
    }

    public boolean isPartial() {
        return mIsPartial;
    }

    /**
     * Ignores the filter and search options and returns every message of this message's session.
     */
    @Override
    public List list(FileFilter filter, TypedMap searchOptions) throws RemoteException2 {
        return getSessionMessages(sessionId);
    }

    @Override
    public Object putExtra(String key, Object value) {
        if (mExtras == null) {
            mExtras = new TypedMap();
        }
        return mExtras.putValue(key, value);
    }

    public void removeExtra(String key) {
        if (mExtras != null) {
            mExtras.remove(key);
        }
    }

    /**
     * The file name is the current time down to milliseconds plus ".png", and it goes in a folder
     * named after the sessionId. mBitmap must already be set. For PNG, Android's Bitmap.compress
     * ignores the quality value of 70.
     */
    public void saveBitmap() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date curDate = new Date(System.currentTimeMillis());
        String filename = formatter.format(curDate) + ".png";
        String tempDir = StoragePaths.pictureDir + "/" + sessionId;
        FileUtils.ensureDirectory(tempDir);
        String path = tempDir + "/" + filename;
        ImageUtils.saveBitmap(mBitmap, path, Bitmap.CompressFormat.PNG, 70);
        // localPath is set before update() so the saved row records the new file. A failed media
        // scan is only printed, so the update still runs.
        localPath = path;
        LocalFile file = LocalFile.fromPath(path);
        try {
            FileScanner.scan(file.getIdentifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.update();
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setMessage(String message) {
        this.content = message;
    }

    public void setPartial(boolean partial) {
        this.mIsPartial = partial;
    }

    public void setReasoningContent(String c) {
        reasoningContent = c;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
