/*
 * Persists one chat session as an ORM row, with its title stored in content, the model type, an
 * image-generation flag, and creation, modification and pin times. Static helpers list sessions
 * with the most recently modified first, remove unpinned sessions older than the cutoff, and keep
 * the id of the last opened session in app preferences. Deleting a session deletes its message
 * rows and starts an async deletion of their images before the session row is removed. Among the
 * instance setters, only updateModifiedTime saves to storage.
 */
package com.galnono.android.galnono.ai.history;

import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;
import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;

import app.sort.ChildItem;

import java.util.ArrayList;
import java.util.List;

import file.filter.FileFilter;

import app.ai2.AbstractAiClient;

import app.util2.TypedMap;

import app.item.ExtraItem;
import app.item.RemoteException2;

public class ChatHistorySession extends OrmEntity implements ExtraItem, ChildItem {
    private String content;
    private int modelType;
    private boolean isImageGen;
    private long createTime;
    private long modifiedTime;
    private boolean isPinned;
    private long pinnedTime;


    @IgnoreMarker
    protected TypedMap mExtras = null;

    /**
     * modifiedTime starts equal to createTime, so a new session sorts by its creation time.
     */
    public ChatHistorySession(String content) {
        this.content = content;
        this.createTime = System.currentTimeMillis();
        this.modifiedTime = this.createTime;
    }

    public ChatHistorySession(){

    }

    /**
     * Messages are queried while this session's id is still valid, before super.delete removes the
     * row.
     */
    @Override
    public void delete() {
        List<ChatHistoryMessage> messages  = ChatHistoryMessage.getSessionMessages(this.getId());
        for (ChatHistoryMessage message : messages) {
            message.delete();
        }
        AbstractAiClient.deleteImagesAsync(messages);
        super.delete();
    }

    public static List<ChatHistorySession> getSessions(String limit) {
        // limit is passed through as a string, such as "1" from getLastSessionMessages; list
        // passes null to get every session.
        List<ChatHistorySession> sessions = OrmEntity.query(ChatHistorySession.class, false, null, null, null, null, "modifiedTime DESC", limit, null);
        if (sessions == null) {
            sessions = new ArrayList<>();
        }
        return sessions;
    }

    /**
     * Only unpinned sessions (pinnedTime 0) qualify, including sessions that setPinned(false)
     * reset to 0. For example, a session last modified 31 days ago is removed, while one modified
     * 29 days ago stays.
     */
    public static void clearExpiredSessions() {
        String where = "pinnedTime =? AND modifiedTime < ?";
        long expiredTime = System.currentTimeMillis() - 2592000000L; // 30 days
        String[] args = new String[]{"0", expiredTime + ""};
        List<ChatHistorySession> sessions = OrmEntity.query(ChatHistorySession.class, false, where, args, null, null, null, null, null);
        if (sessions != null) {
            for (ChatHistorySession session : sessions) {
                List<ChatHistoryMessage> messages = ChatHistoryMessage.getSessionMessages(session.getId());
                for (ChatHistoryMessage message : messages) {
                    message.delete();
                }
                AbstractAiClient.deleteImagesAsync(messages);
                session.delete();
            }
        }
    }

    /**
     * -1 marks that no session is remembered, since getLastSession only looks up ids of 0 or more.
     */
    public static void clearLastSession() {
        setLastSession(-1);
    }

    public static ChatHistorySession getLastSession() {
        long id = AppSettings2.getInstance().getLongPref("ai_last_chat_session", -1);
        if (id >= 0) {
            return (ChatHistorySession) OrmEntity.queryById(ChatHistorySession.class, id);
        }
        return null;
    }

    /**
     * Uses the most recently modified session, not the id stored by setLastSession.
     */
    public static List<ChatHistoryMessage> getLastSessionMessages() {
        List<ChatHistorySession> ls = getSessions("1");
        if (!ls.isEmpty()) {
            ChatHistorySession session = ls.get(0);
            return ChatHistoryMessage.getSessionMessages(session.getId());
        } else {
            return new ArrayList<>();
        }
    }

    public long getCreateTime() {
        return createTime;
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
        // Rows with no modifiedTime fall back to createTime. The value is only filled in memory
        // here and is not saved.
        if (modifiedTime == 0) modifiedTime = createTime;
        return modifiedTime;
    }

    /**
     * Creates a new client on every call just to read its icon.
     */
    public Bitmap getModelIcon() {
        return AbstractAiClient.createClient(modelType).getIcon();
    }

    public int getModelType() {
        return modelType;
    }

    public long getPinnedTime() {
        return pinnedTime;
    }

    @Override
    public String getText() {
        return content;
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

    public boolean isImageGen() {
        return isImageGen;
    }

    public boolean isPinned() {
        return isPinned;
    }

    /**
     * Ignores the filter and search options and returns all sessions.
     */
    @Override
    public List list(FileFilter filter, TypedMap searchOptions) throws RemoteException2 {
        return getSessions(null);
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

    public void setImageGen(boolean imageGen) {
        isImageGen = imageGen;
    }

    public static void setLastSession(long id) {
        AppSettings2.getInstance().setLongPref("ai_last_chat_session", id);
    }

    public void setModelType(int type) {
        this.modelType = type;
    }

    /**
     * Unpinning resets pinnedTime to 0. Nothing is saved here; only updateModifiedTime calls
     * update().
     */
    public void setPinned(boolean pinned) {
        this.isPinned = pinned;
        if (pinned) {
            this.pinnedTime = System.currentTimeMillis();
        } else {
            this.pinnedTime = 0;
        }
    }

    /**
     * The title is kept in the content field, which is also what getTitle, getText and the filter
     * and order texts return.
     */
    public void setTitle(String title) {
        this.content = title;
    }

    /**
     * Sets the time first, so the saved row carries the new modifiedTime that getSessions sorts
     * by.
     */
    public void updateModifiedTime(){
        this.modifiedTime = System.currentTimeMillis();
        update();
    }
}
