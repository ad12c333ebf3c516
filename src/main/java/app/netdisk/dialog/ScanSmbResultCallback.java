package app.netdisk.dialog;

import callback.DataCallback;
import app.smb.SmbSearchDialog;

/**
 * Receives the SMB server the user picked from the scan dialog and re-opens
 * {@link ServerTypeDialog#showSmbDialog} prefilled with that server.
 */
class ScanSmbResultCallback implements DataCallback {

    final ScanSmbClickListener listener;
    final SmbSearchDialog searchDialog;

    ScanSmbResultCallback(ScanSmbClickListener listener, SmbSearchDialog searchDialog) {
        this.listener = listener;
        this.searchDialog = searchDialog;
    }

    @Override
    public void onData(Object vName, Object vHost) {
        searchDialog.dismiss();
        // Both values are cast to String; any other type throws ClassCastException.
        String bindName = (String) vName;
        String host = (String) vHost;
        // A null existing name opens it as a new connection, so the prefill and the scan button
        // apply.
        ServerTypeDialog.showSmbDialog(null, bindName, host,
                listener.taskContext, listener.onSaved);
    }
}
