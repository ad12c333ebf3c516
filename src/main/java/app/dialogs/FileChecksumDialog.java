/*
 * Shows a dialog with the MD5 and SHA-1 checksums of one file, computed in the background. The
 * constructor builds the view and starts a ChecksumTask at once, so the digests run while the
 * dialog is created, even before show() is called. The task reads the file once and feeds each
 * chunk to both digests. It animates dots while it waits, then fills in the hashes and wires the
 * copy and compare buttons. The outer cancelled flag is shared with the task's cancel checker, so
 * the confirm button can stop a read that is in progress.
 */
package app.dialogs;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.dialog.StandardDialog;
import app.task.CancelChecker;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileChecksumDialog {
    private StandardDialog dialog = null;
    /**
     * Set by the confirm button and polled through cancelCheck by the file reader on the
     * background thread.
     */
    boolean cancelled = false;
    TaskContext callback;

    public FileChecksumDialog(Context context, FileItem2 mFileToReload, TaskContext callback) {
        this.callback = callback;

        List<FileItem2> selectedFiles = new ArrayList<>();
        selectedFiles.add(mFileToReload);
        // selectedFiles is not passed on; init receives the file directly.
        init(context, mFileToReload);
    }

    private void init(final Context context, final FileItem2 fileItem) {
        View rootView = ThemeLayoutInflater.from(context).inflate(R.layout.file_checksum, null);
        ((TextView)rootView.findViewById(R.id.tv_file_name)).setText(fileItem.getTitle2());
        // The inflated layout is wrapped in a FrameLayout so the 24dp side margins can be applied
        // through its layout params.
        ViewGroup contentContainer = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(ViewDimens.dpToPx(24), 0, ViewDimens.dpToPx(24), 0);
        contentContainer.addView(rootView, layoutParams);
        dialog = new StandardDialog(context, ResourceUtil.getString(StringIds.file_checksum), contentContainer, callback);

        TextView md5Text = rootView.findViewById(R.id.tv_md5);
        TextView sha1Text = rootView.findViewById(R.id.tv_sha1);

        // The task starts here, before show(), so hashing begins as soon as the dialog object
        // exists.
        final AsyncTask task = new ChecksumTask(md5Text, sha1Text, fileItem, rootView, context);
        task.execute();

        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag lets the reader loop stop cooperatively, and cancel(true) also
                // interrupts the worker thread. A cancelled AsyncTask calls onCancelled rather
                // than onPostExecute, so the copy and compare buttons are never wired.
                cancelled = true;
                task.cancel(true);
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Raw AsyncTask: doInBackground stores the results in md5Text and sha1Text instead of
     * returning them, and onPostExecute reads them back from these fields.
     */
    class ChecksumTask extends AsyncTask {

        final TextView md5View;
        final TextView sha1View;
        final FileItem2 fileItem;
        final View view;
        final Context context;
        FileUtils.DigestSink md5Calc;
        FileUtils.DigestSink sha1Calc;
        String md5Text;
        String sha1Text;

        protected CancelChecker cancelCheck = new CancelChecker() {

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };

        public ChecksumTask(TextView tvMd5, TextView tvSha1, FileItem2 fileItem2, View rootView, Context context) {
            this.md5View = tvMd5;
            this.sha1View = tvSha1;
            this.fileItem = fileItem2;
            this.view = rootView;
            this.context = context;
        }

        @Override
        protected void onPostExecute(Object s) {
            super.onPostExecute(s);
            md5View.setText(md5Text);
            sha1View.setText(sha1Text);

            view.findViewById(R.id.iv_copy_md5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(md5Text == null ? "" : md5Text);
                }
            });
            view.findViewById(R.id.iv_copy_sha1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(sha1Text == null ? "" : sha1Text);
                }
            });
            view.findViewById(R.id.iv_compare_md5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChecksumCompareDialog(context, "MD5", md5Text, callback).show();
                }
            });
            view.findViewById(R.id.iv_compare_sha1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChecksumCompareDialog(context, "SHA-1", sha1Text, callback).show();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            md5View.setText("...");
            sha1View.setText("...");
        }

        /**
         * Starts at 3, so the first progress tick shows one dot (3 % 3 == 0), then two, then
         * three, and the cycle repeats.
         */
        int dotCount = 3;

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            if (dotCount % 3 == 0) {
                md5View.setText(".");
                sha1View.setText(".");
            } else if (dotCount % 3 == 1) {
                md5View.setText("..");
                sha1View.setText("..");
            } else {
                md5View.setText("...");
                sha1View.setText("...");
            }
            dotCount++;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                md5Calc = new FileUtils.DigestSink("MD5");
            } catch (NoSuchAlgorithmException e) {

            }

            try {
                sha1Calc = new FileUtils.DigestSink("SHA-1");
            } catch (NoSuchAlgorithmException e) {

            }

            FileUtils.ByteSink callback = new FileUtils.ByteSink() {
                // Publishes progress at most once every 500ms. On a long read, the dot animation
                // advances about twice a second, whatever the chunk size.
                long last = System.currentTimeMillis();
                @Override
                public void update(byte[] buf, int offset, int n) {
                    if (md5Calc != null)
                        md5Calc.update(buf, offset, n);
                    if (sha1Calc != null)
                        sha1Calc.update(buf, offset, n);
                    if (System.currentTimeMillis() - last > 500) {
                        last = System.currentTimeMillis();
                        ChecksumTask.this.publishProgress();
                    }
                }


            };
            try {
                // On any failure the method returns before the digests are formatted, so both
                // texts stay null.
                FileUtils.updateDigestFromFile(fileItem.getIdentifier(), cancelCheck, callback);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (md5Calc != null)
                md5Text = md5Calc.toString();
            if (sha1Calc != null)
                sha1Text = sha1Calc.toString();
            return null;
        }
    }
}
