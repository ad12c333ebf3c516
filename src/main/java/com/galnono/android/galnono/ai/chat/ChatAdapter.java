/*
 * Shows a chat conversation in a RecyclerView, one row per ChatHistoryMessage, with the user's
 * bubble on the right and the AI's bubble on the left. Both bubbles live in one item layout, and
 * each bind shows one side and hides the other. One Markwon renderer, built in the constructor,
 * turns message and reasoning text into markdown with tables, links and LaTeX formulas. The owner
 * can set a click listener with setListener and a loading flag with setShowProgress, and both are
 * read only when rows are bound or clicked. Because holders are recycled, every bind first resets
 * the visibility of each part before showing what the message needs.
 */
package com.galnono.android.galnono.ai.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.ai.history.ChatHistoryMessage;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;

import java.util.List;

import app.ai2.LatexFormatter;

import app.util2.ViewDimens;

import io.noties.markwon.Markwon;

import image.ImageLoader;

import io.noties.markwon.ext.latex.JLatexMathPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    /**
     * Callbacks for taps on a message row; onBindViewHolder wires the long-press callback only for
     * AI messages that have a local image.
     */
    public interface MessageActionListener {
        void onMessageClick(View view, ChatHistoryMessage message);

        void onMessageLongClick(View view, ChatHistoryMessage message);
    }

    private Context context;
    /**
     * The caller's list is stored as given, not copied, so later changes to it show once the
     * caller notifies the adapter. Every element must be a ChatHistoryMessage because
     * onBindViewHolder casts it.
     */
    protected List messages;
    /**
     * Volatile, so a value written by setShowProgress on any thread is seen by the next bind.
     */
    private volatile boolean showProgress;
    private MessageActionListener listener;
    private Markwon textRenderer; // Renderer for chat messages
    /**
     * Holds the views for both sides of one message row, since a single layout serves user and AI
     * messages alike.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View aiLayout;
        public View userLayout;
        public TextView aiText;
        public ImageView aiImage;
        public TextView userText;
        public ImageView userImage;
        public View reasoningLayout;
        public TextView reasoningText;
        public View progressView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            aiLayout = itemView.findViewById(R.id.left_ai_layout);
            userLayout = itemView.findViewById(R.id.right_user_layout);
            aiText = itemView.findViewById(R.id.ai_text);
            userText = itemView.findViewById(R.id.user_text);
            aiImage = itemView.findViewById(R.id.ai_image);
            userImage = itemView.findViewById(R.id.user_image);
            reasoningLayout = itemView.findViewById(R.id.reasoning_layout);
            reasoningText = itemView.findViewById(R.id.reasoning_text);
            progressView = itemView.findViewById(R.id.progress_view);
        }
    }

    public ChatAdapter(List messages, Context context) {
        super();
        this.messages = messages;
        this.context = context;
        // The renderer is built once and reused for every bind. JLatexMathPlugin's inline formulas
        // rely on MarkwonInlineParserPlugin being registered, and formulas are drawn with a text
        // size of 16dp converted to pixels.
        textRenderer = Markwon.builder(FooApp.context)
                .usePlugin(MarkwonInlineParserPlugin.create())
                .usePlugin(TablePlugin.create(FooApp.context))
                .usePlugin(JLatexMathPlugin.create(ViewDimens.dpToPx(16), new JLatexMathPlugin.BuilderConfigure() {
                    @Override
                    public void configureBuilder(JLatexMathPlugin.Builder builder) {
                        // Lets formulas inside a line of text render, not only formulas that stand
                        // as a block.
                        builder.inlinesEnabled(true);
                    }
                }))
                .usePlugin(LinkifyPlugin.create())
                .build();
    }



    @Override
    public ChatAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = ThemeLayoutInflater.from(context).inflate(R.layout.chat_item_message, null);
        return new ChatAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Throws ClassCastException if the list holds anything other than ChatHistoryMessage.
        final ChatHistoryMessage item = (ChatHistoryMessage) messages.get(position);

        // Every user-side part is hidden first, so a recycled holder that last showed an image or
        // text does not keep it.
        if (item.getRole() == ChatHistoryMessage.ROLE_USER) {
            holder.aiLayout.setVisibility(View.GONE);
            holder.userLayout.setVisibility(View.VISIBLE);
            holder.userText.setVisibility(View.GONE);
            holder.userImage.setVisibility(View.GONE);
            String msg = item.getMessage();
            // A null or empty message leaves the text hidden, for example when a user sends only
            // an image.
            if (!TextUtils.isEmpty(msg)) {
                textRenderer.setMarkdown(holder.userText, LatexFormatter.format(msg));
                holder.userText.setVisibility(View.VISIBLE);
            }
            // The image is shown for any non-null url, including an empty string.
            if (item.getUrl() != null) {
                holder.userImage.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(item.getUrl(), holder.userImage);
            }
        } else {
            // Any role other than ROLE_USER falls into this AI branch.
            holder.userLayout.setVisibility(View.GONE);
            holder.aiLayout.setVisibility(View.VISIBLE);
            holder.reasoningLayout.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
            holder.aiImage.setVisibility(View.GONE);
            holder.aiText.setVisibility(View.VISIBLE);
            String msg = item.getMessage();
            String reasoning = item.getReasoningContent();
            // The reasoning panel appears only for non-empty reasoning, so it stays hidden for a
            // null or "" value.
            if (reasoning != null && !reasoning.isEmpty()) {
                holder.reasoningLayout.setVisibility(View.VISIBLE);
                // Render reasoning content with text renderer
                textRenderer.setMarkdown(holder.reasoningText, LatexFormatter.format(reasoning));
            }
            if (msg != null) {
                // A partial message is set as plain text, so its markdown and formulas render only
                // after setPartial(false) and another bind.
                if (!item.isPartial()) {
                    // Render AI message with text renderer
                    textRenderer.setMarkdown(holder.aiText, LatexFormatter.format(msg));
                } else {
                    holder.aiText.setText(msg);
                }
                // The spinner shows only when all three hold: the flag is on, the text equals
                // ChatPanel.loadingText by value, and no local image is attached.
                if (showProgress && msg.equals(ChatPanel.loadingText) && item.getLocalPath() == null) {
                    holder.progressView.setVisibility(View.VISIBLE);
                }
            } else {
                // Clears the text so a recycled holder does not keep the last message's words.
                holder.aiText.setText(null);
            }

            // A local image replaces the text: aiText is hidden even when the message is non-null.
            if (item.getLocalPath() != null) {
                holder.aiText.setVisibility(View.GONE);
                holder.aiImage.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(item.getLocalPath(), holder.aiImage);
            }
        }

        // The listener is read when the click happens, so a listener set after binding still
        // receives it.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onMessageClick(v, item);
        });

        // Only AI messages with a local image get a long-press handler, and it consumes the press
        // even without a listener. Any other row clears it, so a recycled holder never keeps the
        // previous one.
        if (item.getRole() == ChatHistoryMessage.ROLE_AI && item.getLocalPath() != null) {
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null)
                    listener.onMessageLongClick(v, item);
                return true;
            });
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only affects later binds; rows already on screen change only after the caller notifies the
     * adapter.
     */
    public void setShowProgress(boolean show) {
        this.showProgress = show;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


}
