package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.galnono.android.FooApp;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs FL28-FL30: other apps' intents (share to a folder, pick a file, view a file). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalFileJobsTest {
    final File dir = new File(FooApp.context.getFilesDir(), "x");

    @Before
    public void fullFileAccess() {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
        dir.mkdirs();
    }

    @org.junit.After
    public void mainWindowHidden() {
        FooApp.mainUiVisible = false;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The views of every window and of the main floating window (not shown in this build), with its dialogs. */
    static View find(Predicate<View> p) {
        Object ui = app.model.FloatWindowManager.getUICreatorOf(GalnoNoMainUI.getInstance());
        View dialogs = ui == null ? null : find(ReflectionHelpers.getField(ui, "dlgContainer"), p);
        if (dialogs != null) return dialogs;
        for (View root : (List<View>) ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews")) {
            View v = find(root, p);
            if (v != null) return v;
        }
        return null;
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void fl28_sharedTextIsSavedToTheChosenFolder() throws Exception {
        new Start().launch();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // created only: the manifest gives it Theme.NoDisplay, whose activities must finish before onResume (reported)
        // its service ping goes over a local socket, which Robolectric does not connect: onReady is
        // called as the ping's answer calls it
        // the picker opens in the floating main window, which this build's service never shows
        // (switchToMain returns for the video player): it stands shown here, as in the full build
        FooApp.mainUiVisible = true;
        Robolectric.buildActivity(FooSaveActivity.class, send).create().get().onReady();
        await(() -> find(v -> v.getId() == com.galnono.android.galnono.fvvideoplayer.R.id.tv_confirm ) != null);
        find(v -> v.getId() == com.galnono.android.galnono.fvvideoplayer.R.id.tv_confirm ).performClick();
        File to = new File(com.galnono.android.StoragePaths.sdcardPath);
        await(() -> to.list((d, n) -> n.startsWith("galnoNoSaveText_")).length == 1);
        File saved = to.listFiles((d, n) -> n.startsWith("galnoNoSaveText_"))[0];
        assertEquals("shared words", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void fl29_pickAFileReturnsItsUri() throws Exception {
        new Start().launch();
        File doc = new File(dir, "a.txt");
        Files.write(doc.toPath(), "A".getBytes());
        org.robolectric.android.controller.ActivityController<FVFilePickerActivity> c =
                Robolectric.buildActivity(FVFilePickerActivity.class, new Intent(Intent.ACTION_PICK).setType("*/*"));
        c.setup().get().onReady(); // the service ping's answer (a local socket here)
        // the chooser is the newest dialog of the app's dialog layer; a tap on a file accepts it
        Object wrapper = ((java.util.Deque<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer"), "dialogs")).getFirst();
        app.dialogs.PathPickerDialog picker = ReflectionHelpers.getField(wrapper, "delegate");
        ((app.dialogs.PathPickerDialog.PathSelectValidator) ReflectionHelpers.getField(picker, "selectListener")).accept(app.item.FileItem2.create(doc.getPath()));
        // closing it runs its dismiss listener (the layer's own dismiss fails in this build: reported)
        ((callback.DismissListener2) ReflectionHelpers.getField(picker, "onDismissListener")).onDismiss();
        await(() -> c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // a PICK caller gets the file's URI (GET_CONTENT's goes through the app's provider, whose
        // caller check needs a binder caller that Robolectric does not give)
        assertEquals(Uri.fromFile(doc), shadowOf(c.get()).getResultIntent().getData());
    }

    @Test
    public void fl30_viewingATextFileOpensTheTextViewer() throws Exception {
        new Start().launch();
        File doc = new File(dir, "b.txt");
        Files.write(doc.toPath(), "B".getBytes());
        FooPlayerProxy.openIntentWithTarget(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), "text/plain"), true);
        await(() -> FVMainUIService.getInstance().mainView.getCurrentShownPlugin() != null
                && "txtviewer".equals(FVMainUIService.getInstance().mainView.getCurrentShownPlugin().getItemInfo().id));
    }
    @Test
    public void fl30_ws5_videoViewAndWebSearchFromOtherAppsOpenTheirPages() throws Exception {
        new Start().launch();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "c.mp4")), "video/mp4");
        // resumed as Android resumes it; the service ping's answer (a local socket) comes after
        FooPlayerProxy proxy = Robolectric.buildActivity(FooPlayerProxy.class, view).setup().get();
        proxy.onReady();
        assertEquals(FVVideoPlayerActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
        FooWebSearchActivity search = Robolectric.buildActivity(FooWebSearchActivity.class, new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "galnono")).setup().get();
        search.onReady();
        await(() -> FVMainUIService.getInstance().mainView.getCurrentShownPlugin() != null
                && "web".equals(FVMainUIService.getInstance().mainView.getCurrentShownPlugin().getItemInfo().id));
        assertTrue(proxy.isFinishing() && search.isFinishing());
    }
    @Test
    public void sc12_renamingARecordingKeepsOneExtension() throws Exception {
        new Start().launch();
        File video = new File(dir, "Record_1.mp4");
        Files.write(video.toPath(), new byte[64]);
        // the recorder hands the finished file to the main UI, which shows the result window
        IMainUIService ui = ReflectionHelpers.getField(FVMainUIService.getInstance(), "binder");
        ui.setTimeout(video.getPath(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        find(v -> v.getId() == com.galnono.android.galnono.fvvideoplayer.R.id.image_icon5 && v.isShown()).performClick();
        await(() -> find(v -> v.getId() == com.galnono.android.galnono.fvvideoplayer.R.id.et_text && v.isShown()) != null);
        android.widget.EditText name = (android.widget.EditText) find(v -> v.getId() == com.galnono.android.galnono.fvvideoplayer.R.id.et_text && v.isShown());
        assertEquals("Record_1", name.getText().toString());
        name.setText("Clip");
        find(v -> v.getId() == com.galnono.android.galnono.fvvideoplayer.R.id.tv_confirm && v.isShown()).performClick();
        await(() -> new File(dir, "Clip.mp4").exists());
    }

    @Test
    public void fl11_rootInstallOfAnApkLeavesTheScreenFree() throws Exception {
        new Start().launch();
        File apk = new File(dir, "d.apk");
        Files.write(apk.toPath(), new byte[64]);
        // a rooted device whose package manager takes two seconds to install
        File bin = new File(dir, "bin");
        bin.mkdirs();
        File pm = new File(bin, "pm");
        Files.write(pm.toPath(), "#!/bin/sh\nsleep 2\n".getBytes());
        pm.setExecutable(true);
        ProcessBuilder sh = new ProcessBuilder("sh").redirectErrorStream(true);
        sh.environment().put("PATH", bin.getPath() + ":" + System.getenv("PATH"));
        Object shell = ReflectionHelpers.callConstructor(app.util2.RootShell.Session.class,
                ReflectionHelpers.ClassParameter.from(Process.class, sh.start()));
        ReflectionHelpers.setStaticField(app.util2.RootShell.class, "rootSession", shell);
        com.galnono.android.AppSettings2.getInstance().setBooleanPref("rootInstall", true);
        try {
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(FVRootInstaller.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk))).create();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() - start < 2000);
            assertTrue(Jobs.waitFor(() -> Jobs.toasted(app.util2.ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_success))));
        } finally {
            com.galnono.android.AppSettings2.getInstance().setBooleanPref("rootInstall", false);
            ReflectionHelpers.setStaticField(app.util2.RootShell.class, "rootSession", null);
            ReflectionHelpers.<Process>getField(shell, "process").destroy();
        }
    }
}
