/*
 * Rebuilds the edit dialog's parallel title and URL choice lists from a non-empty keyword lookup
 * result. The auto entry stays at index 0, so result i sits at choice i+1. It runs on the main
 * thread and detaches the choice listener while the choices are replaced. It then attaches a new
 * ChoiceChangeListener and syncs the title field with the first result.
 */
package keyword.dialog;

import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.keywords.KeywordResultItem;

import java.util.List;

import app.talretro.StringIds;
import app.util2.ResourceUtil;

class ApplyKeywordsTask implements Runnable {
    final KeywordsLoadedListener listener;
    final List list;

    ApplyKeywordsTask(KeywordsLoadedListener listener, List list) {
        this.listener = listener;
        this.list = list;
    }

    @Override
    public void run() {
        this.listener.dialog.titles.clear();
        this.listener.dialog.titles.add(ResourceUtil.getString(StringIds.auto));
        this.listener.dialog.urls.clear();
        this.listener.dialog.urls.add(ResourceUtil.getString(StringIds.auto));
        for (KeywordResultItem item : (List<KeywordResultItem>) this.list) {
            this.listener.dialog.titles.add(item.getTitle());
            this.listener.dialog.urls.add(item.toUrl());
        }

        this.listener.dialog.urlChoice.setChoicesChangeListener(null);
        int index = 0;
        // A hidden first result is preselected at choice 1; otherwise choice 0, the auto entry, is
        // selected.
        if (((KeywordResultItem) this.list.get(0)).hidden) {
            index = 1;
        }
        // initialChoice keeps only the first loaded selection, which the positive button later
        // compares with the current one.
        if (this.listener.dialog.initialChoice == -1) {
            this.listener.dialog.initialChoice = index;
        }
        FVChoiceInput choiceInput = this.listener.dialog.urlChoice;
        KeywordEditDialog dialog = this.listener.dialog;
        choiceInput.setChoicesWithValues(dialog.titles, dialog.urls, index, true);
        this.listener.dialog.urlChoice.setChoicesChangeListener(new ChoiceChangeListener(this));
        // The title field is enabled and filled only when the first result is hidden, matching the
        // preselected choice.
        this.listener.dialog.titleInput.setEnabled(((KeywordResultItem) this.list.get(0)).hidden);
        if (((KeywordResultItem) this.list.get(0)).hidden) {
            this.listener.dialog.titleInput.setInputValue(((KeywordResultItem) this.list.get(0)).getTitle());
        }
        if (this.listener.showChoice) {
            this.listener.dialog.urlChoice.showChoiceDialog();
        }
    }
}
