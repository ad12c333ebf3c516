/*
 * Receives the value from the input dialog, stores it as the step's payload, turning null into the
 * empty value, and signals the waiting process.
 */
package app.workflow2;

import workflow2.WfData;
import workflow3.EmptyValue;

class ReadDataCallback implements callback.DataCallback {
    final ReadDataTask outer;

    ReadDataCallback(ReadDataTask readDataTask) {
        this.outer = readDataTask;
    }

    @Override
    public void onData(Object key, Object data) {
        if (data == null) {
            data = EmptyValue.instance;
        }
        outer.startNode.payload = (WfData) data;
        outer.process.signal(outer.signalId);
    }
}
