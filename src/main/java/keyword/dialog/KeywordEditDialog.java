/*
 * Lets the user name a keyword, choose which tagged URL it opens by default and edit that URL's
 * title. Typing in the keyword field schedules a debounced lookup through searchKeyword, whose
 * KeywordsLoadedListener posts a task that fills titles and urls. Clicking the URL choice
 * validates the keyword and then loads or shows the choices. The wrapped positive button validates
 * again, updates the icon, default URL mapping and URL title through KeywordList, and only then
 * calls the caller's listener.
 */
package keyword.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.NewTagUrlDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.keywords.KeywordList;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class KeywordEditDialog extends com.galnono.android.dialog.StandardDialog {

    private FVEditInput keywordInput;
    FVEditInput titleInput;
    FVChoiceInput urlChoice;
    boolean allowOverwrite = false;
    String originalKeyword = null;
    TaskContext owner = null;
    /**
     * Selection index from the first load of choices; stays -1 until a load task records it.
     */
    int initialChoice = -1;
    /**
     * Looks up the current keyword without opening the choice dialog; the text watcher posts it
     * with a delay.
     */
    private Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            searchKeyword(getKeyword(), false);
        }
    };
    /**
     * Parallel lists: entry i of titles labels entry i of urls, and index 0 holds the auto label
     * in both.
     */
    List titles = new ArrayList();
    List urls = new ArrayList();

    public KeywordEditDialog(Context context, String keyword, boolean allowOverwrite, boolean editable, TaskContext taskContext) {
        super(context, ResourceUtil.getString(StringIds.search_keywords), null, taskContext);
        this.allowOverwrite = allowOverwrite;
        originalKeyword = keyword;
        owner = taskContext;

        View keywordCreatedView = ThemeLayoutInflater.from(context).inflate(R.layout.create_keywords, null);
        setBodyView(keywordCreatedView);
        keywordInput = (FVEditInput) keywordCreatedView.findViewById(R.id.keyword);
        titleInput = (FVEditInput) keywordCreatedView.findViewById(R.id.title);
        if (!editable) {
            keywordInput.setEnabled(false);
        }

        urlChoice = (FVChoiceInput) keywordCreatedView.findViewById(R.id.default_url);
        // Every branch returns true. An empty keyword shows an error, and so does a reserved one
        // unless it is the unchanged original while overwriting is allowed; only a valid keyword
        // loads the choices.
        urlChoice.setOnChoiceClickListener(() -> {
            final String currentKeyword = getKeyword();
            if (TextUtils.isEmpty(currentKeyword)) {
                keywordInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
                return true;
            } else if (!(allowOverwrite && currentKeyword.equals(keyword)) && AndroidUtils.isKeywordReserved(currentKeyword)) {
                keywordInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
                return true;
            } else {
                urlChoice.setChoicesDialogTitle(ResourceUtil.getString(StringIds.menu_open_always_with));
                searchKeyword(currentKeyword, true);
                return true;
            }
        });

        urlChoice.setTitleAction(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new), new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-URL dialog is prefilled with the raw keyword text; on confirm, the URL
                // is tagged with the trimmed, lowercased keyword and appended to the choice input.
                final NewTagUrlDialog dlg = new NewTagUrlDialog(FooApp.context, keywordInput.getInputValue(), null, null, false, true, owner);
                dlg.setDefaultNegativeButton();
                dlg.setPositiveButton(StringIds.action_new, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!dlg.validInput())
                            return;

                        String title = dlg.getTitle();
                        String url = dlg.getAddress();

                        List<String> keywordList = new ArrayList<String>();
                        keywordList.add(getKeyword().toLowerCase());

                        KeywordList.tagUrl(keywordList, null, url, title);
                        dlg.dismiss();
                        urlChoice.addChoice(title, url);
                    }
                });

                dlg.show();
            }
        });

        keywordInput.setTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty title field is cleared and disabled on each keyword edit.
                if (AndroidUtils.isEmpty(titleInput.getInputValue())) {
                    titleInput.setInputValue("");
                    titleInput.setEnabled(false);
                }
                // Removing the pending search before reposting it debounces typing: with
                // keystrokes 100 ms apart, only the last one leads to a lookup, 400 ms after it.
                FooApp.mainHandler.removeCallbacks(searchTask);
                FooApp.mainHandler.postDelayed(searchTask, 400);
            }
        });
        titleInput.setEnabled(false);

        // Without an initial keyword the lookup runs at once for the current field value; with
        // one, the keyword is put into the field.
        if (keyword != null) {
            keywordInput.setInputValue(keyword);
        } else {
            searchTask.run();
        }
    }

    /**
     * Loads the URLs tagged with the keyword into the URL choices.
     * If choices are already loaded and showChoice is set, only shows the choice dialog.
     * @param keyword
     * @param showChoice
     */
    private void searchKeyword(String keyword, boolean showChoice) {
        // Once choices are loaded, a click only reopens the choice dialog; otherwise a lookup
        // starts and the listener fills the lists.
        if (titles.size() > 0 && showChoice) {
            urlChoice.showChoiceDialog();
            return;
        }
        KeywordList.getKeyWordInfo(keyword, 100, 1, new KeywordsLoadedListener(this, showChoice), true);
    }

    public String getKeyword() {
        // Leading and trailing spaces are dropped, so " news " and "news" name the same keyword.
        return keywordInput.getInputValue().trim();
    }

    @Override
    public void setPositiveButton(int resId, final View.OnClickListener l) {
        super.setPositiveButton(resId, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String keyword = getKeyword();
                if (TextUtils.isEmpty(keyword)) {
                    keywordInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
                    return;
                }
                // The trimmed text is compared case-sensitively with the keyword the dialog was
                // opened with.
                boolean editingOriginalKeyword = keyword.equals(originalKeyword);

                if (!(allowOverwrite && editingOriginalKeyword) && AndroidUtils.isKeywordReserved(keyword)) {
                    keywordInput.setErrorText(ResourceUtil.getString(StringIds.already_exists));
                    return;
                }
                // The original keyword's icon is removed when the keyword is renamed, or when it
                // is kept but the selection differs from initialChoice; keeping "news" and moving
                // from choice 0 to choice 2 deletes its icon.
                if (!AndroidUtils.isEmpty(originalKeyword)) {
                    if (editingOriginalKeyword) {
                        if (initialChoice != urlChoice.getSelectedIndex()) {
                            KeywordPlugin.deleteKeywordIcon(originalKeyword);
                        }
                    } else {
                        KeywordPlugin.deleteKeywordIcon(originalKeyword);
                    }
                }

                // Choice 0 clears the original keyword's default URL; any other choice maps the
                // lowercased keyword to the selected URL.
                if (urlChoice.getSelectedIndex() == 0) {
                    // auto
                    if (!AndroidUtils.isEmpty(originalKeyword)) {
                        KeywordList.clearDefaultUrlOfTag(originalKeyword);
                    }
                } else {
                    String keywordLower = keyword.toLowerCase();
                    KeywordList.setDefaultKeyUrlMapping(keywordLower, (String) urls.get(urlChoice.getSelectedIndex()));

                    String selectedTitle = (String) titles.get(urlChoice.getSelectedIndex());
                    // The URL's stored title is rewritten only when the user changed it from the
                    // listed title.
                    if (!titleInput.getInputValue().equals(selectedTitle)) {
                        KeywordList.setUrlTitle((String) urls.get(urlChoice.getSelectedIndex()), titleInput.getInputValue());
                    }
                }

                // The caller's listener runs only after all checks pass and the keyword data is
                // written.
                if (l != null)
                    l.onClick(v);
            }
        });
    }
}
