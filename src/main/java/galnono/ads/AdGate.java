/*
 * Contract for showing ads in a container or at a position, recording shown ads, and querying ad
 * state.
 */
package galnono.ads;

import android.view.ViewGroup;

public interface AdGate {

    boolean showAdInGroup(ViewGroup parent, int instanceIndex, int adType, boolean force);

    boolean showAdAtPosition(int adType, int index);

    void onAdShown(int instanceIndex);

    long getLastShownTime(int instanceIndex);

    boolean hasAdFor(int adType, int index);
}
