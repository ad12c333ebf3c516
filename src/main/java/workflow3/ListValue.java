/*
 * Holds an ordered list of workflow data of type 11 that may contain nulls; the list is created
 * lazily on the first write. getChild and setChild forward to getItem and setItem, and
 * out-of-range reads return null instead of throwing. getName builds a bracketed display text that
 * shows references unresolved, while toQuotedString resolves each reference against a process
 * instance. storeTo and loadFrom serialise each item as a nested bundle.
 */
package workflow3;

import java.util.ArrayList;

import app.util2.BinaryBundle;
import app.workflow3.ProcessInstance;
import workflow2.WfData;

public class ListValue extends WfData {
    /**
     * Selects parentheses instead of square brackets, but only in toQuotedString; getName always
     * uses brackets.
     */
    public boolean useBrace = false;

    public ListValue() {
        super(11);
    }

    public ArrayList<WfData> items;

    public void addItem(WfData data) {
        if (items == null)
            items = new ArrayList<>();

        items.add(data);
    }

    /**
     * Any out-of-range index appends, e.g. setItem(5, d) on a two-item list puts d at index 2.
     */
    public void setItem(int index, WfData data) {
        if (items == null)
            items = new ArrayList<>();

        if (index < 0 || index>=items.size()) { // append the end
            items.add(data);
        } else {
            items.set(index, data);
        }

    }

    public WfData getItem(int index) {
        if (items == null || index < 0 || index >= items.size())
            return null;

        return items.get(index);
    }

    public void removeItem(int index) {
        if (items == null || index < 0 || index >= items.size())
            return;

        items.remove(index);
    }

    public int itemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean acceptsChild(WfData data) {
        if (items == null)
            return false;

        for (WfData d : items) {
            if (d != null && d.canMerge(data))
                return true;
        }

        return false;
    }

    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < itemCount(); i++) {
            if (i > 0)
                sb.append(",");

            WfData data = getItem(i);
            if (data == null)
                sb.append("null");
            else {
                if (data instanceof DataRef) {
                    sb.append(((DataRef) data).describe(true));
                } else
                    sb.append(data.getName());
            }
        }
        sb.append("]");
        return sb.toString();
    }


    @Override
    public WfData getChild(int index) {
        return getItem(index);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        BinaryBundle[] eles = (BinaryBundle[]) bundle.get("wf_list_members", null);
        if (eles != null && eles.length > 0) {
            for (int i = 0; i < eles.length; i++) {
                BinaryBundle bb = eles[i];
                // Null entries are skipped, so later items shift down one position; loaded items
                // are appended after any items already present.
                if (bb == null)
                    continue;

                addItem(createFromData(bb));
            }
        }

        this.useBrace = (boolean) bundle.get("wf_list_use_brace", false);
    }

    @Override
    public boolean canMerge(WfData data) {
        if (data == this)
            return true;

        if (!(data instanceof ListValue))
            return false;

        ListValue listValue = (ListValue) data;
        if (listValue.itemCount() != itemCount())
            return false;

        for (int i = 0; i < itemCount(); i++) {
            WfData other = listValue.getItem(i);
            WfData me = getItem(i);
            // Items must pair up by position: a null only matches a null, and otherwise the other
            // list's item decides through its canMerge.
            if (other == null || me == null ? other != me : !other.canMerge(me))
                return false;
        }

        return true;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);

        // An empty list writes no members key at all, only the brace flag.
        if (items != null && items.size() > 0) {
            BinaryBundle eles[] = new BinaryBundle[items.size()];
            int i = 0;

            for (int j = 0; j < items.size(); j++) {
                WfData d = items.get(j);
                BinaryBundle bb = new BinaryBundle();
                // A null item is still written as an empty bundle, which keeps the positions of
                // the items after it.
                if (d != null)
                    d.storeTo(bb);

                eles[i] = bb;
                i++;
            }

            bundle.putObjectArray("wf_list_members", eles);
        }

        bundle.putBoolean("wf_list_use_brace", this.useBrace);
    }

    @Override
    public void setChild(int index, WfData data) {
        setItem(index, data);
    }

    @Override
    public String toQuotedString(ProcessInstance processInstance) {
        StringBuilder sb = new StringBuilder();
        sb.append(useBrace ? "(" : "[");
        for (int i = 0; i < itemCount(); i++) {
            if (i > 0)
                sb.append(",");

            WfData data = getItem(i);
            if (data == null)
                sb.append("null");
            else if (data instanceof DataRef) {
                // A reference that resolves to nothing prints as null.
                WfData target = ((DataRef) data).resolveTarget(processInstance);
                if (target != null)
                    sb.append(target.toQuotedString(processInstance));
                else
                    sb.append("null");
            } else
                sb.append(data.toQuotedString(processInstance));

        }
        sb.append(useBrace ? ")" : "]");

        return sb.toString();

    }
}
