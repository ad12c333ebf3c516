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

/** Jobs FL1, FL3-FL5: file operations on the app's own storage, entered where the file menu enters them. */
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
        // full file access, as after the storage grant (under scoped storage a new folder goes to SAF)
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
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
    public void fl3_copyAndMoveIntoTarget() throws Exception {
        File a = file("a.txt", "A"), b = file("b.txt", "B"), to = new File(dir, "to");
        to.mkdirs();
        boolean[] done = new boolean[2];
        FileActions.runCopyMoveTask(Arrays.asList(FileItem2.create(a.getPath())), FileItem2.create(to.getPath()), false, null, null, () -> done[0] = true);
        await(() -> done[0]);
        assertEquals("A", new String(Files.readAllBytes(new File(to, "a.txt").toPath())));
        assertTrue(a.exists());
        FileActions.runCopyMoveTask(Arrays.asList(FileItem2.create(b.getPath())), FileItem2.create(to.getPath()), true, null, null, () -> done[1] = true);
        await(() -> done[1]);
        assertEquals("B", new String(Files.readAllBytes(new File(to, "b.txt").toPath())));
        assertFalse(b.exists());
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
    public void fl5_renameDialogRenamesTheFile() throws Exception {
        File a = file("old.txt", "A");
        FileActions.showRenameDialog(FooApp.context, FileItem2.create(a.getPath()), null, null, null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) findFirst(dialog.getWindow().getDecorView(), EditText.class)).setText("new.txt");
        dialog.findViewById(R.id.tv_confirm).performClick();
        await(() -> new File(dir, "new.txt").exists());
        assertFalse(a.exists());
    }
}
