package com.galnono.android.modules.autotask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.model.FloatWindow;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.FooWorkflowStarter;
import com.galnono.android.galnono.Start;
import com.galnono.android.galnono.fvvideoplayer.R;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import workflow.WorkflowManager2;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.Text;

/** Section 8 of JOBS.md: the workflow list, editors, import and share target. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowUiJobsTest {

    static Workflow clipWorkflow(String name, String text) {
        Workflow wf = WorkflowManager2.createWorkflow(name);
        WorkflowActivity copy = WorkflowActivity.create(7, wf.nextId(), 8); // Text: copy to clipboard
        copy.setArg(0, new Text(text));
        wf.addActivity(copy);
        WorkflowManager2.saveWorkflows(name);
        return wf;
    }

    static String clipboard() throws InterruptedException {
        ClipboardManager cm = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 1000 && cm.getText() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return String.valueOf(cm.getText());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    static View inWindows(String text) {
        List<View> roots = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (View r : roots) {
            View f = find(r, text);
            if (f != null)
                return f;
        }
        return null;
    }

    /** The video activity's own shown window (the home tiles' and editors' host in this build). */
    static FloatWindow videoWindow(Activity a) {
        return ReflectionHelpers.getField(a, "mainWindowUI");
    }

    @Test
    public void wf1_workflowTileListsTheWorkflows() throws Exception {
        new Start().launch();
        clipWorkflow("listed", "x");
        FVMainUIService.getInstance().mainView.openPlugin("Workflow", null);
        idle();
        FooWorkflowPlugin plugin = (FooWorkflowPlugin) FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
        List<Workflow> shown = ReflectionHelpers.getField(plugin.adapter, "tasks");
        for (int i = 0; i < 300 && shown.stream().noneMatch(w -> w.name.equals("listed")); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(shown.stream().anyMatch(w -> w.name.equals("listed")));
    }

    @Test
    public void wf2_editorRunButtonRunsTheWorkflow() throws Exception {
        Activity a = new Start().launch();
        clipWorkflow("edit", "run from editor");
        FooApp.WebWidgetHelper.updateTitle("edit", videoWindow(a));
        idle();
        View run = ((View) videoWindow(a)).findViewById(R.id.workflow_title_run);
        run.performClick();
        assertEquals("run from editor", clipboard());
    }

    @Test
    public void wf3_jsEditorShowsTheScript() throws Exception {
        Activity a = new Start().launch();
        Workflow wf = WorkflowManager2.createWorkflow("js");
        WorkflowActivity js = WorkflowActivity.create(26, 1, 0);
        js.setArg(0, new Text("var a = 1;"));
        wf.rootActivity = js;
        WorkflowManager2.saveWorkflows("js");
        FooApp.WebWidgetHelper.updateTitle("js", videoWindow(a));
        idle();
        View ui = (View) videoWindow(a);
        assertEquals("js", ((TextView) ui.findViewById(R.id.workflow_title_name)).getText().toString());
        assertEquals("var a = 1;", ((TextView) ui.findViewById(R.id.workflow_js_code)).getText().toString());
    }

    @Test
    public void wf10_importFvtFileAddsTheWorkflow() throws Exception {
        new Start().launch();
        Workflow wf = clipWorkflow("shared", "x");
        File fvt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.fvt");
        app.util2.FileUtils.writeBytes(fvt, wf.exportPackage().toBytes());
        WorkflowManager2.removeWorkflow("shared");
        FVMainUIService.getInstance().mainView.openPlugin("Workflow", null);
        FooWorkflowPlugin plugin = (FooWorkflowPlugin) FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
        app.util2.TypedMap args = new app.util2.TypedMap();
        args.putValue("url", fvt.getPath());
        // the main window's dialogs wait for it to show, which FVMainUIService skips in this build
        FooApp.mainUiVisible = true;
        plugin.applyArgs(args);
        String confirm = RuntimeEnvironment.getApplication().getString(R.string.button_confirm);
        View ok = null;
        for (int i = 0; i < 300 && (ok = inWindows(confirm)) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        ok.performClick();
        for (int i = 0; i < 300 && WorkflowManager2.findWorkflow("shared") == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull(WorkflowManager2.findWorkflow("shared"));
    }

    @Test
    public void wf11_noMatchingWorkflowCloses() throws Exception {
        new Start().launch();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        Activity a = Robolectric.buildActivity(FooWorkflowStarter.class, send).create().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void wf8_workflowPickerListsTheWorkflows() throws Exception {
        Activity a = new Start().launch();
        clipWorkflow("pickme", "x");
        app.workflow.WorkflowListDialog d = new app.workflow.WorkflowListDialog(true, a, videoWindow(a).getUICreator(), 0);
        d.show();
        idle();
        assertTrue(d.isShown());
        com.galnono.android.modules.fs.ui.widget.FileContentWidget view = ReflectionHelpers.getField(d, "fileView");
        List<?> items = java.util.Collections.emptyList();
        for (int i = 0; i < 300 && items.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
            items = ((com.galnono.android.modules.fs.ui.BaseListAdapter) view.getAdapter()).getItems();
        }
        assertTrue(items.stream().anyMatch(it -> ((app.item.FileItem2) it).getTextForFilter().contains("pickme")));
    }

    @Test
    public void wf9_sharedListWithoutServerReportsNetworkError() throws Exception {
        new Start().launch();
        Boolean[] loaded = new Boolean[1];
        workflow.WorkflowRepository.fetchWorkflows(null, 0, (k, ok) -> loaded[0] = (Boolean) ok);
        for (int i = 0; i < 1000 && loaded[0] == null; i++)
            Thread.sleep(10);
        idle();
        assertEquals(Boolean.FALSE, loaded[0]);
        assertTrue(workflow.WorkflowRepository.getWorkflows().isEmpty());
    }

    @Test
    public void wf1_uploadWithoutServerOrAccountStopsSpinningAndOffersLogin() throws Exception {
        new Start().launch();
        Workflow wf = clipWorkflow("upme", "x");
        wf.properties = new workflow.WorkflowProperty();
        wf.properties.description = "copies x";
        // signed in when the upload dialog opens from the row's menu, signed out before its button is pressed
        com.galnono.android.AppSettings2.getInstance().setIntPref("account_type", 1);
        com.galnono.android.AppSettings2.getInstance().setStringPref("auth_account", "me@mail.example");
        account.AccountHelper.loadAccount(true);
        FVMainUIService.getInstance().mainView.openPlugin("Workflow", null);
        FooWorkflowPlugin plugin = (FooWorkflowPlugin) FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
        String upload = FooApp.context.getString(R.string.action_upload);
        List<com.galnono.android.plugin.PluginMenuItem> menu = plugin.itemHelper.getMenuItems(wf, false);
        menu.stream().filter(m -> upload.equals(m.getTitle(null))).findFirst().get()
                .getCallback(null).onAction(ReflectionHelpers.getField(plugin, "rootView"), null);
        idle();
        View dialog = inWindows("upme").getRootView();
        // signed in, but the account check reaches no server: the spinner stops
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(com.galnono.android.galnono.Jobs.waitFor(() -> dialog.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE));
        account.AccountHelper.logout();
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.progressbar).getVisibility());
        assertNotNull(inWindows(FooApp.context.getString(R.string.google_account_login)));
    }

    /** Lays root out at the screen's size, as the window manager does for a shown window; answers v's top within root. */
    static int laidOutTop(View root, View v) {
        com.galnono.android.galnono.Jobs.layOut(root);
        int y = 0;
        for (; v != root; v = (View) v.getParent()) y += v.getTop();
        return y;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void wf1_listPageShowsTheWorkflowRowsBelowItsOneRowTitleBar() throws Exception {
        new Start().launch();
        clipWorkflow("listed", "x");
        FVMainUIService.getInstance().mainView.openPlugin("Workflow", null);
        FooWorkflowPlugin plugin = (FooWorkflowPlugin) FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
        View page = ReflectionHelpers.getField(plugin, "rootView");
        View row = null;
        for (int i = 0; i < 300 && row == null; i++, Thread.sleep(10)) {
            idle();
            laidOutTop(page, page);
            row = find(page, "listed");
        }
        TextView title = page.findViewById(R.id.tv_title);
        assertEquals(48, page.findViewById(R.id.title_bar).getHeight());
        assertEquals(FooApp.context.getString(R.string.custom_task), title.getText().toString());
        assertTrue(title.getWidth() > 0 && laidOutTop(page, title) < 48);
        int top = laidOutTop(page, row);
        assertTrue(row.getHeight() > 0 && top >= 48 && top + row.getHeight() <= page.getHeight());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void wf2_editorShowsItsStepsOneBelowAnotherUnderItsButtons() throws Exception {
        Activity a = new Start().launch();
        Workflow wf = clipWorkflow("steps", "first step");
        wf.addActivity(WorkflowActivity.create(2, wf.nextId(), 0)); // Wait
        WorkflowManager2.saveWorkflows("steps");
        FooApp.WebWidgetHelper.updateTitle("steps", videoWindow(a));
        idle();
        View editor = ((View) videoWindow(a)).findViewById(R.id.workflow_title_run);
        while (!(editor instanceof com.galnono.android.galnono.workflow.WorkflowUI)) editor = (View) editor.getParent();
        laidOutTop(editor, editor);
        for (int id : new int[]{R.id.workflow_title_back, R.id.workflow_title_run, R.id.workflow_title_add, R.id.workflow_title_more})
            assertEquals(48, editor.findViewById(id).getWidth());
        View first = find(editor, "first step"), wait = find(editor, "Wait");
        assertTrue(laidOutTop(editor, first) >= 48 && laidOutTop(editor, wait) > laidOutTop(editor, first));
        assertTrue(wait.getWidth() > 0 && wait.getHeight() > 0);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void wf1_mw8_listFloatsOutInAPluginWindowFrameThatShowsThePage() throws Exception {
        new Start().launch();
        app.util2.TypedMap arg = new app.util2.TypedMap();
        arg.putValue("open_in_new_float_window", true);
        FVMainUIService.getInstance().mainView.contentManager.openPluginWithParams("Workflow", arg);
        idle();
        List<?> all = FooApp.floatWindowManager.getWindows();
        View frame = (View) all.get(all.size() - 1);
        assertTrue(frame instanceof com.galnono.android.galnono.ui.FooPluginWndUI);
        View content = frame.findViewById(R.id.v_content_container);
        View bar = content.findViewById(R.id.title_bar), list = content.findViewById(R.id.workflow_container);
        laidOutTop(frame, frame);
        assertEquals(frame.getHeight(), content.getHeight());
        assertEquals(48, bar.getHeight());
        assertTrue(laidOutTop(frame, list) >= 48 && list.getHeight() > frame.getHeight() / 2);
        assertEquals(48, frame.findViewById(R.id.end_drawer).findViewById(R.id.input_layout).getHeight()); // the end drawer's search bar
    }

    @Test
    public void wf11_sharedTextListsMatchingWorkflows() throws Exception {
        new Start().launch();
        Workflow wf = clipWorkflow("onshare", "x");
        wf.mimeTypes = new java.util.ArrayList<>(java.util.Arrays.asList("text/*"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        Robolectric.buildActivity(FooWorkflowStarter.class, send).create();
        idle();
        View row = inWindows("onshare");
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        assertEquals("x", clipboard());
        assertEquals(1, wf.shareCount);
    }
}
