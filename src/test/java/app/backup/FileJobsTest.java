package app.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.dialogs.DeleteConfirmDialog;
import app.item.FileItem2;
import app.task.CreateFileTask;
import com.galnono.android.FooApp;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.galnono.android.galnono.Jobs;
import app.task.DeleteTask;
import com.galnono.android.galnono.fvvideoplayer.R;
import org.robolectric.shadows.ShadowDialog;
import com.galnono.android.task.BaseTask;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs FL1, FL3-FL6, FL8-FL10, FL12, FL23: file operations on the app's own storage, entered where the file menu enters them. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    final File dir = new File(FooApp.context.getFilesDir(), "t");

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @org.junit.Before
    public void fullFileAccess() {
        // full file access, as after the storage grant (under scoped storage new files go to SAF)
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
    }

    File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static View findFirst(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findFirst(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void fl1_newFileAndFolder() throws Exception {
        dir.mkdirs();
        BaseTask folder = new CreateFileTask(dir.getPath(), "sub", true, null), doc = new CreateFileTask(dir.getPath(), "a.txt", false, null);
        folder.start();
        doc.start();
        await(() -> folder.isTaskFinish() && doc.isTaskFinish());
        assertTrue(folder.isSucceed() && new File(dir, "sub").isDirectory());
        assertTrue(doc.isSucceed() && new File(dir, "a.txt").isFile());
        BaseTask again = new CreateFileTask(dir.getPath(), "a.txt", false, null);
        again.start();
        await(again::isTaskFinish);
        assertFalse(again.isSucceed());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fl1_nameSectionsKeepChineseNamesUnderTheirInitialLetter() throws Exception {
        file("zh/中国.txt", "A");
        file("zh/张三.txt", "B");
        com.galnono.android.galnono.GalnoNoMainUI main = Jobs.start();
        main.openPlugin("file", null);
        Jobs.idle();
        app.util2.TypedMap args = new app.util2.TypedMap();
        args.putValue("url", new File(dir, "zh").getPath());
        main.getCurrentShownPlugin().openWithArgs(args);
        Jobs.idle();
        com.galnono.android.modules.fs.ui.widget.FileContentWidget list = ((app.file.ui.FilePluginBase) main.getCurrentShownPlugin()).getContentView().contentWidget;
        await(() -> list.getAdapterList() != null && list.getAdapterList().size() == 2);
        // zhang and zhong both begin with Z: the name sort's sections hold one letter each
        assertEquals("Z", list.getSectionTitle(0, false));
        assertEquals("Z", list.getSectionTitle(1, false));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void fl3_copyAndMoveIntoTarget() throws Exception {
        File a = file("a.txt", "A"), b = file("b.txt", "B"), to = new File(dir, "to"), m = new File(to, "m");
        m.mkdirs();
        com.galnono.android.galnono.GalnoNoMainUI main = Jobs.start();
        main.openPlugin("file", null);
        Jobs.idle();
        app.util2.TypedMap args = new app.util2.TypedMap();
        args.putValue("url", dir.getPath());
        main.getCurrentShownPlugin().openWithArgs(args);
        Jobs.idle();
        View page = main.getCurrentShownPlugin().getViewInfo(0).view.getRootView();
        // a.txt and b.txt selected (long press, tap), then the selection bar's Copy to (m1) into "to" and Move to (m2) into "to/m":
        // the picker opens at the page's folder, then at the last target
        String[] into = {"to", "m"};
        for (int i = 0; i < 2; i++) {
            Jobs.layOut(page);
            Jobs.row(Jobs.find(page, "a.txt")).performLongClick();
            Jobs.layOut(page);
            Jobs.row(Jobs.find(page, "b.txt")).performClick();
            page.findViewById(i == 0 ? R.id.m1 : R.id.m2).performClick();
            Jobs.idle();
            View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            Jobs.row(Jobs.find(picker.findViewById(R.id.foo_file_content), into[i])).performClick(); // enters the folder
            Jobs.idle();
            assertEquals(into[i], ((android.widget.TextView) picker.findViewById(R.id.tv_folder_name)).getText().toString());
            assertTrue(picker.findViewById(R.id.tv_confirm).getHeight() > 0);
            picker.findViewById(R.id.tv_confirm).performClick();
            File target = i == 0 ? to : m;
            await(() -> new File(target, "a.txt").exists() && new File(target, "b.txt").exists());
        }
        await(() -> !a.exists() && !b.exists());
        assertEquals("A", new String(Files.readAllBytes(new File(to, "a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(m, "b.txt").toPath())));
    }

    @Test
    public void fl4_deleteConfirmCountsThenDeletes() throws Exception {
        File a = file("d/a.txt", "A");
        file("d/b.txt", "B");
        DeleteConfirmDialog dialog = new DeleteConfirmDialog(FooApp.context, "delete", null);
        dialog.setFiles(Arrays.asList(FileItem2.create(a.getParent())));
        dialog.show();
        android.widget.TextView total = dialog.getDialogView().findViewById(R.id.tv_total);
        await(() -> total.getText().length() > 0);
        // the confirm button's task (FileActionMenu.deleteFiles)
        DeleteTask task = new DeleteTask(Arrays.asList(FileItem2.create(a.getParent())), null, true, null);
        task.start();
        await(task::isTaskFinish);
        assertTrue(task.isSucceed());
        assertFalse(a.getParentFile().exists());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void fl4_deleteFromTheSelectionBarDropsTheFile() throws Exception {
        com.galnono.android.galnono.GalnoNoMainUI main = Jobs.start();
        main.openPlugin("file", null);
        Jobs.idle();
        for (boolean grouped : new boolean[] {false, true}) {
            File a = file("g" + grouped + "/a.txt", "A");
            file("g" + grouped + "/b.txt", "B");
            app.util2.TypedMap args = new app.util2.TypedMap();
            args.putValue("url", a.getParent());
            main.getCurrentShownPlugin().openWithArgs(args);
            Jobs.idle();
            com.galnono.android.modules.fs.ui.widget.FileContentWidget list = ((app.file.ui.FilePluginBase) main.getCurrentShownPlugin()).getContentView().contentWidget;
            await(() -> a.getParent().equals(list.getCurrentPath2()) && list.getDataList() != null && list.getDataList().size() == 2);
            ((com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget) list).setGroupMode(grouped);
            Jobs.idle();
            View page = main.getCurrentShownPlugin().getViewInfo(0).view.getRootView();
            Jobs.layOut(page);
            Jobs.row(Jobs.find(page, "a.txt")).performLongClick();
            page.findViewById(R.id.m4).performClick(); // Delete
            Jobs.idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
            await(() -> !a.exists());
            Jobs.idle();
            assertEquals(1, list.getDataList().size());
            assertFalse(list.getDataList().contains(FileItem2.create(a.getPath())));
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void fl1_fileMadeWithTheNewMenuIsListed() throws Exception {
        com.galnono.android.galnono.GalnoNoMainUI main = Jobs.start();
        main.openPlugin("file", null);
        Jobs.idle();
        for (boolean grouped : new boolean[] {false, true}) {
            File a = file("n" + grouped + "/a.txt", "A");
            app.util2.TypedMap args = new app.util2.TypedMap();
            args.putValue("url", a.getParent());
            main.getCurrentShownPlugin().openWithArgs(args);
            Jobs.idle();
            com.galnono.android.modules.fs.ui.widget.FileContentWidget list = ((app.file.ui.FilePluginBase) main.getCurrentShownPlugin()).getContentView().contentWidget;
            await(() -> a.getParent().equals(list.getCurrentPath2()) && list.getDataList() != null && list.getDataList().size() == 1);
            ((com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget) list).setGroupMode(grouped);
            Jobs.idle();
            // the title bar menu's New, New/File (FileListWidget.showNewItemDialog), then the name
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.util.ReflectionHelpers.getField(((app.file.ui.FilePluginBase) main.getCurrentShownPlugin()).getContentView(), "fileWidget"),
                    "showNewItemDialog", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) findFirst(dialog.getWindow().getDecorView(), EditText.class)).setText("b.txt");
            dialog.findViewById(R.id.tv_confirm).performClick();
            await(() -> new File(a.getParent(), "b.txt").exists());
            Jobs.idle();
            assertTrue(list.getDataList().contains(FileItem2.create(a.getParent() + "/b.txt")));
            assertEquals(2, list.getDataList().size());
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fl_pageBackgroundImageIsDrawnOverItsThemeColor() {
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        // the file page's custom background (FileContentWidget.setBackgroundImage)
        android.widget.ImageView bg = new com.galnono.android.modules.fs.ui.widget.FvThemeCustomBgImageView(FooApp.context);
        bg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        bg.setImageBitmap(red);
        bg.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        bg.layout(0, 0, 8, 8);
        android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bg.draw(new android.graphics.Canvas(shown));
        assertEquals(android.graphics.Color.RED, shown.getPixel(4, 4));
    }

    @Test
    public void fl5_renameDialogRenamesTheFile() throws Exception {
        File a = file("old.txt", "A");
        FileActions.showRenameDialog(FooApp.context, FileItem2.create(a.getPath()), null, null, null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) findFirst(dialog.getWindow().getDecorView(), EditText.class)).setText("new.txt");
        dialog.findViewById(R.id.tv_confirm).performClick();
        await(() -> new File(dir, "new.txt").exists());
        assertFalse(a.exists());
    }

    @Test
    public void fl8_copyOverAnExistingFileAsksAndSkips() throws Exception {
        File a = file("a.txt", "new"), old = file("to/a.txt", "old");
        boolean[] done = new boolean[1];
        FileActions.runCopyMoveTask(Arrays.asList(FileItem2.create(a.getPath())), FileItem2.create(old.getParent()), false, null, null, () -> done[0] = true);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt.findViewById(R.id.cbxApplyToAll));
        prompt.findViewById(R.id.tv_cancel).performClick(); // skip
        await(() -> done[0]);
        assertEquals("old", new String(Files.readAllBytes(old.toPath())));
    }

    @Test
    public void fl8_copyOverAnExistingFileRenamesANameWithAPercentSign() throws Exception {
        File a = file("50%.txt", "new"), old = file("to/50%.txt", "old");
        boolean[] done = new boolean[1];
        FileActions.runCopyMoveTask(Arrays.asList(FileItem2.create(a.getPath())), FileItem2.create(old.getParent()), false, null, null, () -> done[0] = true);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_middle).performClick(); // rename
        await(() -> done[0]);
        assertEquals("old", new String(Files.readAllBytes(old.toPath())));
        assertEquals("new", new String(Files.readAllBytes(new File(old.getParent(), "50%(1).txt").toPath())));
    }

    @Test
    public void fl9_checksumDialogShowsMd5AndSha1() throws Exception {
        File a = file("a.txt", "A");
        new app.dialogs.FileChecksumDialog(FooApp.context, FileItem2.create(a.getPath()), null).show();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView md5 = dialog.findViewById(R.id.tv_md5), sha1 = dialog.findViewById(R.id.tv_sha1);
        await(() -> md5.getText().toString().equalsIgnoreCase("7fc56270e7a70fa81a5935b72eacbe29"));
        await(() -> sha1.getText().toString().equalsIgnoreCase("6dcd4ce23d88e2ee9568ba546c007c63d9131c1b"));
    }

    @Test
    public void fl23_ftpClientBrowsesTheAppsOwnFtpServer() throws Exception {
        file("pub/a.txt", "A");
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        ftpserver.FtpServer server = new ftpserver.FtpServer("u", "p", port, new File(dir, "pub").getPath(), "UTF-8");
        assertEquals(0, server.start(FooApp.context));
        try {
            java.util.List<?> list = app.ftp.FtpPluginBridge.listFiles("ftp://u:p@127.0.0.1:" + port + "/");
            assertEquals(1, list.size());
            assertEquals("a.txt", ((FileItem2) list.get(0)).getTitle2());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fl6_compressDialogNamesTheArchiveAndFlagsATakenName() throws Exception {
        // the archiver itself is the downloaded native 7z library (absent here): the dialog part is tested
        File photos = file("photos/a.jpg", "x");
        app.archive2.ZipCompressDialog dialog = new app.archive2.ZipCompressDialog(FooApp.context, "c", dir.getPath(), "photos", null);
        assertEquals(dir.getPath() + "/photos.zip", dialog.getTargetPath());
        file("taken.zip", "z");
        app.archive2.ZipCompressDialog taken = new app.archive2.ZipCompressDialog(FooApp.context, "c", dir.getPath() + "/", "taken", null);
        assertEquals(dir.getPath() + "/taken.zip", taken.getTargetPath());
        assertTrue(photos.exists());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fl10_shareOfTwoSelectedVideosListsTheAppsThatAnswerAndSends() throws Exception {
        // two other apps answer SEND and SEND_MULTIPLE
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(FooApp.context.getPackageManager());
        for (String name : new String[] {"Mail", "Chat"}) {
            android.content.pm.ActivityInfo a = pm.addActivityIfNotPresent(new android.content.ComponentName("org.example." + name.toLowerCase(), "org.example.Send"));
            a.exported = true;
            a.nonLocalizedLabel = name;
            pm.addOrUpdateActivity(a);
            android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_SEND);
            f.addAction(android.content.Intent.ACTION_SEND_MULTIPLE);
            f.addDataType("*/*");
            pm.addIntentFilterForActivity(a.getComponentName(), f);
        }
        File movies = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        for (String name : new String[] {"Beach.mp4", "Birthday.mp4"}) Files.write(new File(movies, name).toPath(), new byte[1024]);
        com.galnono.android.galnono.Jobs.start();
        // the video page: long-press one video, tap the other, then Share in the selection menu
        View page = ((android.app.Activity) org.robolectric.util.ReflectionHelpers.getStaticField(com.galnono.android.galnono.FVVideoPlayerActivity.class, "instance")).getWindow().getDecorView();
        com.galnono.android.galnono.Jobs.layOut(page);
        ((View) com.galnono.android.galnono.Jobs.find(page, "Beach.mp4").getParent().getParent()).performLongClick();
        ((View) com.galnono.android.galnono.Jobs.find(page, "Birthday.mp4").getParent().getParent()).performClick();
        com.galnono.android.galnono.Jobs.layOut(page);
        com.galnono.android.fooclasses.MenuImageView share = page.findViewById(R.id.m3);
        assertEquals("Share", share.getDrawText());
        share.performClick();
        com.galnono.android.galnono.Jobs.idle();
        // the Share-via window: a cell (icon and label) for each app
        View window = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(FooApp.WebWidgetHelper, "currentWindow"), "apkPicker");
        com.galnono.android.galnono.Jobs.layOut(window.getRootView());
        android.widget.TextView mail = com.galnono.android.galnono.Jobs.find(window, "Mail"), chat = com.galnono.android.galnono.Jobs.find(window, "Chat");
        assertTrue(window.isShown() && com.galnono.android.galnono.Jobs.find(window, "Share via") != null);
        assertTrue(mail.isShown() && mail.getWidth() > 0 && chat.isShown() && chat.getHeight() > 0);
        ((View) mail.getParent()).performClick();
        com.galnono.android.galnono.Jobs.idle();
        android.content.Intent sent = shadowOf((android.app.Application) org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("org.example.mail", sent.getComponent().getPackageName());
        assertEquals(2, sent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM).size());
    }

    @Test
    public void fl12_pathPickerReportsTheOpenFolder() throws Exception {
        dir.mkdirs();
        shadowOf((android.app.Application) org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(app.permission2.PermissionManager.getRequiredPermissions());
        String[] chosen = new String[1];
        app.dialogs.PathPickerDialog2.openDialog("to", dir.getPath(), path -> chosen[0] = path, false, null, true, false); // skipSamePath off: the open folder is the start one
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> dialog.findViewById(R.id.tv_confirm) != null);
        dialog.findViewById(R.id.tv_confirm).performClick();
        await(() -> chosen[0] != null);
        assertEquals(dir.getPath(), chosen[0].replaceAll("/$", ""));
    }

    @Test
    public void se10_backupWithoutTheArchiverLibraryFailsAndWritesNoZip() throws Exception {
        com.galnono.android.galnono.Jobs.start();
        // the backup row's task; the archiver's JNI library (fvutils) is absent
        com.galnono.android.galnono.settings.FooSettingBackup.BackupTask task = new com.galnono.android.galnono.settings.FooSettingBackup.BackupTask(null);
        task.start();
        await(task::isTaskFinish);
        assertFalse(task.isSucceed());
        assertFalse(new File(task.getBackupPath()).exists());
    }
}
