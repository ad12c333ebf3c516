/*
 * Activity that takes a file path from its launching intent's data and, if the rootInstall setting
 * is on, hands it to RootShell on a background thread, then toasts success or failure; otherwise
 * it toasts a hint to enable root install. The activity finishes right away in both cases, so the
 * install thread outlives it.
 */
package com.galnono.android.galnono;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.RootShell;
import app.util2.ToastUtils;

public class FVRootInstaller extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String dataString = getIntent().getDataString();
    String file = Uri.decode(dataString);
    if (file.startsWith("file://") || file.startsWith("FILE://")) {
      file = file.substring(7);
    }
    if (!AppSettings2.getInstance().getBoolean("rootInstall", false)) {
      ToastUtils.show(R.string.need_open_root_installer, Toast.LENGTH_LONG);
    } else {
      final String installFile = file;
      new Thread() {
        @Override
        public void run() {
          boolean[] result = new boolean[1];
          if (RootShell.installApks(new String[] {installFile}, result)) {
            ToastUtils.show(R.string.task_success, Toast.LENGTH_LONG);
          } else {
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
          }
        }
      }.start();
    }
    finish();
  }
}
