/*
 * Describes a broadcast intent with an action, mime type, data url, display name and an extras
 * map. getCommonIntents builds a cached catalog from resource arrays and turns the headset plug-in
 * and plug-out pseudo-actions into one real action with a state extra. canMerge matches actions
 * ignoring case and requires each extra on one side to merge with the value under the same key on
 * the other side; reversed picks which side supplies the required extras. getChild and setChild
 * reach the four fields by index, and storeTo and loadFrom persist them with the extras as a
 * nested bundle.
 */
package workflow3;

import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceIds2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WfData;

public class BroadcastItem extends WfData {
    public String action;
    public String url;
    public String mimeType;
    public String name;
    /**
     * When false, this item's extras must all appear in the other item's extras; when true, the
     * roles are swapped.
     */
    public boolean reversed = false;
    public MapValue extras;

    /**
     * Filled on the first call to getCommonIntents and returned as is afterwards.
     */
    private static ArrayList cachedIntents;
    /**
     * Order matches the indices of getChild and setChild: action, mime type, data url, extras.
     */
    public static Option[] attributes = new Option[4];
    static {
        Option o = new Option();
        o.value = 1;
        o.label = "action";
        attributes[0] = o;

        o = new Option();
        o.value = 1;
        o.label = "mime type";
        attributes[1] = o;

        o = new Option();
        o.value = 1;
        o.label = "data";
        attributes[2] = o;

        o = new Option();
        o.value = 10;
        o.label = "extras";
        attributes[3] = o;
    }

    /**
     * The same list is returned on every later call, so a caller's changes to it persist. The two
     * resource arrays are read pairwise by index, so the names array needs at least as many
     * entries as the values array.
     */
    public static List getCommonIntents() {
        if (null != cachedIntents) {
            return cachedIntents;
        }

        cachedIntents = new ArrayList();
        String[] intentValues = ResourceUtil.getStringArray2(ResourceIds2.common_intent_values);
        String[] intentNames = ResourceUtil.getStringArray2(ResourceIds2.common_intent_names);
        for(int i=0; i<intentValues.length; i++){
            BroadcastItem bi = new BroadcastItem();
            bi.action = intentValues[i];
            bi.name = intentNames[i];
            // For example HEADSET_PLUG_IN becomes HEADSET_PLUG with extras {state: 1}, and
            // HEADSET_PLUG_OUT becomes the same action with state 0.
            if (bi.action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG_IN") || bi.action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG_OUT")) {
                int state = bi.action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG_IN") ? 1 : 0;
                bi.action = "android.intent.action.HEADSET_PLUG";
                bi.extras = new MapValue();
                bi.extras.putMember("state", new LongValue(state));
            }
            cachedIntents.add(bi);
        }

        // Two phone-state entries follow the resource list, told apart only by their state extra:
        // ringing or idle.
        BroadcastItem bi = new BroadcastItem();
        bi.name=ResourceUtil.getString(StringResources.call_state_ringing);
        bi.action = "android.intent.action.PHONE_STATE";
        bi.extras = new MapValue();
        bi.extras.putMember("state", new Text(TelephonyManager.EXTRA_STATE_RINGING));
        cachedIntents.add(bi);

        bi = new BroadcastItem();
        bi.name=ResourceUtil.getString(StringResources.call_end);
        bi.action = "android.intent.action.PHONE_STATE";
        bi.extras = new MapValue();
        bi.extras.putMember("state", new Text(TelephonyManager.EXTRA_STATE_IDLE));
        cachedIntents.add(bi);

        return cachedIntents;
    }

    @Override
    public boolean acceptsChild(WfData data) {
        return false;
    }


    @Override
    public boolean canMerge(WfData data) {
        if (!this.matches(data)) {
            if (data.type == 1) {
                Text text = (Text) data;

                // Only text with textType 6 is compared. A headset pseudo-action matches when this
                // item's state extra merges with 1 or 0; otherwise the text must equal the action
                // ignoring case.
                if (text.textType == 6) {
                    if ("android.intent.action.HEADSET_PLUG_IN".equals(text.text) && isPlugged()) {
                        return true;
                    } else if ("android.intent.action.HEADSET_PLUG_OUT".equals(text.text) && isUnplugged()) {
                        return true;
                    }
                    return this.action.equalsIgnoreCase(text.text);
                }

            }
            return false;
        }

        BroadcastItem bi = (BroadcastItem) data;
        boolean actionEqual = this.action.equalsIgnoreCase(bi.action);
        if (actionEqual) {
            MapValue extraA = null;
            MapValue extraB = null;
            if (!reversed) {
                extraA = this.extras;
                extraB = bi.extras;
            } else {
                extraA = bi.extras;
                extraB = this.extras;
            }

            // Each non-null extra on side A needs a value under the same key on side B that merges
            // with it, while B may carry extra keys. For example A {state:1} merges with B
            // {state:1, name:"h"} but not with B {} or B {state:0}.
            if (extraA != null && extraA.memberCount() > 0) {
                Iterator it = extraA.members.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    WfData wfA = extraA.members.get(key);
                    WfData wfB = extraB == null ? null : extraB.members.get(key);
                    if (wfA == null)
                        continue;
                    if (wfB == null) {
                        return false;
                    }
                    if (!wfA.canMerge(wfB)) {
                        return false;
                    }
                }
            }
        }

        // When the actions differ, the extras are never examined.
        return actionEqual;
    }

    /**
     * Holds when the state extra merges with 0; it is false when there are no extras or no state
     * key. isPlugged does the same with 1.
     */
    public boolean isUnplugged() {
        WfData unplugged = extras == null ? null : extras.getMember("state");
        return unplugged != null && unplugged.canMerge(new LongValue(0));
    }

    public boolean isPlugged() {
        WfData plugged = extras == null ? null : extras.getMember("state");
        return plugged != null && plugged.canMerge(new LongValue(1));
    }

    public BroadcastItem() {
        super(9);
    }

    @Override
    public String getName() {
        // Falls back from the display name to the action, then to an empty string.
        if (!AndroidUtils.isEmpty(this.name))
            return this.name;
        return this.action == null ? "" : this.action;
    }

    @Override
    public WfData getChild(int idx) {
        if (idx == 0) {
            return new Text(action);
        } else if (idx == 1) {
            return new Text(mimeType);
        } else if (idx == 2) {
            return new Text(url);
        } else if (idx == 3) {
            // Hands out the map itself, so changes made through the result change this item.
            return extras;
        }
        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bb) {
        super.loadFrom(bb);
        action = (String) bb.get("wf_data_broadcast_action", null);
        mimeType = (String) bb.get("wf_data_broadcast_mimetype", null);
        url = (String) bb.get("wf_data_broadcast_url", null);
        name = (String) bb.get("wf_data_broadcast_name", null);
        // The nested bundle is rebuilt through WfData.createFromData and cast to MapValue.
        BinaryBundle extra = (BinaryBundle) bb.get("wf_data_broadcast_extra", null);
        if (extra != null)
            extras = (MapValue) WfData.createFromData(extra);
    }

    @Override
    public void storeTo(BinaryBundle bb) {
        super.storeTo(bb);
        bb.putString("wf_data_broadcast_action", action);
        // The action is always written, but the optional fields only when non-empty; their absent
        // keys load back as null.
        if (!AndroidUtils.isEmpty(mimeType))
            bb.putString("wf_data_broadcast_mimetype", mimeType);
        if (!AndroidUtils.isEmpty(url))
            bb.putString("wf_data_broadcast_url", url);
        if (!AndroidUtils.isEmpty(name))
            bb.putString("wf_data_broadcast_name", name);
        if (extras != null) {
            BinaryBundle extra = new BinaryBundle();
            extras.storeTo(extra);
            bb.putObject("wf_data_broadcast_extra", extra);
        }
    }

    @Override
    public void setChild(int idx, WfData child) {
        // A child of the wrong kind or an unknown index is ignored.
        if (idx == 0 && child instanceof Text) {
            action = ((Text)child).text;
        } else if (idx == 1 && child instanceof Text) {
            mimeType = ((Text)child).text;
        } else if (idx == 2 && child instanceof Text) {
            url = ((Text)child).text;
        } else if (idx == 3 && child instanceof MapValue) {
            extras = (MapValue)child;
        }
    }

}
