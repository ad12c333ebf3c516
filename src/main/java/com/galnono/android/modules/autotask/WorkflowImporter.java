/*
 * Runs on the work handler to read a workflow file given as an absolute path or a content URI. It
 * parses the bytes into a BinaryBundle and builds the Workflow and its optional sub-workflow and
 * export-file bundles. If a workflow results, the confirm dialog is posted to the main handler;
 * otherwise nothing is shown. A SecurityException shows a permission toast, and any other
 * exception a format-error toast.
 */
package com.galnono.android.modules.autotask;

import android.net.Uri;
import android.widget.Toast;

import app.talretro.StringIds;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.io.InputStream;

import workflow2.Workflow;

class WorkflowImporter implements Runnable {
    final TypedMap params;
    final String url;
    final FooWorkflowPlugin plugin;
    WorkflowImporter(FooWorkflowPlugin plugin, TypedMap params, String url) {
        this.plugin = plugin;
        this.params = params;
        this.url = url;
    }

    @Override
    public void run() {

        try {
            // The "url" entry is removed first, so a later applyArgs with the same map finds no
            // url and does not import again.
            params.remove("url");
            byte[] bs = null;
            if (url.startsWith("/")) {
                bs = FileUtils.readFileBytes(url);
            } else if (url.startsWith("content://")) {
                final Uri u = Uri.parse(url);
                final InputStream inputStream = FooApp.context.getContentResolver().openInputStream(u);
                if (inputStream != null) {
                    // Content URIs are first copied to a temp file named after the current time,
                    // read back as bytes, and then the file is deleted.
                    String path = StoragePaths.tmpDir + "/" + System.currentTimeMillis() + ".fvt";
                    AndroidUtils.ensureDataDir();
                    AndroidUtils.writeStreamToFile(inputStream, path, -1);
                    bs = FileUtils.readFileBytes(path);
                    new File(path).delete();
                }
            }
            BinaryBundle bundle = BinaryBundle.parse(bs);
            Workflow wf2 = Workflow.create(bundle);
            // Both arrays default to null when the bundle lacks them; they are passed along
            // unchanged to the confirm dialog and then to the save.
            BinaryBundle[] subWorkflows = (BinaryBundle[]) bundle.get("wf_sub_workflows", null);
            BinaryBundle[] exportFiles = (BinaryBundle[]) bundle.get("wf_export_files", null);
            if (wf2 != null) {
                FooApp.mainHandler.post(new ImportConfirmDialogRunnable(this, wf2, subWorkflows, exportFiles));
            }
        } catch (SecurityException e) {
            ToastUtils.show(StringIds.permission_denied, Toast.LENGTH_LONG);
        } catch (Exception e2) {
            ToastUtils.show(StringIds.format_error, Toast.LENGTH_LONG);
        }
    }
}
