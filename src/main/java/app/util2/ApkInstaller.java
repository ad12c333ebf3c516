/*
 * Installs APK files through the platform PackageInstaller and reports the result to the user. A
 * single .apk is streamed into a new session and committed. An .apks archive is first unzipped
 * into a temp folder, and its .apk entries are written into one shared session before that session
 * is committed. Each commit carries an IntentSender whose broadcast is caught by the static
 * installCallback. That callback launches the confirm screen, or shows a success or failure toast.
 */
package app.util2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.Toast;

import callback.ReceiverCallback;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import app.item.FileItem2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Its static initializer registers installCallback with FooActionReceiver when the class is first
 * loaded, so the listener is in place before any commit's result can arrive.
 */
public abstract class ApkInstaller {
    /**
     * While this flag is set, installApk and installApkList show a try-later toast and return
     * without installing.
     */
    private static volatile boolean installing = false;
    /**
     * Handles every broadcast sent to the global FooActionReceiver, so it acts only on the
     * install-complete action built in createCommitIntent.
     */
    private static ReceiverCallback installCallback = new ReceiverCallback() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galnono.android.intent.INSTALL_COMPLETE")) {
                BaseBundle extras = intent.getExtras();
                // The status and message extras are filled in by the installer when it sends the
                // PendingIntent, not by this app.
                int status = extras.getInt("android.content.pm.extra.STATUS");
                String message = extras.getString("android.content.pm.extra.STATUS_MESSAGE");
                LogUtil.logDebug("FVPackageInstaller", "receive install complete " + intent.getStringExtra("com.galnono.android.intent.INSTALL_COMPLETE") + ", status " + status + ", message:" + message);
                switch (status) {
                    case -1:
                        // the installer needs the user to confirm
                        Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                        // Launched from the application context, because the receiver has no
                        // Activity to start it from.
                        AndroidUtils.startActivitySafe(FooApp.context, confirmIntent);
                        return;
                    case 6:
                        // not enough storage
                        ToastUtils.show(ResourceUtil.getString(StringResources.task_fail) + " : " + ResourceUtil.getString(StringResources.low_memory), Toast.LENGTH_LONG);
                        return;

                    case 0:
                        // This is the splitName that createCommitIntent stored under the action
                        // string; a null splitName means success shows no toast.
                        String name = extras.getString("com.galnono.android.intent.INSTALL_COMPLETE");
                        if (name != null) {
                            ToastUtils.show(ResourceUtil.getString(StringResources.task_success) + " : " + name, Toast.LENGTH_LONG);
                        }
                        return;
                    // Any other status, such as an aborted or invalid install, shows the generic
                    // failure toast with the raw status number.
                    default:
                        ToastUtils.show(ResourceUtil.getString(StringResources.task_fail) + ", status " + status, Toast.LENGTH_LONG);
                        break;
                }
            }
        }
    };

    static {
        FooActionReceiver.addGlobalListener(installCallback);
    }

    /**
     * Reopens an existing session by id and commits it; the result comes back later as a
     * broadcast, not from this call.
     */
    private static void commitSession(int sessionId, String splitName) {
        Context context = FooApp.context;
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        try {
            LogUtil.logDebug("FVPackageInstaller", "commitSession " + splitName);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            IntentSender intentSender = createCommitIntent(context, sessionId, splitName);
            session.commit(intentSender);
            session.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The broadcast's request code is the session id, so concurrent sessions get separate
     * PendingIntents instead of one being reused with the first session's extras.
     */
    private static IntentSender createCommitIntent(Context context, int sessionId, String splitName) {
        Intent intent = new Intent("com.galnono.android.intent.INSTALL_COMPLETE");
        intent.putExtra("com.galnono.android.intent.INSTALL_COMPLETE", splitName);
        int flag = 0;
        // From Android S on, a PendingIntent must declare its mutability, and it must be mutable
        // so the installer can add the status extras.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
            // PendingIntent.FLAG_MUTABLE
            flag = 33554432;
        }
        // Restricting the broadcast to this package keeps it from reaching other apps' receivers.
        intent.setPackage(FooApp.context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flag);
        return pendingIntent.getIntentSender();
    }

    /**
     * Expands an .apks archive and installs all of its .apk entries as one package; errors are
     * only printed, with no toast.
     */
    public static void installApks(String apks, String splitName) {
        try {
            FileItem2 des = FileItem2.create(StoragePaths.tmpDir + "/apks/");
            if (!des.loadFromCache()) {
                des.reload();
            }

            ToastUtils.show(StringResources.msg_waiting, Toast.LENGTH_SHORT);
            // Emptying the folder before unzipping keeps leftovers from an earlier archive out of
            // the install list.
            FileUtils.clearEntry(des);
            ZipUtil.unzipPath(apks, des);
            List<FileItem2> extractedApks = des.listAll();
            installApkList(extractedApks, splitName);
            // The entries were already copied into the session by writeApkEntry, so deleting them
            // after the commit call does not affect the install.
            FileUtils.clearEntry(des);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Files ending in .apks go to installApks; anything else is treated as one APK and written as
     * a single session entry.
     */
    public static void installApk(String apkPath, String splitName) {
        if (installing) {
            ToastUtils.show(StringResources.try_later, Toast.LENGTH_LONG);
            return;
        }
        if (apkPath.endsWith(".apks")) {
            installApks(apkPath, splitName);
            return;
        }

        try {
            FileItem2 apkFile = FileItem2.create(apkPath);
            InputStream in = apkFile.openInputStream3(null);
            Context context = FooApp.context;

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // A length of -1 tells the session the size is unknown, so the whole stream is
            // accepted.
            OutputStream out = session.openWrite("galnoNo", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync makes sure the written bytes are persisted before the stream is closed and the
            // session is committed.
            session.fsync(out);
            in.close();
            out.close();
            IntentSender intentSender = createCommitIntent(context, sessionId, splitName);
            session.commit(intentSender);
            session.close();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * Writes all .apk files into one session, so a base APK and its splits are installed together
     * by a single commit.
     */
    public static void installApkList(List<FileItem2> apks, String splitName) {
        if (installing) {
            ToastUtils.show(StringResources.try_later, Toast.LENGTH_LONG);
            return;
        }
        try {
            Context context = FooApp.context;
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

            int sessionId = packageInstaller.createSession(params);
            for (FileItem2 f : apks) {
                // Files whose title does not end in .apk are skipped, so only APK entries go into
                // the session.
                if (f.getTitle2().endsWith(".apk")) {
                    writeApkEntry(sessionId, f);
                }
            }
            commitSession(sessionId, splitName);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * Copies one file into the session as an entry named by its title. Exceptions are printed and
     * not rethrown, so the caller goes on to the next file and the commit.
     */
    private static void writeApkEntry(int sessionId, FileItem2 apkFile) {
        LogUtil.logDebug("FVPackageInstaller", "writeSession " + apkFile.getTitle2());
        Context context = FooApp.context;
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        try {
            InputStream in = apkFile.openInputStream3(null);

            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // The declared length is the file's size, so the session knows each entry's expected
            // byte count.
            OutputStream out = session.openWrite(apkFile.getTitle2(), 0, apkFile.getSize());
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            session.fsync(out);
            in.close();
            out.close();
            // Closing releases only this handle; the session stays open under its id for
            // commitSession.
            session.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
