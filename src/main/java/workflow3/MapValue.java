/*
 * Holds string-keyed workflow data of type 10 in a HashMap created by the constructor. getName and
 * toQuotedString both walk the keys in the map's unspecified iteration order. The first shows
 * references unresolved, and the second resolves them through a process instance into quoted,
 * JSON-like text. storeTo writes each non-null entry as a nested key/value bundle and loadFrom
 * rebuilds the map from them, while canMerge compares two maps key by key.
 */
package workflow3;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.workflow3.ProcessInstance;
import workflow2.WfData;

public class MapValue extends WfData {
    public HashMap<String, WfData> members;

    @Override
    public boolean acceptsChild(WfData data) {
        // A map never takes data as a child, whatever its members.
        return false;
    }

    public MapValue() {
        super(10);
        members = new HashMap<>();
    }

    public WfData getMember(String key) {
        return members.get(key);
    }

    public void putMember(String key, WfData data) {
        members.put(key, data);
    }

    public void removeMember(String key) {
        members.remove(key);
    }

    public int memberCount() {
        return members.size();
    }

    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        Set<String> keys = members.keySet();
        for (String key : keys) {
            // A length above 1 means an entry was already appended after the opening brace, so the
            // comma goes only between entries.
            if (sb.length() > 1) {
                sb.append(",");
            }

            sb.append(key).append(":");
            WfData data = members.get(key);
            if (data != null) {
                if (data instanceof DataRef) {
                    sb.append(((DataRef) data).describe(true));
                } else
                    sb.append(data instanceof Text ? ((Text) data).text : data.getName());
            }
        }

        sb.append("}");
        return sb.toString();
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        BinaryBundle[] eles = (BinaryBundle[]) bundle.get("wf_map_members", null);
        LogUtil.logError("EEE", "load hashmap, size:" + (eles == null ? 0 : eles.length));
        if (eles != null && eles.length > 0) {
            // The map is replaced only when the bundle holds at least one entry; otherwise the
            // current members stay.
            members = new HashMap<>();
            for (int i = 0; i < eles.length; i++) {
                String key = (String) eles[i].get("wf_map_member_key", null);
                // Entries with an empty key, no value bundle, or a value that createFromData
                // cannot rebuild are dropped.
                if (AndroidUtils.isEmpty(key))
                    continue;

                BinaryBundle bb = (BinaryBundle) eles[i].get("wf_map_member_val", null);
                if (bb != null) {
                    WfData d = createFromData(bb);
                    if (d != null) {
                        members.put(key, d);
                    }
                }
            }
        }
    }

    @Override
    public boolean canMerge(WfData data) {
        if (data == this)
            return true;

        if (!(data instanceof MapValue))
            return false;

        MapValue map = (MapValue) data;
        if (map.memberCount() != memberCount())
            return false;

        Set<String> keys = members.keySet();
        for (String k : keys) {
            WfData d = getMember(k);
            WfData d1 = map.getMember(k);
            // With equal sizes, each key must map to null on both sides or to values this side's
            // canMerge accepts. A key absent from the other map gives null there and fails.
            if ((d == null && d1 != null) || (d != null && (d1 == null || !d.canMerge(d1))))
                return false;
        }

        return true;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        if (members.size() > 0) {

            BinaryBundle eles[] = new BinaryBundle[members.size()];
            int i = 0;

            Set<String> keys = members.keySet();
            for (String k : keys) {
                WfData d = members.get(k);
                if (d == null)
                    continue;

                eles[i] = new BinaryBundle();
                eles[i].putString("wf_map_member_key", k);

                BinaryBundle bb = new BinaryBundle();
                d.storeTo(bb);
                eles[i].putObject("wf_map_member_val", bb);
                i++;
            }

            // Null members are skipped, so the array is trimmed to the count written, e.g. three
            // members with one null give two entries.
            if (i < eles.length)
                eles = Arrays.copyOf(eles, i);
            bundle.putObjectArray("wf_map_members", eles);
        }
    }

    @Override
    public String toQuotedString(ProcessInstance processInstance) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        Set<String> keys = members.keySet();
        for (String key : keys) {
            if (sb.length() > 1) {
                sb.append(",");
            }

            sb.append("\"").append(key).append("\"").append(":");
            WfData data = members.get(key);
            if (data != null) {
                if (data instanceof DataRef) {
                    WfData target = ((DataRef) data).resolveTarget(processInstance);
                    if (target != null)
                        sb.append(target.toQuotedString(processInstance));
                    else
                        sb.append("null");
                } else
                    sb.append(data.toQuotedString(processInstance));
            } else {
                // Unlike getName, a null member prints as null here, and keys are wrapped in
                // double quotes.
                sb.append("null");
            }
        }

        sb.append("}");
        return sb.toString();
    }
}
