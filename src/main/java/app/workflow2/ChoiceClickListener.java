/*
 * Turns a tap on a row of the choice dialog into the step's payload, then wakes the waiting
 * workflow. A list source yields the item at the tapped index, a map source yields a key/value map
 * for the tapped key, and any other source yields the empty value.
 */
package app.workflow2;

import android.content.DialogInterface;

import com.galnono.android.dialog.ChoiceDialog;

import workflow3.EmptyValue;
import workflow3.ListValue;
import workflow3.MapValue;
import workflow3.Text;

class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ChoiceDialogTask outer;
    final ChoiceDialog dialog;

    ChoiceClickListener(ChoiceDialogTask outer, ChoiceDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (outer.data instanceof ListValue) {
            outer.startNode.payload = ((ListValue) outer.data).getItem(i);
        } else if (outer.data instanceof MapValue) {
            MapValue mapValue = new MapValue();
            mapValue.putMember("key", new Text((String) outer.choices.get(i)));
            mapValue.putMember("value", ((MapValue) outer.data).getMember((String) outer.choices.get(i)));
            outer.startNode.payload = mapValue;
        } else {
            outer.startNode.payload = EmptyValue.instance;
        }
        // The dismiss listener is cleared first, so this dismissal neither overwrites the payload
        // with the empty value nor signals a second time.
        dialog.setDismissListener(null);
        dialog.dismiss();
        outer.process.signal(outer.signalId);
    }
}
