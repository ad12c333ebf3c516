/*
 * Path into nested workflow data: resolve follows getChild through each stored index in order,
 * then optionally reads one key from a map, and save and load persist that path.
 */
package workflow3;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import workflow2.WfData;

public class ValueAccessor {

    // Child indices followed in order, then an optional map key
    public List indices;
    public String key;

    /**
     * Returns null for null input or when any step yields null. With a key, the final value is
     * cast to MapValue; for example indices [3] with key "state" on a BroadcastItem reads the
     * state member of its extras.
     */
    public WfData resolve(WfData wfData) {
        if (wfData == null) {
            return null;
        }

        if (indices != null) {
            for (int idx = 0; idx < indices.size(); idx++) {
                wfData = wfData.getChild((int) indices.get(idx));
                if (wfData == null) {
                    return null;
                }
            }
        }

        return AndroidUtils.isEmpty(key) ? wfData : ((MapValue) wfData).getMember(key);
    }


    public void load(BinaryBundle bb) {
        int idxNum = (Integer) bb.get("wf_data_accessor_number", 0);
        if (idxNum > 0) {
            indices = new ArrayList();
            byte[] idx = (byte[]) bb.get("wf_data_accessor_idx", null);
            for (int i = 0; i < idx.length; i++) {
                indices.add((int)idx[i]);
            }
        }

        key = (String) bb.get("wf_data_accessor_key", null);
    }

    public void save(BinaryBundle bb) {
        // The count is written even when zero, so load can tell that there is no index array to
        // read.
        bb.putInt("wf_data_accessor_number", indices == null ? 0 : indices.size());

        if (indices != null && indices.size() > 0) {
            byte[] idx = new byte[indices.size()];
            for (int i = 0; i < idx.length; i++) {
                // Each index is stored as one byte, so only values from -128 to 127 come back
                // unchanged.
                idx[i] = (byte)(int)indices.get(i);
            }
            bb.putByteArray("wf_data_accessor_idx", idx);
        }

        if (!AndroidUtils.isEmpty(key)) {
            bb.putString("wf_data_accessor_key", key);
        }
    }

}
