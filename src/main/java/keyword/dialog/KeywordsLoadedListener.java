/*
 * Receives a keyword lookup result for KeywordEditDialog and posts the matching update to the main
 * thread: EmptyKeywordsTask for a null or empty list, ApplyKeywordsTask otherwise.
 * ApplyKeywordsTask reads the first element, so it is used only when one exists. showChoice tells
 * the posted task whether to open the choice dialog afterwards.
 */
package keyword.dialog;

import com.galnono.android.FooApp;
import com.galnono.android.keywords.KeywordList;

import java.util.List;

class KeywordsLoadedListener implements KeywordList.OnGetKeywordDoneListener {
    final KeywordEditDialog dialog;
    final boolean showChoice;

    KeywordsLoadedListener(KeywordEditDialog keywordEditDialog, boolean showCh) {
        this.dialog = keywordEditDialog;
        this.showChoice = showCh;
    }

    @Override
    public void onKeywordGotten(final List list) {
        ApplyKeywordsTask applyKeywordsTask;
        if (list == null) {
            EmptyKeywordsTask emptyKeywordsTask = new EmptyKeywordsTask(this);
            FooApp.mainHandler.post(emptyKeywordsTask);
            return;
        }
        int size = list.size();
        if (size <= 0) {
            EmptyKeywordsTask emptyKeywordsTask2 = new EmptyKeywordsTask(this);
            FooApp.mainHandler.post(emptyKeywordsTask2);
            return;
        }
        applyKeywordsTask = new ApplyKeywordsTask(this, list);
        FooApp.mainHandler.post(applyKeywordsTask);
    }
}
