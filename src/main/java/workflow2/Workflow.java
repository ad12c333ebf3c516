/*
 * Holds one workflow's settings and its chain of activities, and converts them to and from a
 * BinaryBundle under keys prefixed wf_. load reads each key with a default and saveTo writes the
 * same keys back, joining and splitting mime types on single spaces and guarding the property
 * block with a flag. activityListener is registered on the root activity and replaces rootActivity
 * when that activity reports being swapped. load seeds idCounter from the highest id in the chain,
 * so nextId hands out ids above it. exportPackage bundles this workflow, the sub-workflows reached
 * through activities of type 17, and the bytes of files named by activities.
 */
package workflow2;

import callback.DataCallback;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;

import account.AccountHelper;

import app.workflow2.JavaScriptAction;
import app.workflow2.SubTask;
import app.workflow2.WaitActivity;

import workflow.TaskUtils;
import workflow.WorkflowManager2;
import workflow.WorkflowProperty;

import workflow3.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A workflow: a chain of activities starting at the root activity, plus its settings,
 * stored in and loaded from a BinaryBundle.
 */
public class Workflow
{
    public boolean autoStart = false;
    public String name;
    public WorkflowActivity rootActivity; 
    public String description;
    /**
     * Null means no registered mime types; load creates the list only when the stored string is
     * non-empty.
     */
    public List mimeTypes = null;
    public String predefLang = null;
    public boolean confirmStart = false;
    public boolean activityAttached = false;
    /**
     * Caches the group copied from the root for id 10000001; getActivityById fills it on the first
     * request.
     */
    public WaitActivity property;
    /**
     * Present only when the bundle's wf_has_property flag was set.
     */
    public WorkflowProperty properties;
    public int shareCount = 0;
    public boolean localModified = false;
    public long timestamp = 0;
    public boolean logActivity = false;
    
    /**
     * Returns null instead of throwing when load fails, for example on a bundle value of an
     * unexpected type, after printing the stack trace.
     */
    public static Workflow create(BinaryBundle data)
    {
        Workflow workflow = new Workflow();
        try
        {
            workflow.load(data);
            return workflow;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    // adds the names of all sub-workflows reachable from this workflow
    private void collectDependencies(final List names)
    {
        // Names appended from here on are the ones this call finds, and only those are searched
        // further below.
        int start = names.size();
        if (rootActivity == null)
            return;
        rootActivity.visitAncestors(new WorkflowActivity.ActivityVisitor()
        {
            @Override
            public boolean accept(WorkflowActivity activity)
            {
                // Activities of type 17 are read as SubTask and name another workflow in
                // subProcess.
                if (activity.getType() == 17)
                {
                    Text subTaskText = ((SubTask)activity).subProcess;
                    // Skipping names already present keeps workflows that refer to each other from
                    // being added twice.
                    if (subTaskText != null && !AndroidUtils.isEmpty(subTaskText.text) && !names.contains(subTaskText.text))
                    { 
                        Workflow ch = WorkflowManager2.findWorkflow(subTaskText.text);
                        // Only names that resolve to a known workflow are kept, so the loop below
                        // can call into each one.
                        if (ch != null)
                        {
                            names.add(subTaskText.text);
                        }
                    }
                }
                return false;
            }
        });
        // Each newly found workflow is searched for its own sub-workflows, so the list ends up
        // holding every workflow reachable through any depth of nesting.
        for (int i = start; i < names.size(); i++)
        {
            Workflow ch = WorkflowManager2.findWorkflow((String)names.get(i));
            ch.collectDependencies(names);
        }
    }
     
    public void load(BinaryBundle data)
    {
        // Each get supplies a default, so a bundle missing a key leaves the field at that default;
        // the values are cast to the expected types.
        autoStart = (Boolean)data.get("wf_auto_start", false);
        name = (String)data.get("wf_name", null);
        predefLang = (String)data.get("wf_predefLang", null);
        String mimeTypesStr = (String)data.get("wf_reg_mimetypes", null);
        // Mime types are stored as one space-separated string, so "text/plain image/png" gives the
        // two entries text/plain and image/png.
        if (!AndroidUtils.isEmpty(mimeTypesStr))
        {
            mimeTypes = new ArrayList();
            String[] parts = mimeTypesStr.split(" ");
            for (int i = 0; i < parts.length; i++)
                mimeTypes.add(parts[i]);
        }
        rootActivity = WorkflowActivity.load((BinaryBundle)data.get("wf_start_activity", null));
        if (rootActivity != null)
        {
            rootActivity.setListener(activityListener);
            // Seeding one past the highest id makes the first nextId return two past it: with a
            // maximum of 5 the counter becomes 6 and nextId gives 7.
            idCounter.set(rootActivity.getMaxId() + 1);
        }
        confirmStart = (Boolean)data.get("wf_start_confirm", false);
        boolean hasProperty = (Boolean)data.get("wf_has_property", false);
        // The flag written by saveTo tells whether property fields follow in the same bundle.
        if (hasProperty)
        {
            properties = new WorkflowProperty();
            properties.loadFromDb(data);
        }
        shareCount = (Integer)data.get("wf_share_count", 0);
        localModified = (Boolean)data.get("wf_local_modified", false);
        logActivity = (Boolean)data.get("wf_log_activity", false);
    }
    
    public void reset()
    {
    }
    
    public void saveTo(BinaryBundle data)
    {
        data.putBoolean("wf_auto_start", autoStart);
        // Empty names and languages are not written, so load reads them back as null.
        if (!AndroidUtils.isEmpty(name))
        {
            data.putString("wf_name", name);
        }
        if (!AndroidUtils.isEmpty(predefLang))
        {
            data.putString("wf_predefLang", predefLang);
        }
        if (this.mimeTypes != null && this.mimeTypes.size() > 0)
        {
            // Joined with single spaces to match the split in load.
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < this.mimeTypes.size(); i++)
            {
                if (i > 0)
                    b.append(" ");
                b.append((String)this.mimeTypes.get(i));
            }
            data.putString("wf_reg_mimetypes", b.toString());
        }
        BinaryBundle startActivity = new BinaryBundle();
        // Without a root activity, wf_start_activity is left out and load later passes null to
        // WorkflowActivity.load.
        if (rootActivity != null)
        {
            rootActivity.save(startActivity);
            data.putObject("wf_start_activity", startActivity);
        }
        data.putBoolean("wf_start_confirm", confirmStart);
        // This flag must be written along with the property data so that load knows to read it.
        data.putBoolean("wf_has_property", properties != null);
        if (properties != null)
            properties.saveToDb(data);
        data.putInt("wf_share_count", shareCount);
        data.putBoolean("wf_local_modified", localModified);
        data.putBoolean("wf_log_activity", logActivity);
    }
    
    public BinaryBundle exportPackage()
    {
        BinaryBundle data = new BinaryBundle();
        this.saveTo(data);
        
        List names = new ArrayList();
        List exportFiles = new ArrayList();
        // Index 0 holds this workflow's own name, so entries from index 1 on are its sub-workflows
        // and map to children[i - 1].
        names.add(name);
        collectDependencies(names);
        if (names.size() > 1)
        {
            BinaryBundle[] children = new BinaryBundle[names.size() - 1];
            for (int i = 1; i < names.size(); i++)
            {
                BinaryBundle childData = new BinaryBundle();
                Workflow ch = WorkflowManager2.findWorkflow((String)names.get(i));
                // A sub-workflow that is no longer found leaves its children slot null.
                if (ch == null)
                    continue;
                ch.saveTo(childData);
                children[i - 1] = childData;
                // Activity names of each sub-workflow are collected as well, because they are
                // bundled below as file paths.
                ch.collectActivityNames(exportFiles);
            }
            data.putObjectArray("wf_sub_workflows", children);
        }
        collectActivityNames(exportFiles);
        // If reading any file throws, wf_export_files is never put and the package is returned
        // without files.
        try
        {
            if (exportFiles.size() > 0)
            {
                BinaryBundle[] files = new BinaryBundle[exportFiles.size()];
                for (int i = 0; i < files.length; i++)
                {
                    byte[] content = FileUtils.readFileBytes((String)exportFiles.get(i));
                    // A missing or empty file leaves a null slot in files, so later entries keep
                    // their positions.
                    if (content == null || content.length <= 0)
                        continue;
                    files[i] = new BinaryBundle();
                    files[i].putString("path", (String)exportFiles.get(i));
                    files[i].putByteArray("content", content);
                }
                data.putObjectArray("wf_export_files", files);
            }
        }
        catch (Exception e)
        {
            
        }
        return data;
    }

    public WorkflowActivity getActivityById(int id)
    {
        // An id of zero or below, or a workflow with no root, finds nothing.
        if (id <= 0 || rootActivity == null)
        {
            return null;
        }
        // The id 10000001 is answered by the property group rather than the chain. On the first
        // request the group is copied from the root when the root is a WaitActivity and then
        // reused; otherwise it stays null.
        if (id == 10000001)
        {
            if (property == null && rootActivity instanceof WaitActivity)
            {
                property = TaskUtils.copyGroup((WaitActivity)rootActivity, 10000001);
            }
            return property;
        }
        return rootActivity.findById(id);
    }
    
    /**
     * Holds the last id handed out; AtomicInteger lets nextId increment without a lock.
     */
    public AtomicInteger idCounter = new AtomicInteger(0); 
    
    /**
     * Increments first and returns the new value, so ids continue from the seeded counter.
     */
    public int nextId()
    {
        return idCounter.addAndGet(1);
    }

    /**
     * An empty workflow takes the activity as its root and registers activityListener on it.
     * Otherwise the chain is followed through getOutput to its last activity, which receives the
     * new one through insertBefore with a null second argument.
     */
    public void addActivity(WorkflowActivity activity)
    {
        if (this.rootActivity == null)
        {
            rootActivity = activity;
            rootActivity.setListener(activityListener);
            activityAttached = true;
        }
        else
        {
            WorkflowActivity last = rootActivity;
            while (last.getOutput() != null)
                last = last.getOutput();
            last.insertBefore(activity, null);
            activityAttached = true;
        }
    }
    
    public void collectActivityNames(final List names)
    {
        int start = names.size();
        // Nothing is added when rootActivity is null. Names are added only once.
        if (rootActivity == null)
            return;
        rootActivity.visitAncestors(new WorkflowActivity.ActivityVisitor()
        {
            @Override
            public boolean accept(WorkflowActivity activity)
            {
                // Each non-empty activity name is recorded, and exportPackage later reads these
                // names as file paths.
                String name = activity.getName();
                if (!AndroidUtils.isEmpty(name) && !names.contains(name))
                    names.add(name);
                return false;
            }
        });
    }
    
    /**
     * True only when a root exists and is a JavaScriptAction.
     */
    public boolean isRootSpecial()
    {
        return rootActivity != null && rootActivity instanceof JavaScriptAction;
    }

    
    /**
     * Unavailable only when the properties name a non-zero userId and either no account is loaded
     * or the account's id differs; with userId 0 or no properties the workflow is available.
     */
    public boolean isAvailable()
    {
        AccountHelper.AccountInfo account = AccountHelper.loadAccount(false);
        return !(properties != null && properties.userId != 0 && (account == null || (properties.userId != account.accountId)));
    }

    public boolean hasPredefLang()
    {
        return !AndroidUtils.isEmpty(predefLang);
    }
    
    public boolean hasMimeTypes()
    {
        return this.mimeTypes != null && this.mimeTypes.size() > 0;
    }
    
    /**
     * Activities report a replacement with the old and new activity, and only a replacement of the
     * current root matters here. The new root is given the same listener so that later swaps are
     * also seen.
     */
    public DataCallback activityListener = new DataCallback()
    {
        @Override
        public void onData(Object oldValue, Object newValue)
        {
            if (rootActivity == oldValue)
            {
                rootActivity = (WorkflowActivity)newValue;
                // A null newValue leaves the workflow without a root.
                if (rootActivity != null)
                {
                    rootActivity.setListener(activityListener);
                }
            }
        }
    };
    
    
}
