/*
 * Builds and runs the background chooser: a two-row RecyclerView, with Default at position 0 and
 * Customize at position 1, whose selection lives in the theme_bg preference (0 for default, 1 for
 * custom). Each bind re-reads that preference, so notifyDataSetChanged alone moves the radio and
 * preview. Picking Default resets the preference and clears the background at once. Picking
 * Customize opens a picture picker and copies the one chosen image to the background file. Only
 * after the copy reaches status 4 does theme_bg become 1 and the list refresh, on the main thread.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.dialogs.PictureViewPage;
import app.item.FileItem2;
import app.source.LocalFile;
import app.task.CopyTask;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager;
import app.theme.ThemeManager2;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import image.ImageLoader;

import app.model.FloatWindowManager;

import java.util.ArrayList;
import java.util.List;

public class FooSettingThemeBg extends AccessibilityWarningView {
    /**
     * Held in a field so click handlers and the copy-completion runnable can call
     * notifyDataSetChanged on it.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Row labels; each index is also the theme_bg value that row stands for.
     */
    List<String> items;

    public FooSettingThemeBg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean initialized = false;
    private RecyclerView recyclerView = null;

    /**
     * Caches the row's views. The radio is made non-clickable, so taps reach the row's own click
     * listener, which decides the selection.
     */
    private class ThemeItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView desc;
        ImageView img1;
        ImageView img2;
        RadioButton radio;
        View line;

        public ThemeItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.common_dialog_item_text);
            desc = (TextView) itemView.findViewById(R.id.common_dialog_item_desc);
            img1 = (ImageView) itemView.findViewById(R.id.common_dialog_item_img1);
            img2 = (ImageView) itemView.findViewById(R.id.common_dialog_item_img2);
            radio = (RadioButton) itemView.findViewById(R.id.common_dialog_item_radio);
            radio.setClickable(false);
            line = itemView.findViewById(R.id.v_line);
        }
    }

    /**
     * Clears first, so repeated calls do not duplicate rows. The add order fixes position 0 as
     * default and position 1 as custom.
     */
    private void loadItems() {
        items.clear();
        items.add(ResourceUtil.getString(R.string.setting_default));
        items.add(ResourceUtil.getString(R.string.customize));
    }

    public void initViews() {
        if (initialized)
            return;
        initialized = true;

        setOnClickListener(null);
        // items must exist before loadItems, which calls clear on it.
        items = new ArrayList<>();

        loadItems();

        View back = findViewById(R.id.title_bar_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(null);

        this.adapter = new RecyclerView.Adapter() {

            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ThemeItemHolder holder = new ThemeItemHolder(
                        ThemeLayoutInflater.from(context).inflate(R.layout.item_theme_choice, parent, false));
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Holders are recycled, so each bind resets the radio to unchecked and hides both
                // images and the description before marking the matching row. For example,
                // theme_bg=1 leaves row 0 plain, and row 1 checked with a preview of
                // BACKGROUND_FILE.
                final ThemeItemHolder itemHolder = (ThemeItemHolder) holder;
                itemHolder.title.setText(items.get(position));
                itemHolder.radio.setVisibility(View.VISIBLE);
                itemHolder.radio.setChecked(false);

                itemHolder.img1.setVisibility(View.GONE);
                itemHolder.img2.setVisibility(View.GONE);
                itemHolder.desc.setVisibility(View.GONE);

                int value = AppSettings2.getInstance().getIntPref("theme_bg", 0);
                if (position == 0 && value == 0) {
                    itemHolder.radio.setChecked(true);
                    itemHolder.img1.setVisibility(View.VISIBLE);
                    // This ImageView may have been given the custom file in an earlier bind, so
                    // its ImageLoader display is cancelled before the built-in drawable is set.
                    ImageLoader.cancelDisplay(itemHolder.img1);
                    itemHolder.img1.setImageDrawable(ResourceUtil.getDrawable(R.drawable.cb_home_plugin_content_bg));
                } else if (position == 1 && value == 1) {
                    itemHolder.radio.setChecked(true);
                    itemHolder.img1.setVisibility(View.VISIBLE);
                    ImageLoader.displayImage(ThemeManager.BACKGROUND_FILE, itemHolder.img1);
                }
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind, because
                        // the holder may have been rebound since.
                        int pos = itemHolder.getAdapterPosition();
                        if (pos == 0) {
                            // Tapping Default while already default does nothing. Otherwise the
                            // preference goes to 0, the background is cleared, event 600 is sent
                            // to the main UI, and the rows rebind.
                            if (AppSettings2.getInstance().getIntPref("theme_bg", 0) != 0) {
                                AppSettings2.getInstance().setIntPref("theme_bg", 0);
                                ThemeManager2.getInstance().clearBackground();
                                GalnoNoMainUI.getInstance().onEvent(600, null);
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        } else if (pos == 1) {
                            // Customize always opens the picker, even when a custom background is
                            // already set, so the image can be replaced.
                            final PictureViewPage picView = new PictureViewPage(FooApp.context,
                                    FloatWindowManager.getUICreatorOf(v));
                            picView.setTitle(ResourceUtil.getString(R.string.choose_picture));
                            picView.setPositiveButton(ResourceUtil.getString(R.string.button_confirm),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            List<FileItem2> selected = picView.getItemList(true);
                                            // Exactly one picture must be selected. With none or
                                            // several, nothing happens and the picker stays open,
                                            // because its dismiss is inside this block.
                                            if (selected != null && selected.size() == 1) {
                                                try {
                                                    String fileName = ThemeManager.BACKGROUND_FILE;
                                                    // The copy target is BACKGROUND_FILE mapped into the
                                                    // private directory. If that file is not in the
                                                    // cache it is reloaded; otherwise any cached file at
                                                    // the unmapped BACKGROUND_FILE path is deleted.
                                                    LocalFile dst = LocalFile.fromPath(PathUtils2.toPrivateDir(fileName));
                                                    if (!dst.loadFromCache()) {
                                                        dst.reload();
                                                    } else {
                                                        LocalFile old = LocalFile.fromPath(fileName);
                                                        if (old.loadFromCache()) {
                                                            old.deleteQuietly();
                                                        }
                                                    }
                                                    // The selected item is copied to dst under the name
                                                    // of BACKGROUND_FILE.
                                                    BaseTask task = new CopyTask(selected.get(0), dst,
                                                            PathUtils2.getName(fileName),
                                                            FloatWindowManager.getUICreatorOf(v));
                                                    task.addTaskStatusChangeListener(new TaskStatusListener() {
                                                        @Override
                                                        public void onTaskStatusChanged(BaseTask task, int oldStatus,
                                                                                        int newStatus) {
                                                            // status 4: copy finished
                                                            if (newStatus == 4) {
                                                                // The preference write, background clear, event and
                                                                // adapter refresh are posted to the main handler, so
                                                                // the RecyclerView is refreshed on the UI thread.
                                                                // Setting theme_bg to 1 only here means Customize is
                                                                // never marked before the copy finishes.
                                                                FooApp.mainHandler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        AppSettings2.getInstance()
                                                                                .setIntPref("theme_bg", 1);
                                                                        ThemeManager2.getInstance().clearBackground();
                                                                        GalnoNoMainUI.getInstance()
                                                                                .onEvent(600,
                                                                                        null);
                                                                        adapter.notifyDataSetChanged();
                                                                    }

                                                                });
                                                            }
                                                        }
                                                    });
                                                    task.start(true, true);
                                                } catch (Exception e) {
                                                    LogUtil.logErrorThrowable(FooSettingThemeBg.class.getName(),
                                                            "showCustomDialog", e);
                                                }
                                                picView.dismiss();
                                            }
                                        }
                                    });
                            picView.show();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };

        recyclerView.setAdapter(adapter);
        // refresh runs only after the adapter is attached.
        refresh();
    }
}
