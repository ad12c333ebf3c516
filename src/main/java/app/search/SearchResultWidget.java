/*
 * Result list for FileSearchPage that adds a deep folder search on top of the keyword filter. A
 * keyword change filters the list, stops any running DeepSearchTask and schedules SearchRunnable
 * to run 500 ms later. That runnable calls startFolderSearch, which starts a task only when the
 * current folder is a LocalSearchAllSource. The task reports result batches through ResultListener
 * and status changes through TaskListener.
 */
package app.search;

import android.content.Context;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;

import app.backup.FileActions;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.source.LocalSearchAllSource;
import app.task.DeepSearchTask;
import app.util2.AndroidUtils;

class SearchResultWidget extends PinnedSectionWidget {
    /**
     * Owning page; ResultUpdateRunnable uses it to check whether the search is still active.
     */
    final FileSearchPage page;
    /**
     * A single runnable instance is kept so removeCallbacks can cancel the pending search.
     */
    private Runnable pendingSearch = new SearchRunnable(this);

    SearchResultWidget(FileSearchPage page, Context context) {
        super(context);
        this.page = page;
    }

    final void startFolderSearch(String keyword) {
        // Blank keywords, and any folder other than the whole-storage source, skip the deep
        // search.
        if (AndroidUtils.isBlank(keyword) || !(fileLoader.getCurrentFolder() instanceof LocalSearchAllSource)) {
            return;
        }
        DeepSearchTask task = new DeepSearchTask(this.dataList, keyword);
        task.start(true, false);
        task.setListener(new ResultListener(this));
        task.addTaskStatusChangeListener(new TaskListener(this));
    }

    /**
     * Keywords are compared ignoring case, so ab and AB count as the same keyword.
     */
    @Override
    public void filterByKeyword(String keyword) {
        // Skip refresh when keyword is unchanged.
        if (!AndroidUtils.equalsIgnoreCaseNullable(keyword, keywordFilter.getKeyword())) {
            super.filterByKeyword(keyword);

            if (DeepSearchTask.isRunning()) {
                DeepSearchTask.stopRunning();
            }

            // Debounce the deep search.
            FooApp.mainHandler.removeCallbacks(pendingSearch);
            // SearchRunnable reads the keyword when it fires, so typing ab and then abc within 500
            // ms runs a single search, for abc.
            FooApp.mainHandler.postDelayed(pendingSearch, 500L);
            return;
        }
        // An unchanged blank keyword reloads the list instead of filtering it.
        if (AndroidUtils.isBlank(keyword)) {
            refreshList(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending search and stops the task so neither runs against a destroyed view.
        FooApp.mainHandler.removeCallbacks(pendingSearch);
        if (DeepSearchTask.isRunning()) {
            DeepSearchTask.stopRunning();
        }
    }

    @Override
    protected void dispatchItemClick(ExtraItem item) {
        onResultItemClick((FileItem2) item);
    }

    /**
     * Folders open through FileActions; other items take the default click handling.
     */
    protected void onResultItemClick(FileItem2 item) {
        if(item.isDirectory2()) {
            FileActions.openWithType("folder", item.getLocation());
            return;
        }
        super.dispatchItemClick(item);
    }

    /**
     * Package-access getter used by TaskListener.
     */
    app.browser.LifecycleCallback getStateListener() {
        return stateListener;
    }

    String getKeyword() {
        return keywordFilter.getKeyword();
    }
}
