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
    public void wf4_copiedWorkflowKeepsItsCommandShell() {
        Workflow wf = WorkflowManager2.createWorkflow("shell");
        WorkflowActivity cmd = WorkflowActivity.create(6, wf.nextId(), 16); // System: run a command
        cmd.setArg(0, new Text("echo hi"));
        cmd.setArg(3, new Text("sh"));
        wf.addActivity(cmd);
        Workflow copy = WorkflowManager2.copyWorkflow("shell");
        WorkflowActivity copied = copy.rootActivity.findById(cmd.getActivityId());
        assertEquals("sh", ((Text) copied.createArg(3)).text);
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

    @Test
    public void wf6_broadcastTriggerStartsTheWaitingBranch() throws Exception {
        Workflow wf = WorkflowManager2.createWorkflow("onbroadcast");
        app.workflow2.WaitActivity wait = (app.workflow2.WaitActivity) WorkflowActivity.create(2, wf.nextId(), 0);
        workflow2.EventDesc ev = new workflow2.EventDesc(14);
        workflow2.EventDesc.Condition cond = new workflow2.EventDesc.Condition();
        workflow3.BroadcastItem item = new workflow3.BroadcastItem();
        item.action = "com.example.GO";
        cond.data = item;
        cond.op = 1;
        ev.addCondition(cond);
        wait.events = new java.util.ArrayList<>(java.util.Arrays.asList(ev));
        wait.eventOps = new java.util.ArrayList<>(java.util.Arrays.asList(32));
        wf.addActivity(wait);
        WorkflowActivity copy = WorkflowActivity.create(7, wf.nextId(), 8);
        copy.setArg(0, new Text("triggered"));
        wait.insertNext(copy, app.workflow2.WaitActivity.MODE_START);
        WorkflowManager.getInstance().startWorkflow(wf, null);
        ClipboardManager cm = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 500 && cm.getText() == null; i++) {
            if (i % 50 == 10)
                FooApp.context.sendBroadcast(new android.content.Intent("com.example.GO").setPackage(FooApp.context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("triggered", String.valueOf(cm.getText()));
    }

    @Test
    public void wf8_operatorChangedAfterDeletingTheFirstConditionIsStored() {
        Workflow wf = WorkflowManager2.createWorkflow("ops");
        app.workflow2.WaitActivity wait = (app.workflow2.WaitActivity) WorkflowActivity.create(2, wf.nextId(), 0);
        wait.events = new java.util.ArrayList<>(java.util.Arrays.asList(new workflow2.EventDesc(14), new workflow2.EventDesc(14), new workflow2.EventDesc(14)));
        wait.eventOps = new java.util.ArrayList<>(java.util.Arrays.asList(16, 16, 32)); // AND, AND
        wf.addActivity(wait);
        app.picker2.WfConditionDialog dlg = new app.picker2.WfConditionDialog(FooApp.context, "c", null, wf, wait, null);
        android.widget.LinearLayout list = org.robolectric.util.ReflectionHelpers.getField(dlg, "conditionsContainer");
        list.getChildAt(0).findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.wf_cond_item_del).performClick();
        // the operator left between the two remaining conditions is set to OR
        list.getChildAt(1).findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.workflow_condition_op_or).performClick();
        assertEquals(32, (int) wait.eventOps.get(0));
    }

    @Test
    public void wf7_failingScriptReportsItsErrorAsJson() throws Exception {
        app.agent.JsExecutor ex = app.agent.JsExecutor.get("wfthrow");
        String out = ex.evaluate("throw new Error('boom')", false);
        app.agent.JsExecutor.reset(ex);
        assertTrue(new org.json.JSONObject(out).getString("message").contains("boom"));
    }

    @Test
    public void wf7_signedRangeIsRead() {
        workflow3.LongValue[] r = TaskUtils.parseRangePair(null, new Text("-5,10"), true);
        assertEquals(-5, r[0].value);
        assertEquals(10, r[1].value);
    }

    @Test
    public void wf8_savedLocationsAreKeptWhenAddingAfterRestart() {
        workflow2.WfData.add(new workflow3.LocationValue());
        int stored = workflow2.WfData.getItemsByType(4).size();
        // a new process: nothing read yet
        ((java.util.List) org.robolectric.util.ReflectionHelpers.getStaticField(workflow2.WfData.class, "items")).clear();
        org.robolectric.util.ReflectionHelpers.setStaticField(workflow2.WfData.class, "loaded", false);
        workflow2.WfData.add(new workflow3.LocationValue());
        assertEquals(stored + 1, workflow2.WfData.getItemsByType(4).size());
    }

    @Test
    public void wf1_workflowWithoutStepsExports() {
        assertNotNull(WorkflowManager2.createWorkflow("empty").exportPackage());
    }

    @Test
    public void wf7_mapWithAnEmptyValueSurvivesSaving() {
        workflow3.MapValue map = new workflow3.MapValue();
        map.putMember("a", null);
        map.putMember("b", new Text("x"));
        app.util2.BinaryBundle b = new app.util2.BinaryBundle();
        map.storeTo(b);
        workflow3.MapValue back = (workflow3.MapValue) workflow2.WfData.createFromData(app.util2.BinaryBundle.parse(b.toBytes()));
        assertEquals("x", ((Text) back.getMember("b")).text);
    }
}
