package task;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Starts an intent once the screen is unlocked, held in FooApp.taskStarter.
 */
public interface TaskStarter {
    void startAfterUnlock(Intent intent, ArrayList<String> sameTypeFileList);
}
