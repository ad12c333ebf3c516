/*
 * Shows a text preview of a file. loadText records the file's name, path and modification time,
 * reads up to 20000 bytes on a new thread, guesses the charset, and posts the decoded text to the
 * main handler for display. A hint and a divider appear when the read filled the buffer, meaning
 * the file may continue. A progress bar appears only if loading takes more than two seconds.
 * initViews must run before loadText, because it binds the views and creates the handler the
 * loader uses; onDestroy clears the initialized flag so that a later initViews binds everything
 * again.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.utils.NativeUtils;

import app.item.FileItem2;
import app.util2.LogUtil;

import java.io.InputStream;
import java.util.Arrays;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVPreviewTextWidget extends FrameLayout implements Destroyable, View.OnClickListener {
    private boolean initialized = false;
    private TextView contentView = null;
    private TextView moreHintView = null;
    private ImageView imageView = null;
    private View divider = null;
    private Context context = null;
    private String fileName = null;
    private String filePath = null;
    private OnClickListener clickListener = null;
    private boolean destroyed = false;
    private ProgressBar loadProgress = null;
    private Handler handler = null;
    /**
     * Posted with a delay by setLoadingVisible(true) and removed when loading ends, so fast loads
     * never show the bar.
     */
    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            loadProgress.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Modification time of the last loaded file, compared by reloadIfModified.
     */
    private long lastModified = 0L;

    public FVPreviewTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void initViews() {
        // Repeat calls return early so that listeners and the handler are not set up twice.
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        // The Handler binds to the looper of the calling thread; the loader thread later posts the
        // progress runnables to it.
        handler = new Handler();
        this.destroyed = false;
        this.contentView = (TextView) findViewById(R.id.foo_widget_text_content);
        this.contentView.setOnClickListener(this);

        this.moreHintView = (TextView) findViewById(R.id.text_more_hint);
        this.moreHintView.setOnClickListener(this);
        this.imageView = (ImageView) findViewById(R.id.text_img);
        this.imageView.setOnClickListener(this);
        this.divider = findViewById(R.id.divider);
        loadProgress = (ProgressBar) findViewById(R.id.load_progress);
        hideHint();
    }

    /**
     * Reloads from the stored path when the file's modification time differs from the one loadText
     * recorded; any exception leaves the current preview as it is.
     */
    public void reloadIfModified() {
        try {
            FileItem2 item = FileItem2.create(filePath);
            if (item.getLastModified() != lastModified) {
                loadText(item, null);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean loadText(FileItem2 file, Drawable bg) {
        if (file == null) {
            return false;
        }
        fileName = file.getTitle2();
        lastModified = file.getLastModified();
        filePath = file.getIdentifier();
        // Empty files skip the thread and clear the text at once on the calling thread. Both paths
        // return true; only a null file returns false.
        if (file.getSize() > 0L) {
            new Thread(new Runnable() {
                public void run() {
                    InputStream is = null;
                    try {
                        is = file.openInputStream3(null);
                        // Called after the stream opens, so the delayed progress task is queued
                        // only once reading starts; the finally block cancels it either way.
                        setLoadingVisible(true);
                        byte[] buffer = new byte[maxReadSize];
                        int bytesRead = 0;
                        // Reads until the buffer is full or read returns 0 or less. Once bytesRead
                        // reaches maxReadSize the requested length is 0, so the next read returns
                        // 0 and the loop ends.
                        while (true) {
                            int read = is.read(buffer, bytesRead, maxReadSize - bytesRead);
                            if (read <= 0)
                                break;
                            bytesRead += read;
                        }
                        // A file of exactly 20000 bytes also fills the buffer, so the hint shows
                        // although nothing follows; a 35000-byte file shows its first 20000 bytes
                        // plus the hint.
                        final boolean showMore = bytesRead >= maxReadSize;
                        String detectedCharset = detectCharset(buffer, bytesRead);
                        LogUtil.logError("EEE", "detected charset:" + detectedCharset);
                        final String text = new String(buffer, 0, bytesRead, detectedCharset);
                        // View changes go through the main handler because this code runs on the
                        // loader thread. An unsupported charset name throws before this point, and
                        // the catch leaves the old text in place.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (showMore) {
                                    showHint();
                                } else {
                                    hideHint();
                                }
                                contentView.setVisibility(View.VISIBLE);
                                contentView.setText(text);
                                imageView.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        setLoadingVisible(false);
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }).start();
            return true;
        }
        hideHint();
        this.contentView.setVisibility(View.VISIBLE);
        this.contentView.setText("");
        this.imageView.setVisibility(View.GONE);
        return true;
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            // The bar appears only if loading is still running after 2000 ms. Hiding cancels that
            // pending task and posts the GONE change through the handler instead of touching the
            // view from the loader thread.
            handler.postDelayed(showProgressRunnable, 2000l);
        } else {
            handler.removeCallbacks(showProgressRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showHint() {
        moreHintView.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    private void hideHint() {
        moreHintView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    private static int maxReadSize = 20000;

    // Detects the charset from a sample that ends at the last line break within the first 4000 bytes.
    private String detectCharset(byte[] bytes, int len) {
        // With len 10000 and the last line break before index 4000 at index 3990, min becomes 3990
        // and the sample is bytes 0 to 3989. With len below 4000 the search starts at len - 1, so
        // the final byte is never part of the sample. If no break is found, min keeps its starting
        // value.
        int min = len < 4000 ? len - 1 : 4000;
        for (int i = min; i > 0; i--) {
            if (bytes[i] == '\n' || bytes[i] == '\r') {
                min = i;
                break;
            }
        }
        // min is 0 here only when len is 1, because a found break always sits at index 1 or
        // higher; the copy is then empty.
        if (min == 0) {
            min = len < 4000 ? len - 1 : 4000;
            bytes = Arrays.copyOf(bytes, min);
        } else {
            bytes = Arrays.copyOf(bytes, min);
        }
        String charset = NativeUtils.detectCharset(bytes);
        // A null result from the native detector falls back to UTF-8.
        if (charset == null) {
            charset = "UTF-8";
        }
        return charset;
    }

    @Override
    public void onClick(View v) {
        if (this.clickListener != null) {
            this.clickListener.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        this.initialized = false;
        this.destroyed = true;
    }
}
