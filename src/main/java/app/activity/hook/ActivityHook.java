/*
 * Factory for activity hooks: create ignores the context and always returns a new
 * ActivityHandlerImpl.
 */
package app.activity.hook;

import android.app.Activity;
import android.content.Context;

public abstract class ActivityHook {
   public static ActivityHook create(Context context) {
      return new ActivityHandlerImpl();
   }

   public abstract void attachActivity(Activity activity);
}
