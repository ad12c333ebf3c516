/*
 * A string value used as workflow data, with a textType that selects how getName turns the string
 * into a display label. Matching and merging compare the strings when matches accepts the other
 * value, and otherwise hand the check to the other value with this one as argument. canConnect and
 * canSwap compare the two values as numbers when both convert to doubles. loadFrom and storeTo
 * persist the text, its type and a cached name.
 */
package workflow3;

import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import workflow.TaskUtils;
import workflow2.WfData;

public class Text extends WfData {
    public String text;
    public int textType = 0;
    public String textName;

    public Text() {
        super(1);
    }

    public Text(String txt) {
        super(1);
        text = txt;
    }

    @Override
    public boolean acceptsChild(WfData child) {
        // When matches does not hold, the check is reversed so the other data type decides;
        // otherwise the child is treated as Text and tried as a substring and then as a regular
        // expression.
        if (!matches(child)) {
            return child.acceptsChild(this);
        } else {
            try {
                return text.contains(((Text) child).text) || text.matches(((Text) child).text);
            } catch (Exception ex) {
                //ignore
            }
        }
        return false;
    }


    @Override
    public String getName() {
        // Any exception from the lookups falls through to returning the raw text.
        try {
            // textType 1: search engine, 3: translate engine, 6: intent, 12: input method id
            if (textType == 1 && !AndroidUtils.isEmpty(text)) {
                String name = SearchManager.getInstance().getEngineName(text);
                if (!AndroidUtils.isEmpty(name))
                    return name;
            } else if (textType == 3 && !AndroidUtils.isEmpty(text)) {
                String name = SearchManager.getInstance().getTranslateEngine(text).getName();
                if (!AndroidUtils.isEmpty(name))
                    return name;
            } else if (textType == 6) {
                String name = TaskUtils.resolveIntentName(text);
                if (!AndroidUtils.isEmpty(name))
                    return name;
            } else if (textType == 12) {
                if (!AndroidUtils.isEmpty(textName))
                    return textName;
                // The input method label is cached in textName, so later calls skip the lookup,
                // and storeTo persists it.
                textName = AndroidUtils.getInputMethodLabel(text);
                if (!AndroidUtils.isEmpty(textName))
                    return textName;
            }
        } catch (Exception e) {
            //ignore
        }

        return text;
    }

    @Override
    public boolean canConnect(WfData data) {
        Double v = TaskUtils.toDouble(this);
        if (v != null) {
            Double dv = TaskUtils.toDouble(data);
            // For "3" against "5" this gives true; for non-numeric values the base class decides.
            if (dv != null)
                return  v < dv;
        }
        return super.canConnect(data);
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        this.text = (String) bundle.get("wf_data_text_val", null);
        this.textType = (int) bundle.get("wf_data_text_type", 0);
        this.textName = (String) bundle.get("wf_data_text_name", null);
    }

    @Override
    public boolean canMerge(WfData data) {
        if (!matches(data)) {
            return data.canMerge(this);
        } else {
            // A null text never merges, even with another null text.
            return text != null && text.equalsIgnoreCase(((Text) data).text);
        }
    }

    @Override
    public boolean canSwap(WfData data) {
        Double v = TaskUtils.toDouble(this);
        if (v != null) {
            Double dv = TaskUtils.toDouble(data);
            // The reverse of canConnect: "5" against "3" gives true.
            if (dv != null)
                return  v > dv;
        }

        return super.canSwap(data);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putString("wf_data_text_val", this.text);
        bundle.putInt("wf_data_text_type", this.textType);
        // An empty name is not written, and loadFrom then reads it back as null.
        if (!AndroidUtils.isEmpty(textName))
            bundle.putString("wf_data_text_name", this.textName);
    }


}
