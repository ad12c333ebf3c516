/*
 * Collects the name, URL, group and favorite flag for a new search engine in a dialog. init
 * inflates the themed layout and finds the four inputs. It tags the name and URL inputs with 1 and
 * 2, so one shared focus listener can run the matching check when either field loses focus. It
 * also fills the group choices from SearchManager's group names, with the first one selected.
 * validInput runs both checks, and the getters read the values back. getType turns the selected
 * position into an entry of the group key list, so group names and keys must stay in the same
 * order.
 */
package app.search3;

import android.view.LayoutInflater;
import android.content.Context;
import android.view.View;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AddSearchEngineDialog extends StandardDialog {
    FVEditInput nameInput;
    FVEditInput urlInput;
    FVChoiceInput typeInput;
    FVCheckboxInput favoriteInput;

    // validates the input that lost focus; the view tag tells which one it is
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                return;
            }
            Object idObj = view.getTag();
            if (idObj == null) {
                return;
            }
            // The tags set in init are the Integers 1 and 2, and any other id is ignored.
            int id = (Integer) idObj;
            if (id == 1) {
                validName();
            } else if (id == 2) {
                validUrl();
            }
        }
    };

    public AddSearchEngineDialog(Context context, String tag, TaskContext tc) {
        super(context, tag, tc);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater mThemeInflater = ThemeLayoutInflater.from(context);
        View contentView = mThemeInflater.inflate(R.layout.add_search_engine, null);
        setBodyView(contentView);

        nameInput = (FVEditInput) contentView.findViewById(R.id.add_search_engine_dlg_name);
        urlInput = (FVEditInput) contentView.findViewById(R.id.add_search_engine_dlg_url);
        typeInput = (FVChoiceInput) contentView.findViewById(R.id.add_search_engine_dlg_type);
        favoriteInput = (FVCheckboxInput) contentView.findViewById(R.id.add_search_engine_dlg_favorite);
        favoriteInput.setText(ResourceUtil.getFormattedString(StringResources.add_to, ResourceUtil.getString(StringResources.favorite)));
        favoriteInput.setChecked(true);

        nameInput.setTag(1);
        nameInput.setFocusChangeListener(focusListener);
        urlInput.setTag(2);
        urlInput.setFocusChangeListener(focusListener);
        // The name field takes focus first, so leaving it is what first runs validName.
        nameInput.requestFocus();

        // The names are copied into a new list before being handed to setChoices, with index 0
        // preselected.
        List<String> groups = new ArrayList<String>();
        groups.addAll(SearchManager.getInstance().getGroupNames());
        typeInput.setChoices(groups, 0);
    }

    private boolean validUrl() {
        String url = urlInput.getInputValue();
        if (AndroidUtils.isEmpty(url)) {
            urlInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        if (!url.contains("://")) {
            urlInput.setErrorText(ResourceUtil.getString(StringResources.format_error));
            return false;
        }

        if (!url.contains("####")) {
            urlInput.setErrorText(ResourceUtil.getString(StringResources.format_error));
            return false;
        }

        return true;
    }

    private boolean validName() {
        // Duplicates are checked only against enabled engines, so a name matching a disabled
        // engine is accepted.
        List<SearchEngine> engines = SearchManager.getInstance().getEnabledEngines();
        String name = nameInput.getInputValue();
        if (AndroidUtils.isEmpty(name)) {
            nameInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        // With no enabled engines, any non-empty name is accepted and an earlier error message is
        // cleared.
        if (engines == null || engines.size() == 0) {
            nameInput.setErrorText("");
            return true;
        }
        for (int i = 0; i < engines.size(); i++) {
            // The match ignores case and checks both the raw and the localized name, so "google"
            // collides with an engine shown as "Google".
            if (name.equalsIgnoreCase(engines.get(i).getRawName()) || name.equalsIgnoreCase(engines.get(i).getName())) {
                nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
                return false;
            }
        }

        return true;
    }

    public boolean isFavorite() {
        return favoriteInput.isChecked();
    }

    public String getName() {
        return nameInput.getInputValue();
    }

    public String getType() {
        try {
            List<String> groups = SearchManager.getInstance().getGroupKeys();
            // The selected index is used directly as a position in the key list; an index outside
            // it throws, and the catch then returns "web".
            return groups.get(typeInput.getSelectedIndex());
        } catch (Exception e) {
            e.printStackTrace();
            return "web";
        }
    }

    public String getUrl() {
        return urlInput.getInputValue();
    }

    public boolean validInput() {
        // Because && short-circuits, the URL is not checked and gets no error text while the name
        // is invalid.
        return validName() && validUrl();
    }
}
