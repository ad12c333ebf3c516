/*
 * ActivityHook whose attachActivity does nothing with the given activity.
 */
package app.activity.hook;

import android.app.Activity;

public class ActivityHandlerImpl extends ActivityHook {
   @Override
   public void attachActivity(Activity activity) {
   }
}
