/*
 * Resets the edit dialog's choices to the auto entry alone when a keyword lookup returns nothing,
 * selects index 0 and records it as initialChoice if none was stored yet. It runs on the main
 * thread, and the choice dialog opens only if the load was started by a click on the URL choice.
 */
package keyword.dialog;

import com.galnono.android.dialog.input.FVChoiceInput;

import app.talretro.StringIds;
import app.util2.ResourceUtil;

class EmptyKeywordsTask implements Runnable {
    final KeywordsLoadedListener listener;

    EmptyKeywordsTask(KeywordsLoadedListener keywordsLoadedListener) {
        this.listener = keywordsLoadedListener;
    }

    @Override
    public void run() {
        this.listener.dialog.titles.clear();
        this.listener.dialog.titles.add(ResourceUtil.getString(StringIds.auto));
        this.listener.dialog.urls.clear();
        this.listener.dialog.urls.add(ResourceUtil.getString(StringIds.auto));
        if (this.listener.dialog.initialChoice == -1) {
            this.listener.dialog.initialChoice = 0;
        }
        FVChoiceInput choiceInput = this.listener.dialog.urlChoice;
        KeywordEditDialog dialog = this.listener.dialog;
        choiceInput.setChoicesWithValues(dialog.titles, dialog.urls, 0, true);
        this.listener.dialog.urlChoice.setChoicesChangeListener(null);
        if (this.listener.showChoice) {
            this.listener.dialog.urlChoice.showChoiceDialog();
        }
    }
}
