/*
 * Keeps the dialog's title field in step with the URL choice: index 0, the auto entry, disables
 * the field, and any other index enables it, while the field always receives the title at the
 * chosen index.
 */
package keyword.dialog;

import callback.ChoicesChangeListener;

class ChoiceChangeListener implements ChoicesChangeListener {
    final ApplyKeywordsTask applyTask;

    ChoiceChangeListener(ApplyKeywordsTask a) {
        this.applyTask = a;
    }

    @Override
    public void onChoiceChanged(int index, Object value) {
        ApplyKeywordsTask task = this.applyTask;
        task.listener.dialog.titleInput.setEnabled(index != 0);
        ApplyKeywordsTask sameTask = this.applyTask;
        sameTask.listener.dialog.titleInput.setInputValue((CharSequence) sameTask.listener.dialog.titles.get(index));
    }
}
