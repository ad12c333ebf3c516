/*
 * Lists saved chat sessions, one row each, showing the title, a pin marker and the icon of the
 * session's AI model. Taps and long presses go to a SessionActionListener set with setListener.
 * The adapter works directly on the caller's list: sortSessions reorders it in place and redraws
 * every row, and removeSession removes one entry with a row animation.
 */
package com.galnono.android.galnono.ai.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.fooclasses.CircleImageView;

import app.theme.ThemeLayoutInflater;

import java.util.Collections;
import java.util.List;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder> {

    public interface SessionActionListener {
        void onSessionClick(View view, ChatHistorySession session);
        void onSessionLongClick(View view, ChatHistorySession session);
    }

    Context context;

    /**
     * Elements must be ChatHistorySession because onBindViewHolder and the sort comparator cast
     * them.
     */
    List sessions;
    private SessionActionListener listener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public CircleImageView iconView;
        public ImageView pinIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.item_txt);
            subtitleText = itemView.findViewById(R.id.sub_item_txt);
            iconView = itemView.findViewById(R.id.item_img);
            // Sets the gray circular background once, when the holder is created, rather than on
            // each bind.
            iconView.setCircleBitmap(true, ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));
            pinIcon = itemView.findViewById(R.id.item_sub_img);
        }
    }

    public ChatHistoryAdapter(List sessions, Context context) {
        this.sessions = sessions;
        this.context = context;
    }

    public void removeSession(ChatHistorySession session) {
        try {
            // The index is read before removal, because notifyItemRemoved needs the entry's old
            // position. Any exception is printed and swallowed.
            int index = sessions.indexOf(session);
            sessions.remove(session);
            notifyItemRemoved(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ChatHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attach=false lets the row take its layout params from the
        // RecyclerView without being added to it twice.
        View view = ThemeLayoutInflater.from(context).inflate(R.layout.chat_item_session, parent, false);
        return new ChatHistoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatHistoryAdapter.ViewHolder holder, int position) {
        ChatHistorySession item = (ChatHistorySession) sessions.get(position);
        holder.titleText.setText(item.getTitle());
        holder.pinIcon.setVisibility(item.isPinned() ? View.VISIBLE : View.GONE);
        // getModelIcon builds an AI client for the session's model type on every bind.
        holder.iconView.setImageBitmap(item.getModelIcon());

        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onSessionClick(v, item);
        });

        // Without a listener the press is reported as not handled (false), so the system can treat
        // it as an ordinary press.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onSessionLongClick(v, item);
                return true;
            }
            return false;
        });
    }

    public void setListener(SessionActionListener listener) {
        this.listener = listener;
    }

    public void sortSessions() {
        // The list is sorted in place. Pinned sessions come first, newest pin first, then unpinned
        // sessions by last change, newest first. For example, pinned A (pinnedTime 100), pinned B
        // (200) and unpinned C (modified 300) end up as B, A, C.
        Collections.sort(sessions, (o1, o2) -> {
            ChatHistorySession s1 = (ChatHistorySession) o1;
            ChatHistorySession s2 = (ChatHistorySession) o2;

            // 1. 置顶优先
            if (s1.isPinned() && !s2.isPinned()) {
                return -1;
            } else if (!s1.isPinned() && s2.isPinned()) {
                return 1;
            }

            // 2. 都置顶：按 pinned_time 降序（新的在前）
            if (s1.isPinned() && s2.isPinned()) {
                // Arguments are reversed (s2 before s1), which puts the larger pinnedTime, the
                // more recent pin, first.
                return Long.compare(s2.getPinnedTime(), s1.getPinnedTime());
            }

            // 3. 都非置顶：按修改时间降序
            return Long.compare(s2.getLastModified(), s1.getLastModified());
        });
        // Every position may have moved, so the whole list is redrawn instead of single items.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }
}
