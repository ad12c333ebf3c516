package callback;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts that a shared receiver forwards to it.
 */
public interface ReceiverCallback {
    void onReceive(Context context, Intent intent);
}
