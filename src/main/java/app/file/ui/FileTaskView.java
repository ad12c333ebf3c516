/*
 * Lets callers attach and detach PathActionListener load listeners on the page's content widget,
 * which must already exist when either method runs.
 */
package app.file.ui;

import android.content.Context;

import app.browser.PathActionListener;

public class FileTaskView extends FileBrowsePage {
    public FileTaskView(Context context) {
        super(context);
    }
    
    public void addTaskListener(PathActionListener listnr) {
        contentWidget.addLoadListener(listnr);
    }
    
    public void removeTaskListener(PathActionListener listnr) {
        contentWidget.removeLoadListener(listnr);
    }
}
