/*
 * Wraps a long as workflow data of type 2, with a display mode in type3 that turns known codes
 * into readable labels in getName; toQuotedString always gives the plain number. Its comparisons
 * mirror DoubleValue: canConnect tests strictly less, canSwap strictly greater and canMerge exact
 * equality. Each accepts another LongValue, a Text parsed as a long, or a DoubleValue. The value,
 * display mode and optional name round-trip through a BinaryBundle.
 */
package workflow3;

import android.media.AudioManager;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.workflow3.ProcessInstance;
import workflow2.WfData;

public class LongValue extends WfData {
    public long value = 0;
    /**
     * Display mode:
     * 1: audio stream
     * 3: data type
     * 4: plugin
     * 5: icon setting
     */
    public int type3 = 0;

    public String name = null;


    public LongValue() {
        super(2);
    }

    public LongValue(long value) {
        super(2);
        this.value = value;
    }

    @Override
    public String getName() {
        // Audio mode maps the AudioManager stream constants; a stream it does not list falls
        // through to the plain number.
        if (type3 == 1) {
            if (value == AudioManager.STREAM_ALARM)
                return ResourceUtil.getString(StringResources.audio_type_alarm);
            else if (value == AudioManager.STREAM_MUSIC)
                return ResourceUtil.getString(StringResources.audio_type_music);
            else if (value == AudioManager.STREAM_RING)
                return ResourceUtil.getString(StringResources.audio_type_ring);
            else if (value == AudioManager.STREAM_VOICE_CALL)
                return ResourceUtil.getString(StringResources.audio_type_call);
            else if (value == AudioManager.STREAM_NOTIFICATION)
                return ResourceUtil.getString(StringResources.audio_type_notification);
        }else if (type3 == 3) {
            // Data type mode shows the name of the data type whose code is the value.
            return WfData.findDataType((int)value).name;
        }else if (type3 == 4) {
            if (value == 1) {
                return ResourceUtil.getString(StringResources.picture_plugin_name);
            } else if (value == 3) {
                return ResourceUtil.getString(StringResources.video_plugin_name);
            } else if (value == 2) {
                return ResourceUtil.getString(StringResources.music_plugin_name);
            }
        }else if (type3 == 5) {
            // Icon mode has a catch-all, so any value other than 1, 2 or 3, including 0, shows the
            // floating label.
            if (value == 3) {
                return ResourceUtil.getString(StringResources.disabled_app);
            } else if (value == 1) {
                return ResourceUtil.getString(StringResources.icon_setting_show_line);
            } else if (value == 2) {
                return ResourceUtil.getString(StringResources.icon_setting_hide_line);
            } else {
                return ResourceUtil.getString(StringResources.icon_setting_show_float);
            }
        }

        return value + "";
    }

    @Override
    public boolean canConnect(WfData data) {
        if (!matches(data)) {
            if (data.type == 1) {
                try {
                    // Text must parse as a whole number, so "3.5" throws and gives false. A
                    // DoubleValue is compared after widening, so 3 connects to 3.5.
                    long num = Long.parseLong(((Text) data).text);
                    return value < num;
                } catch (Exception e) {
                    return false;
                }
            } else if (data.type == 26) {
                return value < ((DoubleValue) data).value;
            }

            return false;
        }

        LongValue lv = (LongValue) data;
        return value < lv.value;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        Object value = bundle.get("wf_data_num_val", null);
        if (value instanceof Double) {
            // A stored Double is truncated toward zero, e.g. 2.9 loads as 2.
            this.value = ((Double) value).longValue();
        } else if (value instanceof Long) {
            this.value = (long) value;
        } else if (value instanceof Integer)
            this.value = (int) value;

        name = (String) bundle.get("wf_data_num_name", null);
        type3 = (int) bundle.get("wf_data_num_type", 0);

    }

    @Override
    public boolean canMerge(WfData data) {
        if (!matches(data)) {
            if (data.type == 1) {
                try {
                    long num = Long.parseLong(((Text) data).text);
                    return num == value;
                } catch (Exception e) {
                    return false;
                }
            } else if (data.type == 22 || data.type == 26) {
                // Types 22 and 26 decide through their own canMerge, so a LongValue 3 merges with
                // a DoubleValue 3.00000001 under that class's 1e-7 tolerance.
                return data.canMerge(this);
            }

            return false;
        }

        LongValue lv = (LongValue) data;
        return value == lv.value;
    }

    @Override
    public boolean canSwap(WfData data) {
        if (!matches(data)) {
            if (data.type == 1) {
                try {
                    long num = Long.parseLong(((Text) data).text);
                    return value > num;
                } catch (Exception e) {
                    return false;
                }
            } else if (data.type == 26) {
                return value > ((DoubleValue) data).value;
            }

            return false;
        }

        LongValue lv = (LongValue) data;
        return value > lv.value;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putLong("wf_data_num_val", value);
        if (!AndroidUtils.isEmpty(name)) {
            bundle.putString("wf_data_num_name", name);
        }
        // The display mode is always written, unlike the name, which is left out when empty.
        bundle.putInt("wf_data_num_type", type3);
    }

    @Override
    public String toQuotedString(ProcessInstance processInstance) {
        // Ignores type3, so an audio stream value still prints as its number.
        return  value + "";
    }
}
