// Stand-in for the in-app review library's manager (not served): there is no app store on this host, so a
// review request fails and launching a review ends at once without showing anything.
package y6;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class c_2 {
    /** Asks the store for a review handle. */
    public Task<b_2> b() {
        return Task.finished(null, new IllegalStateException("no app store to review in"));
    }

    /** Shows the review flow for a handle. */
    public Task<Void> a(Activity activity, b_2 review) {
        return Task.finished(null, null);
    }
}
