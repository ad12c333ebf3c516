/*
 * Edits one note as a RecyclerView of segments held in the shared items list: text boxes plus
 * picture, video, audio and file rows. Adding media, a drawing, a recording or a file splits the
 * focused text segment at its cursor via insertItems, or appends when no box is focused. Deleting
 * picture, file or audio rows goes through removeItem, which merges the text around the row and
 * keeps the element so exitNote can delete its file. Edits call markChanged, which records a
 * full-text undo snapshot and restarts a 10-second save timer. initViews builds the list and undo
 * manager after inflation, so setNote must come before editing.
 */
package com.galnono.android.modules.note;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.ui.AudioWaveView;
import com.galnono.android.widget.FooEditText;
import com.galnono.android.widget.SeekBarBubble;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import callback.DataCallback;
import app.dialogs.CheckboxInputDialog;
import app.dialogs.PathPickerDialog;
import app.dialogs.VideoDialog;
import app.item.FileItem2;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import image.FormatIconCache;
import image.ImageLoader;
import app.view.ExitListener;
import picture.PictureViewerPlugin;
import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import undo.UndoCallback;
import undo.UndoManager;
import app.util2.AndroidUtils;
import app.util2.ClickableSpanMovement;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import video.player.VideoPlayerPlugin;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NoteEditUI extends FrameLayout implements View.OnClickListener {
    /**
     * Longer side of the display in pixels, set in initViews and shared by every instance because
     * it is static. Picture and video rows pass it as the size bound when loading their bitmaps; a
     * 1080×2340 display gives 2340.
     */
    public static int screenMaxSize;
    private View contentView = null;
    private FVNoteItem note = null;
    /**
     * Set by markChanged and cleared by saveNote. Only a dirty note is written back, so a save
     * with no edit since the last one does nothing.
     */
    private boolean dirty = false;
    NoteAdapter adapter;
    private RecyclerView recyclerView = null;
    private TextView titleView;
    private SeekBarBubble textSizePopup;
    /**
     * Posted 300 ms after the user lets go of the text-size seek bar. It also drops the popup, so
     * the next menu pick builds a fresh one and handleBackPressed and pause treat the popup as
     * closed.
     */
    private Runnable hideTextSizeRunnable = new Runnable() {
        @Override
        public void run() {
            textSizePopup.hide();
            textSizePopup = null;
        }
    };
    /**
     * Delayed save. markChanged reposts it 10 seconds out on every change, so the note is written
     * only once edits pause for that long; saveNote removes any pending post.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveNote();
        }
    };
    /**
     * Enabled or disabled after each recorded change, undo and redo according to what the undo
     * manager can still do.
     */
    private ImageView undoButton, redoButton;
    UndoManager undoManager;
    private int textSize;
    /**
     * Elements taken out by removeItem, kept without duplicates until exitNote deletes the files
     * of those no longer in items.
     */
    private List removedItems = new ArrayList();
    /**
     * Called by the back button, so setOnExitListener must run before that button is used.
     */
    ExitListener exitListener;
    /**
     * Drawing editor while it is open, null otherwise; handleBackPressed routes back presses to it
     * while it is in edit mode.
     */
    private FVImageWidget imageEditor;

    /**
     * Base holder for every row type. bind fills the row from one segment and, for media rows,
     * rewires the click handlers, because a recycled row may have shown another segment.
     */
    abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
        abstract void bind(NoteSegment note);
    }

    /**
     * Row for a plain text segment, where the holder's whole item view is the text box itself;
     * this is why other code casts itemView to EditText.
     */
    class TextItemViewHolder extends ItemViewHolder {

        EditText editText;
        public TextItemViewHolder(EditText itemView) {
            super(itemView);
            this.editText = itemView;
        }
        void bind(NoteSegment item) {
            editText.setText(item.text);
            // textSize is kept in dp. Converting it to pixels and comparing with the box's current
            // pixel size skips resetting a size that already matches, e.g. when setDipTextSize
            // rebinds every row.
            float textSize = ViewDimens.dpToPx(NoteEditUI.this.textSize);
            if (textSize != editText.getTextSize()) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    /**
     * Row for a picture element: the image sits start-aligned inside a padded frame, and tapping
     * the frame outside the image starts text after the row.
     */
    class FolderItemViewHolder extends ItemViewHolder {
        public FolderItemViewHolder(View itemView, ImageView imageView) {
            super(itemView);
            this.imageView = imageView;
        }
        ImageView imageView;
        void bind(NoteSegment item) {
            final ImageElement note = (ImageElement) item;
            Bitmap bitmap = null;
            // A missing picture file falls back to a placeholder bitmap instead of being decoded.
            if (FileUtils.fileExists(note.imagePath)) {
                bitmap = ImageUtils.decodeBitmap(note.imagePath, screenMaxSize, false);
            }
            else {
                bitmap = ResourceUtil.getBitmap(R.drawable.folder_picture);
            }
            imageView.setImageBitmap(bitmap);
            imageView.setOnLongClickListener(new FolderLongClickListener(note));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // newCreate elements were drawn in the editor, so they reopen there for
                    // in-place editing; other pictures go to the viewer through openFolder.
                    if (note.newCreate) {
                        showImageEditor(-1, -1, false, note);
                    }
                    else {
                        openFolder(note);
                    }
                }
            });

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertTextAfter(getAdapterPosition());
                }
            });
        }

        /**
         * Long-press menu with open, share and delete entries. The chosen entry is matched by
         * comparing its label text, not by index, so the order of the checks below decides which
         * action runs.
         */
        class FolderLongClickListener implements OnLongClickListener {
            ImageElement note;
            public FolderLongClickListener(ImageElement i) {
                this.note = i;
            }
            @Override
            public boolean onLongClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));
                List retList = new ArrayList();
                retList.add(ResourceUtil.getString(StringIds.action_open));
                retList.add(ResourceUtil.getString(StringIds.action_share));
                retList.add(ResourceUtil.getString(StringIds.action_delete));
                choiceDialog.setSingleChoiceItems(retList, 0, new FolderActionListener(choiceDialog, retList));
                choiceDialog.setShowRadio(false);

                choiceDialog.show();
                return true;
            }

            class FolderActionListener implements DialogInterface.OnClickListener {
                ChoiceDialog dialog;
                List list;
                public FolderActionListener(ChoiceDialog dialog, List list) {
                    this.dialog = dialog;
                    this.list = list;
                }
                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog.dismiss();
                    if (ResourceUtil.getString(StringIds.action_open).equals(list.get(which))) {
                        if (note.newCreate) {
                            showImageEditor(-1, -1, false, note);
                        }
                        else {
                            openFolder(note);
                        }
                    }
                    else if (ResourceUtil.getString(StringIds.action_share).equals(list.get(which))) {
                        // Shares the element's path when that file exists and otherwise its
                        // imagePath, the same choice openFolder makes for its url.
                        String path = note.path;
                        if (!FileUtils.fileExists(path)) {
                            path = note.imagePath;
                        }
                        ShareUtils.shareIntentVia(AndroidUtils.buildSendIntent(FooApp.context, path), true, ResourceUtil.getString(StringIds.action_share_via), false, null);
                    }
                    else if (ResourceUtil.getString(StringIds.action_delete).equals(list.get(which))) {
                        // removeItem may also merge the text rows on both sides of the picture, so
                        // the whole list is refreshed rather than one row.
                        removeItem(note);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Row for an attached file. The icon starts as the format icon for the file type, and image
     * files then get a thumbnail loaded over it.
     */
    class FileItemViewHolder extends ItemViewHolder {
        ImageView iconView;
        TextView titleView;
        int padding = ViewDimens.dpToPx(4);

        public FileItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
        }

        void bind(NoteSegment item) {
            NoteFileElement note = (NoteFileElement) item;
            final FileItem2 fileItem = FileItem2.create(note.path);
            titleView.setText(fileItem.getTitle2());

            FormatIconCache.FormatEntry entry = FormatIconCache.getInstance().getEntryForFile(fileItem);
            iconView.setImageDrawable(entry.icon);

            // Cancelling any pending load first keeps a recycled row from later receiving the
            // thumbnail of the file it showed before.
            ImageLoader.cancelDisplay(iconView);
            if (FormatIconCache.getInstance().isImageFile(fileItem)) {
                ImageLoader.displayImage(note.path, iconView);
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions from opening are printed and swallowed, so a tap does not crash
                    // the editor.
                    try {
                        openFile(fileItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            itemView.setOnLongClickListener(new FileLongClickListener(fileItem, note));
        }

        class FileLongClickListener implements OnLongClickListener {
            FileItem2 fileItem;
            NoteFileElement note;
            public FileLongClickListener(FileItem2 f, NoteFileElement n) {
                this.fileItem = f;
                this.note = n;
            }

            @Override
            public boolean onLongClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));
                List retList = new ArrayList();
                retList.add(ResourceUtil.getString(StringIds.action_open));
                retList.add(ResourceUtil.getString(StringIds.action_share));
                retList.add(ResourceUtil.getString(StringIds.action_delete));
                choiceDialog.setSingleChoiceItems(retList, 0, new FileActionListener(choiceDialog, retList));
                choiceDialog.setShowRadio(false);

                choiceDialog.show();
                return true;
            }

            class FileActionListener implements DialogInterface.OnClickListener {
                ChoiceDialog dialog;
                List list;
                public FileActionListener(ChoiceDialog dialog, List list) {
                    this.dialog = dialog;
                    this.list = list;
                }
                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog.dismiss();
                    if (ResourceUtil.getString(StringIds.action_open).equals(list.get(which))) {
                        openFile(fileItem);
                    }
                    else if (ResourceUtil.getString(StringIds.action_share).equals(list.get(which))) {
                        ShareUtils.shareIntentVia(AndroidUtils.buildSendIntent(FooApp.context, fileItem.getIdentifier()), true, ResourceUtil.getString(StringIds.action_share_via), false, null);
                    }
                    else if (ResourceUtil.getString(StringIds.action_delete).equals(list.get(which))) {
                        removeItem(note);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Shows a long toast and stops when the path no longer exists; otherwise hands the path to
     * FooApp.WebWidgetHelper.setHidden with false.
     */
    private void openFile(FileItem2 fileItem) {
        if (!FileUtils.fileExists(fileItem.getIdentifier())) {
            ToastUtils.show(StringIds.file_no_exist, Toast.LENGTH_LONG);
            return;
        }

        FooApp.WebWidgetHelper.setHidden(fileItem.getIdentifier(), false);
    }

    /**
     * Row for a video element. Its label holds the path used for the thumbnail, playback and
     * sharing, and the thumbnail sits in a square with a play icon over it.
     */
    class VideoItemViewHolder extends ItemViewHolder {
        ImageView imageView;
        ImageView playButton;
        public VideoItemViewHolder(View itemView,ImageView imageView, ImageView playButton) {
            super(itemView);
            this.imageView = imageView;
            this.playButton = playButton;
        }
        void bind(NoteSegment item) {
            final LabeledNote note = (LabeledNote) item;
            Bitmap bitmap = null;
            if (FileUtils.fileExists(note.label)) {
                // Loads the thumbnail synchronously inside bind, bounded by screenMaxSize on both
                // sides; a missing file shows a placeholder drawable instead.
                bitmap = ImageLoader.loadBitmapSync(note.label, new ImageSize(screenMaxSize, screenMaxSize));
            }
            else {
                bitmap = ResourceUtil.getBitmap(R.drawable.guideline_02);
            }

            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo(note);
                }
            });

            imageView.setOnLongClickListener(new VideoLongClickListener(note));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertTextAfter(getAdapterPosition());
                }
            });
        }

        class VideoLongClickListener implements OnLongClickListener {
            LabeledNote video;
            public VideoLongClickListener(LabeledNote note) {
                this.video = note;
            }
            @Override
            public boolean onLongClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));
                List retList = new ArrayList();
                retList.add(ResourceUtil.getString(StringIds.action_play));
                retList.add(ResourceUtil.getString(StringIds.action_share));
                retList.add(ResourceUtil.getString(StringIds.action_delete));
                choiceDialog.setSingleChoiceItems(retList, 0, new VideoActionListener(choiceDialog, retList));
                choiceDialog.setShowRadio(false);

                choiceDialog.show();
                return true;
            }

            class VideoActionListener implements DialogInterface.OnClickListener {
                ChoiceDialog dialog;
                List list;
                public VideoActionListener(ChoiceDialog dialog, List list) {
                    this.dialog = dialog;
                    this.list = list;
                }
                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog.dismiss();
                    if (ResourceUtil.getString(StringIds.action_play).equals(list.get(which))) {
                        openVideo(video);
                    }
                    else if (ResourceUtil.getString(StringIds.action_share).equals(list.get(which))) {
                        ShareUtils.shareIntentVia(AndroidUtils.buildSendIntent(FooApp.context, video.label), true, ResourceUtil.getString(StringIds.action_share_via), false, null);
                    }
                    else if (ResourceUtil.getString(StringIds.action_delete).equals(list.get(which))) {
                        // A deleted video is taken straight out of items without removeItem, so it
                        // does not enter removedItems and neighbouring text rows stay separate.
                        items.remove(video);
                        markChanged(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Row for a recorded clip: duration label, wave animation and play or pause icon, all chosen
     * by whether this element is playingItem.
     */
    class AudioItemViewHolder extends ItemViewHolder {
        AudioWaveView waveView;
        TextView timeView;
        ImageView playButton;
        View rowView;
        public AudioItemViewHolder(View itemView, View rowView) {
            super(itemView);
            this.rowView = rowView;
            waveView = itemView.findViewById(R.id.wave);
            timeView = itemView.findViewById(R.id.time);
            playButton = itemView.findViewById(R.id.iv_play);
        }
        void bind(NoteSegment item) {
            final NoteUrlElement audio = (NoteUrlElement) item;
            // length is in milliseconds, and adding 999 rounds up to whole seconds. For example,
            // 1500 ms becomes 2499 and shows 2″, and 61000 ms becomes 61999 and shows 1′1″.
            long time = audio.length + 999;
            if (time < 60*1000) {
                timeView.setText(time%(60*1000)/1000 + "\u2033");
            }
            else {
                timeView.setText(time/(60*1000) + "\u2032"
                + time%(60*1000)/1000 + "\u2033");
            }

            // playAudio rebinds the old and new rows through notifyItemChanged, so this check is
            // what flips the icon and animation between the playing and idle states.
            if (playingItem != null && playingItem.equals(audio)) {
                waveView.start();
                playButton.setImageResource(R.drawable.toolbar_pause);
            }
            else {
                waveView.stop();
                playButton.setImageResource(R.drawable.toolbar_play);
            }

            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A clip whose file is gone only shows a toast. Otherwise playAudio
                        // toggles it, and any IOException from the player is printed rather than
                        // thrown.
                        if (!FileUtils.fileExists(audio.url)) {
                            ToastUtils.show(StringIds.file_no_exist, Toast.LENGTH_LONG);
                            return;
                        }
                        playAudio(audio);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            rowView.setOnLongClickListener(new AudioLongClickListener(audio));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertTextAfter(getAdapterPosition());
                }
            });

        }

        /**
         * The long-press menu offers only delete, so the listener ignores which entry was picked
         * and removes the clip through removeItem, queuing its file for deletion on exit.
         */
        class AudioLongClickListener implements OnLongClickListener {
            NoteUrlElement audio;
            public AudioLongClickListener(NoteUrlElement note) {
                audio = note;
            }
            @Override
            public boolean onLongClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));
                List retList = new ArrayList();
                retList.add(ResourceUtil.getString(StringIds.action_delete));
                choiceDialog.setSingleChoiceItems(retList, 0, new AudioDeleteListener(choiceDialog));
                choiceDialog.setShowRadio(false);

                choiceDialog.show();
                return true;
            }

            class AudioDeleteListener implements DialogInterface.OnClickListener {
                ChoiceDialog dialog;

                public AudioDeleteListener(ChoiceDialog dialog) {
                    this.dialog = dialog;
                }

                @Override
                public void onClick(DialogInterface d, int which) {
                    dialog.dismiss();
                    removeItem(audio);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adapter over the shared items list. It also tracks which text box has focus, so the toolbar
     * can insert at that row.
     */
    class NoteAdapter extends RecyclerView.Adapter {

        /**
         * Adapter position of the focused text box, or -1 when none has focus; written by each
         * box's focus listener.
         */
        private int selectedPosition = -1;
        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Tags the row view with its holder, so focus, key and text listeners created once per
         * view can find the current adapter position through getTag. The segment is read at the
         * holder's current adapter position rather than the position argument.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            holder.itemView.setTag(holder);
            NoteSegment item = (NoteSegment) items.get(holder.getAdapterPosition());
            holder.bind(item);
        }

        /**
         * Builds a row for the type from getItemViewType: 1 text, 2 picture, 3 video, 4 audio, 5
         * file. Any other type leaves holder null.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder = null;
            if (viewType == 1) {
                FooEditText et = new FooEditText(getContext());
                final EditText editText = et;
                // Keeps the box's default input type and only adds sentence capitalisation.
                editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // When the box resizes while typing, cursorScrollListener scrolls the list so the
                // cursor line stays visible.
                et.setSizeChangedListener(cursorScrollListener);
                editText.setTextColor(ResourceUtil.getColor2(R.color.text_text_viewer_text));
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                // Auto-link turns web addresses, e-mail addresses and phone numbers into URLSpans.
                // linkMovementMethod then opens the long-press link menu set up in initViews.
                editText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                editText.setMovementMethod(linkMovementMethod);
                editText.setBackground(null);
                editText.setIncludeFontPadding(false);
                editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus cancels a pending keyboard hide, and losing focus posts
                        // the hide 100 ms later. When focus moves from one box to another, the new
                        // box cancels the hide and the keyboard stays up.
                        if (hasFocus) {
                            selectedPosition = ((ItemViewHolder)v.getTag()).getAdapterPosition();
                            FooApp.mainHandler.removeCallbacks(hideKeyboardRunnable);
                        }
                        else {
                            selectedPosition = -1;
                            // hide keyboard
                            FooApp.mainHandler.postDelayed(hideKeyboardRunnable, 100);
                        }
                    }
                });

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Looks the segment up by the holder's current position. The equality
                        // check keeps bind's setText of the same text from marking the note
                        // changed or adding an undo snapshot.
                        int pos = ((ItemViewHolder)editText.getTag()).getAdapterPosition();
                        NoteSegment note = (NoteSegment) items.get(pos);
                        if (!note.text.equals(s.toString())) {
                            note.text = s.toString();
                            markChanged(true);
                        }
                    }

                });
                editText.setOnKeyListener(new View.OnKeyListener() {
                    // Cursor position seen on the last DEL key-down. 999 is a sentinel meaning no
                    // down was seen, so a key-up alone cannot trigger a join.
                    int lastCursorPos = 999;

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // handle backspace
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                            // Joining happens only when the cursor was at 0 on key-down and is
                            // still at 0 on key-up, that is, when the backspace deleted nothing
                            // inside this box.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                lastCursorPos = editText.getSelectionStart();
                            }
                            else if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (lastCursorPos == 0 && editText.getSelectionStart() == 0) {
                                    int pos = ((ItemViewHolder)v.getTag()).getAdapterPosition();
                                    // The first row has nothing before it to join with.
                                    if (pos > 0) {
                                        NoteSegment note = (NoteSegment) items.get(pos - 1);
                                        // A media element before the box is deleted. If removeItem
                                        // merged the text around it, the previous text and this
                                        // box's text become one segment two rows up.
                                        if (note instanceof NoteElementBase) {
                                            if (removeItem((NoteElementBase) note)) {
                                                // length is this box's text before the merge, and
                                                // the posted step sets the cursor to the box's text
                                                // length minus it. If the box then shows the merged
                                                // text, 'ab' and 'cd' give 'ab\ncd', and 5 − 2 = 3
                                                // puts the cursor before 'c'.
                                                final int length = editText.getText().toString().length();
                                                adapter.notifyItemChanged(pos);
                                                // Example: text A at pos-2, an element at pos-1 and
                                                // this box at pos. removeItem leaves one segment at
                                                // pos-2 holding A, a newline and this box's text, so
                                                // two rows are gone.
                                                adapter.notifyItemRangeRemoved(pos -2, 2);
                                                final EditText finalEditText = editText;
                                                FooApp.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalEditText.setSelection(finalEditText.getText().toString().length() - length);
                                                    }
                                                });
                                                selectedPosition = pos - 2;
                                            }
                                            else {
                                                // Without a merge, only the element's row goes away
                                                // and this box moves up to pos-1.
                                                adapter.notifyItemRemoved(pos-1);
                                                selectedPosition = pos - 1;
                                            }
                                        }
                                        else {
                                            // The previous row is text as well, so its text is
                                            // joined in front of this one with a newline and the
                                            // previous segment is removed.
                                            mergeTextItems((SimpleNote) note, (SimpleNote) items.get(pos));
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                // Reset so the next key-up needs its own key-down.
                                lastCursorPos = 999;
                            }
                        }

                        // Returning false lets the box still apply the key normally.
                        return false;
                    }

                });
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Horizontal padding comes from the 10 dp padding field and vertical padding is 4
                // dp, matching the other row types.
                et.setPadding(padding, ViewDimens.dpToPx(4), padding, ViewDimens.dpToPx(4));
                et.setLayoutParams(params);
                et.setContentDescription("*FV_NOTE_EDIT_DESC*");
                holder = new TextItemViewHolder(et);
            }
            else if (viewType == 2) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
                // Picture rows wrap the image at its own aspect ratio, start-aligned in a
                // full-width padded frame.
                frameLayout.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START|Gravity.CENTER_VERTICAL));
                frameLayout.setPadding(padding, ViewDimens.dpToPx(4), padding, ViewDimens.dpToPx(4));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayout.setLayoutParams(layoutParams);
                holder = new FolderItemViewHolder(frameLayout, imageView);
            }
            else if (viewType == 3) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                FrameLayout layout = new FrameLayout(getContext());
                ImageView imageView = new ImageView(getContext());
                ImageView playButton = new ImageView(getContext());
                playButton.setImageResource(R.drawable.preview_play);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
                // The video thumbnail square is 60% of the display width, e.g. 648 px on a 1080 px
                // display, with a 30 dp play icon centred on it.
                int size = (int) (DisplayUtil.getDisplayWidth(FooApp.context) * 0.6f);
                layout.addView(imageView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
                layout.addView(playButton, new FrameLayout.LayoutParams(ViewDimens.dpToPx(30), ViewDimens.dpToPx(30), Gravity.CENTER));
                frameLayout.addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.START|Gravity.CENTER_VERTICAL));
                frameLayout.setPadding(padding, ViewDimens.dpToPx(4), padding, ViewDimens.dpToPx(4));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayout.setLayoutParams(layoutParams);
                holder = new VideoItemViewHolder(frameLayout, imageView, playButton);
            }
            else if (viewType == 4) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                View itemView = ThemeLayoutInflater.from (getContext()).inflate(R.layout.note_audio_item, frameLayout, false);
                frameLayout.addView(itemView);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayout.setLayoutParams(layoutParams);
                frameLayout.setPadding(padding, ViewDimens.dpToPx(4), padding, ViewDimens.dpToPx(4));
                // For audio, the outer frame is the holder's item view and the inflated layout is
                // its rowView. Taps on the row play the clip, while taps on the frame's padding
                // insert text after it.
                holder = new AudioItemViewHolder(frameLayout, itemView);
            }
            else if (viewType == 5) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                View itemView = ThemeLayoutInflater.from (getContext()).inflate(R.layout.note_file_item, frameLayout, false);
                frameLayout.addView(itemView);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayout.setLayoutParams(layoutParams);
                frameLayout.setPadding(padding, ViewDimens.dpToPx(4), padding, ViewDimens.dpToPx(4));

                // File rows register their tap and long-press handlers on the outer frame.
                holder = new FileItemViewHolder(frameLayout);
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Any segment that is none of the four media classes is shown as a text box, type 1.
         */
        @Override
        public int getItemViewType(int position) {
            NoteSegment note = (NoteSegment) items.get(position);
            if (note instanceof ImageElement) {
                return 2;
            }
            else if (note instanceof LabeledNote) {
                return 3;
            }
            else if (note instanceof NoteUrlElement) {
                return 4;
            }
            else if (note instanceof NoteFileElement) {
                return 5;
            }
            else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

    }

    /**
     * Horizontal padding of every row: 10 dp converted to pixels.
     */
    final int padding = ViewDimens.dpToPx(10);
    /**
     * Puts the cursor at the end of the last row without forcing a scroll, so nothing happens when
     * that row is not laid out. focusItem casts the row to EditText, so the last row must be a
     * text box.
     */
    public void focusLastItem(boolean showKeyboard) {
        focusItem(adapter.getItemCount() -1, false, showKeyboard, false);
    }

    /**
     * Keeps note2 and drops note1, so the surviving segment is the later one; for example, 'a' and
     * 'b' become one segment 'a\nb'. markChanged then records an undo snapshot.
     */
    private void mergeTextItems(SimpleNote note1, SimpleNote note2) {
        doMergeTextItem(note1, note2);
        items.remove(note1);
        markChanged(true);
    }

    private void doMergeTextItem(SimpleNote note1, SimpleNote note2) {
        note2.text = note1.text + "\n" + note2.text;
    }

    private void insertItem(NoteElementBase element, int index, int offset) {
        List list = new ArrayList();
        list.add(element);
        insertItems(list, index, offset);
    }

    /**
     * Puts newNotes at a cursor position: index is a text row and offset a character offset in it,
     * or index -1 appends at the end. The text row is split around the new segments, a text
     * segment always follows them so typing can continue, and the list scrolls to the last new
     * segment, or to the trailing empty row when appending.
     */
    final void insertItems(List newNotes, int index, int offset) {
        int scrollPosition = 0;
        if (index >= 0) {
            NoteSegment oldNote = (NoteSegment) items.get(index);
            // Example: 'hello\nworld' at offset 6 gives textBefore 'hello\n' and textAfter
            // 'world'. The newline at the cut is dropped, so no blank line is left above the
            // inserted rows.
            String textBefore = oldNote.text.substring(0, offset);
            String textAfter = oldNote.text.substring(offset);
            boolean split = offset != 0;
            if (split) {
                if (textBefore.endsWith("\n")) {
                    textBefore = textBefore.substring(0, textBefore.length() -1);
                }
                ((NoteSegment) items.get(index)).text = textBefore;
            }
            else {
                // At offset 0 nothing stays before the cut, so the row is removed and its whole
                // text is re-added after the new segments.
                items.remove(index);
            }
            // A newline right after the cut is dropped too; offset 5 in 'hello\nworld' gives
            // 'hello' and 'world'.
            if (textAfter.startsWith("\n")) {
                textAfter = textAfter.substring(1);
            }
            for (int i=0; i<newNotes.size(); i++) {
                // With a split, the kept first part stays at index, so new segments start at
                // index+1; without one they start at index. Example with index 3 and two segments:
                // a split puts them at 4 and 5 and the remaining text at 6.
                scrollPosition = index + i + (split?1:0);
                items.add(scrollPosition, (NoteSegment) newNotes.get(i));
            }
            items.add(index + newNotes.size() + (split?1:0), new SimpleNote(textAfter));

        }
        else {
            // append to end
            if (TextUtils.isEmpty(((NoteSegment) items.get(items.size()-1)).text)) {
                // An empty trailing text row is replaced rather than kept, so repeated appends
                // leave no empty rows between items. The list must not be empty here.
                items.remove(items.size()-1);
            }

            for (int i=0; i<newNotes.size(); i++) {
                items.add((NoteSegment) newNotes.get(i));
            }
            // A fresh empty text row ends the list after every append, giving a place to keep
            // typing.
            items.add(new SimpleNote(""));
            scrollPosition = items.size()-1;
        }
        // A single markChanged covers the whole insert, so it records one undo snapshot for all
        // inserted segments.
        markChanged(true);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * A null or empty pick does nothing. Otherwise the window shows a loading indicator, which
     * ImportTask's finishing runnable dismisses.
     */
    private void importItems(List data, int index, int offset) {
        if (data == null || data.size() <= 0) return;
        FloatWindowManager.getWindowOf(NoteEditUI.this).showLoading();

        ImportTask task = new ImportTask(FloatWindowManager.getUICreatorOf(this), data, index, offset);
        task.start();
    }

    /**
     * Task for picked pictures. index and offset are captured when the pick is confirmed and reach
     * insertItems unchanged.
     */
    class ImportTask extends BaseTask {
        List segments;
        int index, offset;

        public ImportTask(TaskContext context, List segments, int index, int offset) {
            super(context);
            this.segments = segments;
            this.index = index;
            this.offset = offset;
        }
        @Override
        protected boolean task() {
            // Insertion and dismissal are both posted to FooApp.mainHandler, insertion first, so the
            // rows are in place before loading ends. On an exception only the dismissal is posted
            // and the note is unchanged.
            try {
                List newNotes = NoteContentUtils.buildSegments(segments);
                // insert after current focus item
                FooApp.mainHandler.post(new InsertItemsRunnable(newNotes));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                FooApp.mainHandler.post(new FinishImportRunnable());
            }

            return true;
        }

        class FinishImportRunnable implements Runnable {
            @Override
            public void run() {
                FloatWindowManager.getWindowOf(NoteEditUI.this).dismissLoading();
            }
        }
        class InsertItemsRunnable implements Runnable {

            List newNotes;
            public InsertItemsRunnable(List newNotes) {
                this.newNotes = newNotes;
            }
            @Override
            public void run() {
                insertItems(newNotes, index, offset);
            }
        }
    }

    /**
     * Takes one element out of items and remembers it in removedItems. If text rows now sit on
     * both sides of the gap, they are merged and true is returned; for example, rows 'a', picture,
     * 'b' become one row 'a\nb'. The element must be in items, because its index is used directly.
     */
    final boolean removeItem(NoteElementBase record) {
        int pos = items.indexOf(record);
        items.remove(pos);
        if (! removedItems.contains(record)) {
            removedItems.add(record);
        }
        // try to merge the text items before and after the removed one
        if (pos > 0 && pos < items.size()) {
            NoteSegment prevItem = (NoteSegment) items.get(pos-1);
            NoteSegment nextItem = (NoteSegment) items.get(pos);
            if (prevItem instanceof SimpleNote && nextItem instanceof SimpleNote) {
                // mergeTextItems already calls markChanged, hence the early return without a
                // second call.
                mergeTextItems((SimpleNote) prevItem, (SimpleNote) nextItem);
                return true;
            }
        }
        markChanged(true);
        return false;
    }

    /**
     * Called when a text box resizes. If the focused area's bottom drops below the bottom of the
     * visible part, the list scrolls by the difference; a focused bottom of 900 and a visible
     * bottom of 850 scroll by 50 px.
     */
    private DataCallback cursorScrollListener = new DataCallback() {
        @Override
        public void onData(Object objView, Object data) {
            View view = (EditText) objView;
            view.getFocusedRect(rc);
            view.getLocalVisibleRect(rect2);
            if (rc.top > 0 && rc.bottom > rect2.bottom) {
                recyclerView.scrollBy(0, rc.bottom - rect2.bottom);
            }
        }

        // Scratch rectangles reused on every call instead of being allocated each time.
        Rect rc = new Rect();
        Rect rect2 = new Rect();
    };

    /**
     * With save true, a snapshot of the whole note as plain text is recorded for undo and the undo
     * and redo buttons are refreshed. In every case the note is marked dirty and the save timer
     * restarts.
     */
    final void markChanged(boolean save) {
        dirty = true;
        if (save) {
            String changedText = getChangedText();
            RestoreCallback restoreCallback = new RestoreCallback(changedText);
            undoManager.record(restoreCallback);
            AndroidUtils.setImageEnabled(undoButton, undoManager.canUndo());
            AndroidUtils.setImageEnabled(redoButton, undoManager.canRedo());
        }
        // Removing before reposting makes this a debounce: a burst of edits leaves one save 10 000
        // ms after the last of them.
        FooApp.mainHandler.removeCallbacks(saveRunnable);
        FooApp.mainHandler.postDelayed(saveRunnable, 10000);
    }

    ClickableSpanMovement linkMovementMethod = new ClickableSpanMovement();
    /**
     * Focuses the text box at index and puts the cursor at its start or end. When the row is not
     * laid out and forceScroll is set, the list scrolls there and posts one retry with forceScroll
     * off, so it cannot loop. Without forceScroll, a row that is not laid out is ignored.
     */
    private void focusItem(final int index, final boolean atStart, final boolean showKeyboard, boolean forceScroll) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
        if (holder != null) {
            // The row must be a text box, because media rows would fail this cast.
            EditText view = (EditText) holder.itemView;
            if (view != null) {
                view.requestFocus();
                view.setSelection(atStart ? 0 : view.getText().toString().length());
                if (showKeyboard) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }
            }
        }
        else {
            if (forceScroll) {
                recyclerView.scrollToPosition(index);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        focusItem(index, atStart, showKeyboard, false);
                    }
                });
            }
        }
    }

    /**
     * Called from taps on the padding of media rows. It reuses the following text row when there
     * is one; otherwise it inserts an empty text row after the media row and focuses it once the
     * list has laid it out.
     */
    private void insertTextAfter(final int position) {
        int next = position + 1;
        if (items.get(next) instanceof SimpleNote) {
            focusItem(next, true, true, true);
            return;
        }
        items.add(next, new SimpleNote(""));
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(next);
        markChanged(true);
        // Posted so the new row has a holder when focusItem looks it up; focusItem can still
        // scroll and retry once.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                focusItem(position + 1, true, true, true);
            }
        });
    }

    /**
     * Item animations are off, so notify calls redraw rows without animating. The UndoManager is
     * created here, which is why setNote only works after inflation.
     */
    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);
        adapter = new NoteAdapter();
        recyclerView.setAdapter(adapter);
        undoManager = new UndoManager();
    }

    /**
     * Opens the drawing editor over the note. With newCreate, it starts from a white blank canvas
     * whose result is inserted at index and offset; otherwise it loads prevElement's picture file
     * and saves back over it. The window's adjust-size icon stays hidden while the editor is open.
     */
    final void showImageEditor(final int index, final int offset, final boolean newCreate, final ImageElement prevElement) {
        imageEditor = (FVImageWidget) ThemeLayoutInflater.from(getContext()).inflate(R.layout.image_widget, null);
        imageEditor.initViews(true);
        imageEditor.setSaveVisible(false);
        imageEditor.setSettingVisible(false);
        imageEditor.setQuickAutoSaveExit(true);
        imageEditor.setTitle(ResourceUtil.getString(StringIds.note));
        addView(imageEditor);
        FloatWindowManager.getWindowOf(NoteEditUI.this).setAdjustSizeIconVisibility(false);
        Bitmap srcBitmap = null;
        if (newCreate) {
            // The canvas is the view size minus 152 dp in height; for example, 1080×1920 px at
            // density 3 gives 1080×1464, because 152 dp = 456 px.
            srcBitmap = Bitmap.createBitmap(getWidth(), getHeight() - ViewDimens.dpToPx(152), Bitmap.Config.RGB_565);
            srcBitmap.eraseColor(ResourceUtil.getColor2(R.color.white));
        }

        else {
            srcBitmap = BitmapFactory.decodeFile(prevElement.path);
        }
        imageEditor.setBitmap(srcBitmap);
        imageEditor.setEditModeExitListener(new ExitListener() {
            @Override
            public void onExit() {
                removeView(imageEditor);
                FloatWindowManager.getWindowOf(NoteEditUI.this).setAdjustSizeIconVisibility(true);
                // Nothing is written when the editor reports neither a pending save nor dirty
                // content.
                if (imageEditor.pendingSave || imageEditor.contentDirty) {
                    if (newCreate) {
                        // output note image path, and add to note
                        String outputName = "D_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg";
                        // New drawings are saved as JPEG at quality 90 under PIC_DIR, named 'D_'
                        // plus a timestamp to the millisecond, then inserted like any other
                        // segment.
                        Bitmap bitmap = imageEditor.getCurrentBitmap();
                        ImageUtils.saveBitmap(bitmap, NoteContentUtils.PIC_DIR + outputName, Bitmap.CompressFormat.JPEG, 90);
                        insertItem(NoteContentUtils.newImageSegment(NoteContentUtils.PIC_DIR + outputName, outputName, true), index, offset);
                    }
                    else {
                        // in-place saving
                        ImageUtils.saveBitmap(imageEditor.getCurrentBitmap(), prevElement.path, Bitmap.CompressFormat.JPEG, 90);
                        // Rebinds rows so the overwritten file is decoded again.
                        // markChanged(false) marks the note dirty without an undo snapshot, since
                        // the element's path is unchanged.
                        adapter.notifyDataSetChanged();
                        markChanged(false);
                    }
                }
                // The editor is released and the field cleared, so handleBackPressed stops routing
                // back presses to it.
                imageEditor.onDestroy();
                imageEditor = null;
            }
        });
    }

    /**
     * Wires the inflated layout in this order: text size from preferences (default 14 dp), screen
     * size, list touch handling, toolbar and title buttons, the link long-press menu, the media
     * folders, and finally the list and undo manager.
     */
    private void initViews() {
        setClickable(true);
        textSize = AppSettings2.getInstance().getIntPref("note_text_size", 14);
        screenMaxSize = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        recyclerView = findViewById(R.id.v_rich_text_list);
        recyclerView.setHasFixedSize(true);

        // Treats a short tap on empty list space as a request to type at the end. Down records
        // time and position; an up within 300 ms and within the touch slop on both axes, with no
        // row under it, focuses the last row and shows the keyboard.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            long downTime, downX, downY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    downX = (long) event.getX();
                    downY = (long) event.getY();
                    // Down is not consumed, so the list still scrolls and rows still get their
                    // touches.
                    return false;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - downTime <= 300 && Math.abs(event.getX() - downX) <= ViewDimens.getTouchSlop()
                            && Math.abs(event.getY() - downY) <= ViewDimens.getTouchSlop()) {
                        View childView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                        if (childView == null) {
                            // click on empty space, focus the last item
                            focusLastItem(true);
                            return true;
                        }
                    }
                }
                return false;
            }

        });
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_add_curve).setOnClickListener(this);
        findViewById(R.id.iv_add_image).setOnClickListener(this);
        findViewById(R.id.iv_add_video).setOnClickListener(this);
        findViewById(R.id.iv_add_mic).setOnClickListener(this);
        findViewById(R.id.iv_add_file).setOnClickListener(this);

        titleView = findViewById(R.id.tv_title);
        // Starts with the action_new title; setNote switches it to action_edit for a note whose id
        // is not -1.
        titleView.setText(StringIds.action_new);

        undoButton = findViewById(R.id.foo_widget_title_undo);
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After each undo or redo, the two buttons are re-enabled according to what the
                // manager can still do.
                undoManager.undo();
                AndroidUtils.setImageEnabled(undoButton, undoManager.canUndo());
                AndroidUtils.setImageEnabled(redoButton, undoManager.canRedo());
            }
        });

        redoButton = findViewById(R.id.foo_widget_title_redo);
        redoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undoManager.redo();
                AndroidUtils.setImageEnabled(undoButton, undoManager.canUndo());
                AndroidUtils.setImageEnabled(redoButton, undoManager.canRedo());
            }
        });

        findViewById(R.id.title_bar_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        // Both buttons start disabled until markChanged records a change.
        AndroidUtils.setImageEnabled(undoButton, false);
        AndroidUtils.setImageEnabled(redoButton, false);

        // Plain taps on links are ignored; only long presses open the link menu.
        linkMovementMethod.setClickListener(new ClickableSpanMovement.ClickListener() {
            @Override
            public void onSpanClick(ClickableSpan span) {
               // do nothing
            }
        });

        // Long-pressing a link shows a menu built from its scheme: open for http, call for tel:,
        // e-mail for mailto:, then copy and delete for any link. A span that is not a URLSpan
        // fails the cast and is caught, and true is returned either way.
        linkMovementMethod.setLongClickListener(new ClickableSpanMovement.LongClickListener() {
            @Override
            public boolean onSpanLongClick(TextView widget, ClickableSpan span) {
                try {
                    final URLSpan urlSpan = (URLSpan)span;
                    EditText editText = (EditText)widget;
                    final Editable editable = editText.getText();
                    // The link's visible text, which copy puts on the clipboard; it can differ
                    // from the span's URL.
                    final String cs = editable.subSequence(editable.getSpanStart(urlSpan), editable.getSpanEnd(urlSpan)).toString();
                    final ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(NoteEditUI.this));
                    final List retList = new ArrayList();
                        if (urlSpan.getURL().startsWith("http")) {
                            retList.add(ResourceUtil.getString(StringIds.action_open));
                        }
                        else if (urlSpan.getURL().startsWith("tel:")) {
                            retList.add(ResourceUtil.getString(StringIds.action_call));
                        }
                        else if (urlSpan.getURL().startsWith("mailto:")) {
                            retList.add(ResourceUtil.getString(StringIds.email));
                        }
                        retList.add(ResourceUtil.getString(StringIds.action_copy));
                        retList.add(ResourceUtil.getString(StringIds.action_delete));
                        choiceDialog.setShowRadio(false);
                        choiceDialog.setSingleChoiceItems(retList, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                choiceDialog.dismiss();
                                if (ResourceUtil.getString(StringIds.action_copy).equals(retList.get(which))) {
                                    ClipboardManager clipboard = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(cs);
                                }
                                else if (ResourceUtil.getString(StringIds.action_delete).equals(retList.get(which))) {
                                    // Deleting the link text edits the box, so its text watcher
                                    // records the change just like typing.
                                    editable.delete(editable.getSpanStart(urlSpan), editable.getSpanEnd(urlSpan));
                                }
                                else if (ResourceUtil.getString(StringIds.action_open).equals(retList.get(which))) {
                                    TypedMap params = new TypedMap();
                                    params.putValue("url", urlSpan.getURL());
                                    // http links open in the app's web plugin with the URL passed
                                    // as the url parameter.
                                    FooApp.WebWidgetHelper.openPlugin("web", params);
                                }
                                else if (ResourceUtil.getString(StringIds.action_call).equals(retList.get(which))) {
                                    // tel: links open the dialer with the number prefilled rather
                                    // than placing the call.
                                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(urlSpan.getURL()));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    FooApp.WebWidgetHelper.launchIntent(FooApp.context, i, true);
                                }
                                else if (ResourceUtil.getString(StringIds.email).equals(retList.get(which))) {
                                    // mailto: links are sent through ShareUtils as an
                                    // ACTION_SENDTO intent for that address.
                                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlSpan.getURL()));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ShareUtils.shareIntentVia(i, true, ResourceUtil.getString(StringIds.email), false, null);
                                }
                            }
                        });
                        choiceDialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        });

        // The picture and audio folders are created up front, so drawings and recordings can be
        // written straight into them.
        FileUtils.getOrCreateDirectory(NoteContentUtils.PIC_DIR);
        FileUtils.getOrCreateDirectory(NoteContentUtils.AUDIO_DIR);


        initRecyclerView();
    }

    /**
     * Builds a new seek-bar bubble on the root view each time the menu item is picked. Progress p
     * maps to p + 12 dp, e.g. progress 4 gives 16 dp, and the bubble starts hidden.
     */
    private void initTextSizePopup() {
        textSizePopup = new SeekBarBubble((FrameLayout) getRootView(), 60, 12);
        textSizePopup.setSeekListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newTextSize = progress + 12;
                // Only a real change saves the preference and rebinds the rows.
                if (newTextSize != getDipTextSize()) {
                    setDipTextSize(newTextSize);
                    textSizePopup.updateThumb(newTextSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar again cancels the pending hide, so the bubble stays while
                // dragging.
                FooApp.mainHandler.removeCallbacks(hideTextSizeRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FooApp.mainHandler.postDelayed(hideTextSizeRunnable, 300);
            }
        });

        updateTextSizePopup(false);
    }

    private int getDipTextSize() {
        return textSize;
    }

    private void updateTextSizePopup(boolean show) {
        if (show) {
            // Shown at half this view's height with the current size.
            textSizePopup.show(getHeight()/2, getDipTextSize());
        }
        else {
            textSizePopup.hide();
        }
    }

    /**
     * Stores the size in dp both in the field and in the note_text_size preference, then rebinds
     * every row so the text boxes pick it up.
     */
    private void setDipTextSize(int size) {
        textSize = size;
        AppSettings2.getInstance().setIntPref("note_text_size", size);
        adapter.notifyDataSetChanged();
    }

    /**
     * Title-bar menu with a single text-size entry, which opens the size bubble and closes the
     * menu.
     */
    private void showMenu(View view) {
        final ListPopup popup = FloatWindowManager.getUICreatorOf(view).create(FooApp.context);

        List<PluginMenuItem> menuItems = new ArrayList<PluginMenuItem>();
        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.txt_size), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String action) {
                initTextSizePopup();
                updateTextSizePopup(true);
                popup.dismiss();
            }
        }));

        popup.setLayout(LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), LayoutParams.WRAP_CONTENT);
        // The menu width is capped at four fifths of the display, e.g. 864 px on a 1080 px
        // display.
        popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        popup.setItems(menuItems);
        popup.showAt(view, null);
    }

    /**
     * Created lazily by playAudio and released only by stopAudio; between clips it is reset and
     * reused.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Element currently playing, or null. Row binding reads it to show the pause icon and the wave
     * animation.
     */
    private NoteUrlElement playingItem;
    /**
     * Toggles playback: pressing the playing clip stops it, and pressing another while one plays
     * resets the player and starts the new one. notifyItemChanged only schedules a rebind, so rows
     * drawn afterwards already see the updated playingItem. prepare runs synchronously and may
     * throw IOException to the caller.
     */
    public void playAudio(NoteUrlElement element) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        else if (mediaPlayer.isPlaying()) {
            if (playingItem != null && playingItem.equals(element)) {
                // reset returns the player to idle, so a later call can set a new data source.
                mediaPlayer.reset();
                adapter.notifyItemChanged(items.indexOf(playingItem));
                playingItem = null;
                return ;
            }
            mediaPlayer.reset();
        }
        mediaPlayer.setDataSource("file://" + element.url);
        if (playingItem != null) {
            adapter.notifyItemChanged(items.indexOf(playingItem));
        }
        playingItem = element;
        adapter.notifyItemChanged(items.indexOf(element));
        mediaPlayer.prepare();
        // On completion or error, the player is reset, the playing row is redrawn and playingItem
        // is cleared.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.reset();
                adapter.notifyItemChanged(items.indexOf(playingItem));
                playingItem = null;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mediaPlayer.reset();
                adapter.notifyItemChanged(items.indexOf(playingItem));
                playingItem = null;
                return false;
            }
        });
        mediaPlayer.start();
    }

    /**
     * Stops and releases the player entirely, so the next playAudio creates a new one. Called
     * before recording and from releaseAudio.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            adapter.notifyItemChanged(items.indexOf(playingItem));
            playingItem = null;
        }
    }

    /**
     * Segments of the open note in display order, shared by the adapter, the editing methods, undo
     * restores and the exit cleanup.
     */
    final ArrayList items = new ArrayList();

    /**
     * Replaces all segments with those parsed from the note's stored text and redraws. Used by
     * setNote and by RestoreCallback.
     */
    private void loadContent() {
        items.clear();
        items.addAll(NoteContentUtils.parseSegments(note.getContent(), true));
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a picture element, preferring its path and falling back to imagePath when that file is
     * gone. In a full-screen window, the viewer is embedded as an overlay child of this view, one
     * at a time; otherwise the separate pictureviewer plugin opens.
     */
    final void openFolder(ImageElement note) {
        TypedMap params = new TypedMap();
        params.putValue("url", FileUtils.fileExists(note.path) ? note.path : note.imagePath);
        params.putValue("is_note_pic", Boolean.TRUE);
        if (FloatWindowManager.getWindowOf(NoteEditUI.this).isFullScreen()) {
            if (audioOverlay == null) {
                audioOverlay = new PictureViewerPlugin(FooApp.context);
                audioOverlay.applyArgs(params);
                audioOverlayView = audioOverlay.getViewInfo(0);
                audioOverlay.setExitListener(new ExitListener() {
                    @Override
                    public void onExit() {
                        closeAudioOverlay();
                    }

                });

                addView(audioOverlayView.view);
                audioOverlay.openWithArgs(null);
            }
        }
        else {
            FooApp.WebWidgetHelper.openPlugin("pictureviewer", params);
        }
    }

    /**
     * Same pattern for videos, with label as the video path. A full-screen window embeds one
     * player overlay; otherwise the fvvideoplayer plugin opens.
     */
    final void openVideo(LabeledNote note) {
        TypedMap params = new TypedMap();
        String path = note.label;
        params.putValue("url", path);
        if (FloatWindowManager.getWindowOf(NoteEditUI.this).isFullScreen()) {
            if (videoOverlay == null) {
                videoOverlay = new VideoPlayerPlugin(FooApp.context);
                videoOverlay.applyArgs(params);
                videoOverlayView = videoOverlay.getViewInfo(0);
                videoOverlay.setExitListener(new ExitListener() {
                    @Override
                    public void onExit() {
                        closeVideoOverlay();
                    }

                });

                addView(videoOverlayView.view);
                videoOverlay.openWithArgs(null);
            }
        }
        else {
            FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", params);
        }
    }

    private VideoPlayerPlugin videoOverlay;
    private PluginBase.ViewInfo videoOverlayView;
    /**
     * Tears the overlay down and clears both fields, so the next open builds a new player and
     * handleBackPressed stops treating it as open.
     */
    private void closeVideoOverlay() {
        videoOverlay.onDestroy();
        removeView(videoOverlayView.view);
        videoOverlay.onStart();
        videoOverlayView = null;
        videoOverlay = null;

    }

    private PictureViewerPlugin audioOverlay;
    private PluginBase.ViewInfo audioOverlayView;
    /**
     * Same teardown for the picture viewer held in audioOverlay.
     */
    private void closeAudioOverlay() {
        audioOverlay.onDestroy();
        removeView(audioOverlayView.view);
        audioOverlay.onStart();
        audioOverlayView = null;
        audioOverlay = null;
    }

    public NoteEditUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views exist only after inflation, so initViews, which looks them up, runs here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Loads a note into the editor. It titles the screen as an edit when the id is not -1, makes
     * the stored content the undo manager's starting snapshot, then parses that content into
     * items. Must be called after inflation, because undoManager and titleView are set up there.
     */
    public void setNote(FVNoteItem note) {
        this.note = note;
        if (note.getId() != -1) {
            titleView.setText(StringIds.action_edit);
        }
        undoManager.reset(new RestoreCallback(note.getContent()));
        loadContent();
    }

    public void setOnExitListener(ExitListener listener) {
        this.exitListener = listener;
    }

    /**
     * Toolbar handler. Each insert action reads the focused text box and its selection end at
     * click time and passes them on, so new content lands at the cursor. With no focused box,
     * index is -1 and the content is appended.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            exitListener.onExit();
        }
        else if (view.getId() == R.id.iv_add_curve) {
            int startSelection = 0;
            int index = adapter.getSelectedPosition();
            if (index >= 0) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                EditText editText = (EditText) viewHolder.itemView;
                startSelection = editText.getSelectionEnd();
            }

            // Drawing: opens a blank editor whose result is inserted at the captured cursor.
            showImageEditor(index, startSelection, true, null);
        }
        else if (view.getId() == R.id.iv_add_image) {
            // select image
            final int index = adapter.getSelectedPosition();
            int offset = 0;
            if (index >= 0) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                EditText editText = (EditText) viewHolder.itemView;
                offset = editText.getSelectionEnd();
            }
            final int finalOffset = offset;

            // Picked pictures go through importItems, which shows loading and builds their
            // segments in ImportTask.
            final CheckboxInputDialog dialog = new CheckboxInputDialog(FooApp.context, "pic://", false, FloatWindowManager.getUICreatorOf(NoteEditUI.this));
            dialog.setTitle(ResourceUtil.getString(StringResources.choose_picture));
            dialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List data = dialog.getItemList(true);
                    importItems(data, index, finalOffset);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else if (view.getId() == R.id.iv_add_video) {
            // select video
            final int index = adapter.getSelectedPosition();
            int offset = 0;
            if (index >= 0) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                EditText editText = (EditText) viewHolder.itemView;
                offset = editText.getSelectionEnd();
            }
            final int finalOffset = offset;

            final VideoDialog dialog = new VideoDialog(FooApp.context, FloatWindowManager.getUICreatorOf(NoteEditUI.this));
            dialog.setTitle(ResourceUtil.getString(StringResources.choose_video));
            dialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Videos are converted and inserted directly in the confirm handler, without a
                    // loading indicator.
                    List data = dialog.getItemList(true);
                    List segments = NoteContentUtils.buildSegments(data);
                    insertItems(segments, index, finalOffset);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else if (view.getId() == R.id.iv_add_mic) {
            // record audio
            stopAudio();
            final int index = adapter.getSelectedPosition();
            int offset = 0;
            if (index >= 0) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                EditText editText = (EditText) viewHolder.itemView;
                offset = editText.getSelectionEnd();
            }
            // Recordings are written to AUDIO_DIR under 'A_' plus a timestamp to the millisecond.
            // The segment is inserted with the duration that NoteSelectTask's callback reports.
            String outputName = "A_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            final String audioPath = NoteContentUtils.AUDIO_DIR + outputName;
            final int finalOffset = offset;
            NoteSelectTask recordTask = new NoteSelectTask(getContext(), audioPath, FloatWindowManager.getUICreatorOf(view));
            recordTask.setCallback(new NoteSelectTask.NoteSelectCallback() {
                @Override
                public void onNoteSelected(long duration) {
                    NoteUrlElement record = NoteContentUtils.newAudioSegment(audioPath, duration);
                    insertItem(record, index, finalOffset);
                }
            });
            recordTask.startLoad();
        }
        else if (view.getId() == R.id.iv_add_file) {
            // pick up file
            int offset = 0;
            final int index = adapter.getSelectedPosition();
            if (index >= 0) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                EditText editText = (EditText) viewHolder.itemView;
                offset = editText.getSelectionEnd();
            }
            final int finalOffset = offset;

            PathPickerDialog pickerDialog = new PathPickerDialog(FooApp.context, FloatWindowManager.getUICreatorOf(NoteEditUI.this));

            pickerDialog.setTitle(ResourceUtil.getString(StringResources.pick_and_return_file_title));
            pickerDialog.setMenuVisible(false);
            // Accepting a path inserts it at once and returns true.
            pickerDialog.setSelectListener(new PathPickerDialog.PathSelectValidator() {
                @Override
                public boolean accept(FileItem2 selectPath) {
                    List data = new ArrayList();
                    data.add(selectPath);
                    List segments = NoteContentUtils.buildSegments(data);
                    insertItems(segments, index, finalOffset);
                    return true;
                }
            });

            pickerDialog.show();
        }
    }

    /**
     * Stops playback and frees the player through stopAudio.
     */
    public void releaseAudio() {
        stopAudio();
    }

    /**
     * Undo snapshot holding the note's full plain-text content. Restoring writes it into the note
     * and reparses items; this does not set dirty or reschedule the save.
     */
    class RestoreCallback implements UndoCallback {

        private String content;
        public RestoreCallback(String content) {
            this.content = content;
        }

        @Override
        public void restoreContent() {
            note.setContent(content);
            loadContent();
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Back-press priority: the text-size bubble, then the picture overlay, then the video overlay,
     * then an image editor in edit mode. The editor first gets its own handleBack and otherwise is
     * asked to confirm exit. Returns false when none of these consumed the press.
     */
    public boolean handleBackPressed() {
        if (textSizePopup != null && textSizePopup.isShowing()) {
            FooApp.mainHandler.removeCallbacks(hideTextSizeRunnable);
            textSizePopup.hide();
            textSizePopup = null;
            return true;
        }
        else if (audioOverlay != null) {
            closeAudioOverlay();
            return true;
        }
        else if (videoOverlay != null) {
            closeVideoOverlay();
            return true;
        }
        else if (imageEditor != null && imageEditor.isEditMode()) {
            if (imageEditor.handleBack()) {
                return true;
            }
            imageEditor.confirmExit();
            return true;
        }
        return false;
    }

    /**
     * Final save on leaving. It writes pending edits, deletes a note with an id other than -1
     * whose content ended up empty, deletes the files of removed elements on the work handler, and
     * hides the keyboard.
     */
    public void exitNote() {
        saveNote();
        if (TextUtils.isEmpty(note.getContent()) && note.getId() != -1) {
            note.delete();
        }
        if (removedItems.size() > 0) {
            // delete the files of removed items that are no longer part of the note
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (NoteElementBase noteItem : (List<NoteElementBase>) removedItems) {
                            // Elements still present in items, by equals, keep their files.
                            if (items.contains(noteItem)) continue;

                            // Only an ImageElement's imagePath and a NoteUrlElement's url are
                            // deleted; other removed elements keep their files.
                            if (noteItem instanceof ImageElement) {
                                ImageElement imageElement = (ImageElement) noteItem;
                                FileUtils.deletePathRecursive(imageElement.imagePath);
                            }
                            else if (noteItem instanceof NoteUrlElement) {
                                NoteUrlElement urlElement = (NoteUrlElement) noteItem;
                                FileUtils.deletePathRecursive(urlElement.url);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        hideKeyboardRunnable.run();
    }

    /**
     * Hides the soft keyboard for this view's window. The focus listener posts it 100 ms after a
     * box loses focus.
     */
    Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    /**
     * Text box row and cursor that pause saves for resume; -1 means there is nothing to restore.
     */
    private int focusedPosition = -1;
    private int savedSelection = 0;

    /**
     * Closes the text-size bubble, remembers the focused text box and its cursor start, then
     * saves.
     */
    public void pause() {
        if (textSizePopup != null && textSizePopup.isShowing()) {
            FooApp.mainHandler.removeCallbacks(hideTextSizeRunnable);
            textSizePopup.hide();
            textSizePopup = null;
        }
        LogUtil.logError("EEE", "NoteEditUI onPause");
        if (adapter != null) {
            int pos = adapter.getSelectedPosition();
            focusedPosition = -1;
            if (pos >= 0 && recyclerView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);
                if (viewHolder instanceof TextItemViewHolder) {
                    TextItemViewHolder holder = (TextItemViewHolder) viewHolder;
                    focusedPosition = pos;
                    savedSelection = holder.editText.getSelectionStart();
                }
            }
        }
        saveNote();
    }

    /**
     * Refocuses the box that pause saved after 200 ms, restores its cursor and reopens the
     * keyboard. This happens only if that row still has a laid-out text holder, and any error
     * inside is ignored.
     */
    public void resume() {
        LogUtil.logError("EEE", "NoteEditUI onResume");
        if (adapter != null && focusedPosition >= 0 && recyclerView != null) {
            final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(focusedPosition);
            if (viewHolder instanceof TextItemViewHolder) {
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EditText editText = (EditText) viewHolder.itemView;
                            editText.requestFocus();
                            editText.setSelection(savedSelection);
                            InputMethodManager imm = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Writes items as plain text into the note when dirty, stamps createTime with the current time
     * and calls update. It also cancels the pending delayed save, which this call supersedes.
     */
    public void saveNote() {
        FooApp.mainHandler.removeCallbacks(saveRunnable);
        if (dirty) {
            dirty = false;
            note.setContent(getChangedText());
            note.createTime = System.currentTimeMillis();
            note.update();
        }
    }

    /**
     * Serialises all segments into the note's stored text format; used both for saving and for
     * undo snapshots.
     */
    private String getChangedText() {
        return NoteContentUtils.toPlainText(items);
    }
}
