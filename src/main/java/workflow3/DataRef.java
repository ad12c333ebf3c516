/*
 * A workflow data value that points at the output of another activity, identified by workflow name
 * and activity id, optionally narrowed by a ValueAccessor path. At run time, resolveTarget looks
 * the activity's data up in a ProcessInstance and applies the accessor, and toQuotedString
 * forwards to whatever it finds. describe builds a readable label by walking the accessor's
 * indices through the option tables of each nested data type. loadFrom and storeTo persist the
 * three fields under their own bundle keys, with the accessor in a nested bundle.
 */
package workflow3;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.workflow3.ProcessInstance;
import workflow.WorkflowManager2;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WfData;

/**
 * The no-argument constructor at the end of the class also passes 6, so both ways of building an
 * instance carry the same type code.
 */
public class DataRef extends WfData {
    public String wfName;
    public int activityId;
    public ValueAccessor accessor;

    public DataRef(String wfName, int id, ValueAccessor accessor) {
        super(6);
        this.accessor = accessor;
        this.activityId = id;
        this.wfName = wfName;
    }


    @Override
    public String getName() {
        return describe(false);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        activityId = (int) bundle.get("wf_data_ref_activity_id", 0);
        wfName = (String) bundle.get("wf_data_ref_wf_name", null);
        // When no accessor bundle is stored, the current accessor is left as it was rather than
        // cleared.
        BinaryBundle accessorBundle = (BinaryBundle) bundle.get("wf_data_ref_accessor", null);
        if (accessorBundle != null) {
            accessor = new ValueAccessor();
            accessor.load(accessorBundle);
        }
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putInt("wf_data_ref_activity_id", activityId);
        bundle.putString("wf_data_ref_wf_name", wfName);
        // A null accessor writes no key, which loadFrom reads back as absent.
        if (accessor != null) {
            BinaryBundle accessorBundle = new BinaryBundle();
            accessor.save(accessorBundle);
            bundle.putObject("wf_data_ref_accessor", accessorBundle);
        }
    }

    @Override
    public String toQuotedString(ProcessInstance ins) {
        WfData data = resolveTarget(ins);
        if (data != null)
            return data.toQuotedString(ins);
        else
            return "null";
    }

    public String describe(boolean showId) {
        // Ids 0 and -1 are special and get fixed labels without any workflow lookup.
        if (activityId == 0) {
            return ResourceUtil.getString(StringResources.task_input);
        } else if (activityId == -1) {
            return ResourceUtil.getString(StringResources.ask_input_during_running);
        }
        Workflow wf = WorkflowManager2.findWorkflow(wfName);
        if (wf != null && wf.rootActivity != null) {
            WorkflowActivity wa = wf.getActivityById(activityId);
            if (wa == null)
                return "";

            StringBuilder sb = new StringBuilder();
            if (showId)
                sb.append(activityId).append(" ");
            sb.append(ResourceUtil.getString(StringResources.output));
            // Each index selects an option of the current type; that option's value becomes the
            // type for the next index. For indices [2, 0], the label gains ".<label of option 2>"
            // and then ".<label of option 0 of that option's type>". An index past the end of the
            // table is skipped and the type stays unchanged.
            if (accessor != null && accessor.indices != null && accessor.indices.size() != 0) {
                int type = wa.getDataType();
                for (int i = 0; i < accessor.indices.size(); i++) {
                    int childIndex = (Integer) accessor.indices.get(i);
                    WfData.Option[] options = WfData.getOptions(type);
                    if (options != null && childIndex < options.length) {
                        sb.append(".").append(options[childIndex].label);
                        type = options[childIndex].value;
                    }
                }
                // The accessor key, when set, is shown in brackets after the path, for example
                // "output.x[name]".
                if (!AndroidUtils.isEmpty(accessor.key))
                    sb.append("[" + accessor.key + "]");
            }
            return sb.toString();
        }
        return "";
    }

    public WfData resolveTarget(ProcessInstance ins) {
        // Looks the data up by activity id alone; wfName plays no part in resolution.
        WfData parent = ins.getData(activityId);
        if (parent != null) {
            if (accessor != null)
                return accessor.resolve(parent);
            return parent;
        }
        return null;
    }

    public DataRef() {
        super(6);
    }
}
