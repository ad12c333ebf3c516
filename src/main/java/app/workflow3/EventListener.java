/*
 * Describes the event a process waits for: a type, up to two data values, and a reference to a
 * handler stored on one activity of the definition. matches() filters an event by type, applies
 * per-type checks on the data, then defers to that handler. save and load round-trip every field
 * through a bundle.
 */
package app.workflow3;

import app.util2.BinaryBundle;
import app.util2.LogUtil;
import workflow.WorkflowManager;
import workflow2.EventDesc;
import workflow2.WfData;
import workflow2.WorkflowActivity;
import workflow3.LongValue;
import workflow3.Text;

public class EventListener {
    public int type;
    public WfData data;
    public WfData secondData;
    public int refActivity;
    public int refIdx;

    public EventListener(int type, int _refActivity, int _refIdx) {
        this.type = type;
        this.refActivity = _refActivity;
        this.refIdx = _refIdx;
    }

    /**
     * Looks up refActivity in the process's definition and returns its value at refIdx. It returns
     * null when that activity is absent, and matches() treats null as match-anything.
     */
    public EventDesc resolveHandler(ProcessInstance p) {
        WorkflowActivity parentA = p.getActivity(refActivity);
        if (parentA == null) {
            return null;
        }

        return parentA.getValueAt(refIdx);
    }

    public EventListener(BinaryBundle b) {
        type = 0;
        load(b);
    }

    /**
     * Fields whose keys are absent keep their current values, because data and secondData are
     * assigned only when a nested bundle is present.
     */
    public void load(BinaryBundle b) {
        type = (Integer)b.get("wf_ev_listener_type", 0);
        BinaryBundle d = (BinaryBundle)b.get("wf_ev_listener_data", null);
        if (d != null) {
            data = WfData.createFromData(d);
        }

        d = (BinaryBundle)b.get("wf_ev_listener_data2", null);
        if (d != null) {
            secondData = WfData.createFromData(d);
        }

        refActivity = (Integer)b.get("wf_ev_listener_desc_ref_activity", 0);
        refIdx = (Integer)b.get("wf_ev_listener_desc_ref_idx", 0);
    }


    public boolean matches(ProcessInstance p, Event e) {
        // A null event skips the type check, so only the per-type rules and the handler decide.
        if (e != null && type != e.type) {
            return false;
        }

        //never matches this type
        if (type == 18) {
            return false;
        }

        // timeout listener
        if (type == 3 && data != null) {
            if (e == null) {
                return false;
            }

            // When canSwap succeeds the result is false; otherwise the listener falls through to
            // the handler check.
            boolean matchesTimeout = data.canSwap(e.data);
            boolean nonTimeout = !matchesTimeout;
            LogUtil.logError("EEE", "timeout event occurred: " + nonTimeout);
            if (matchesTimeout) {
                return nonTimeout;
            }
        }

        if (type == 20) {
            if (data instanceof LongValue) {
                //also matches once the target process no longer exists
                return (e != null && data.canMerge(e.data)) || !WorkflowManager.getInstance().containsProcess((int)((LongValue)data).value);
            }
        }

        if (type == 39) {
            if (data instanceof Text) {
                // The comparison ignores case, and a non-text event payload never matches.
                if (e == null || !(e.data instanceof Text)) {
                    return false;
                }
                String s = ((Text)e.data).text;
                return ((Text)data).text.equalsIgnoreCase(s);
            }
        }


        //without a handler, any event of this type matches
        EventDesc desc = resolveHandler(p);
        if (desc == null) {
            return true;
        }

        return desc.matches(p, e);
    }


    public void save(BinaryBundle b) {
        b.putInt("wf_ev_listener_type", type);

        if (data != null) {
            BinaryBundle bb = new BinaryBundle();
            data.storeTo(bb);
            b.putObject("wf_ev_listener_data", bb);
        }

        if (secondData != null) {
            BinaryBundle bb2 = new BinaryBundle();
            secondData.storeTo(bb2);
            b.putObject("wf_ev_listener_data2", bb2);
        }

        b.putInt("wf_ev_listener_desc_ref_activity", refActivity);
        b.putInt("wf_ev_listener_desc_ref_idx", refIdx);
    }

    public void setData(WfData data) {
        this.data = data;
    }

    public void setSecondData(WfData data) {
        this.secondData = data;
    }

}
