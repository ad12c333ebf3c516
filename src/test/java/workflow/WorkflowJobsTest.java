package workflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import com.galnono.android.FooApp;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import android.os.Environment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import workflow3.Text;
import workflow2.Workflow;
import workflow2.WorkflowActivity;

/** Section 8 of JOBS.md: the workflow store and runtime. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowJobsTest {

    @Before
    public void storage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
    }

    static Workflow clipWorkflow(String name, String text) {
        Workflow wf = WorkflowManager2.createWorkflow(name);
        WorkflowActivity copy = WorkflowActivity.create(7, wf.nextId(), 8); // Text: copy to clipboard
        copy.setArg(0, new Text(text));
        wf.addActivity(copy);
        return wf;
    }

    @Test
    public void wf4_storeCreatesCopiesAndDeletesWorkflows() {
        clipWorkflow("w1", "x");
        WorkflowManager2.saveWorkflows("w1");
        File file = new File(WorkflowManager2.WORKFLOW_DIR + "/w1");
        assertTrue(file.exists());
        assertSame(WorkflowManager2.findWorkflow("w1"), WorkflowManager2.findWorkflow("w1"));
        Workflow copy = WorkflowManager2.copyWorkflow("w1");
        assertEquals("w1", copy.name);
        assertNotSame(WorkflowManager2.findWorkflow("w1").rootActivity, copy.rootActivity);
        WorkflowManager2.removeWorkflow("w1");
        assertNull(WorkflowManager2.findWorkflow("w1"));
        assertFalse(file.exists());
    }

    @Test
    public void wf5_wf7_startedWorkflowRunsItsTextStep() throws Exception {
        Workflow wf = clipWorkflow("clip", "hello workflow");
        assertNotNull(WorkflowManager.getInstance().startWorkflow(wf, null));
        ClipboardManager cm = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 1000 && cm.getText() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("hello workflow", cm.getText().toString());
    }
}
