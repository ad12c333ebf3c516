/*
 * Carries out the confirmed batch uninstall on the work handler. With useRoot the item list goes
 * to RootShell.runInstall. Otherwise the package names are packed into one ADB request, and a
 * toast reports the outcome when the response bundle arrives.
 */
package app.actions;

import android.widget.Toast;

import java.util.function.Consumer;

import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbClient;

import app.util2.StringResources;
import app.util2.AppCache.AppItem;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ToastUtils;

class UninstallResultTask implements Runnable {

    final UninstallClickListener clickListener;

    UninstallResultTask(UninstallClickListener uninstallClickListener) {
        clickListener = uninstallClickListener;
    }

    @Override
    public void run() {
        int i;
        if (clickListener.task.useRoot) {
            RootShell.runInstall(clickListener.task.items, null);
        } else {
            // Copies the package names in list order into the array the request needs.
            String[] pkgs = new String[clickListener.task.items.size()];
            for (i = 0; i < clickListener.task.items.size(); i++) {
                pkgs[i] = ((AppItem) clickListener.task.items.get(i)).packageName;
            }
            BinaryBundle params = GalnoNoAdbClient.buildAppsRequest(pkgs);
            FooApp.WebWidgetHelper.observe(params, (Consumer<BinaryBundle>) bundle -> {
                int successCnt = 0;
                String[] result = (String[]) bundle.get("result", null);
                if (result != null) {
                    int length = result.length;
                    for (int i1 = 0; i1 < length; ++i1) {
                        // A result counts as a success when its lower-cased text contains "succ",
                        // and the toast reports success if at least one does. Example: "Success"
                        // and "Failure" give successCnt 1 and a success toast, while a null result
                        // array gives 0 and a failure toast.
                        if (result[i1].toLowerCase().contains("succ")) {
                            ++successCnt;
                        }
                    }
                }
                ToastUtils.show(ResourceUtil.getString(successCnt == 0 ? StringResources.task_fail : StringResources.task_success), Toast.LENGTH_LONG);
            });
        }
    }
}
