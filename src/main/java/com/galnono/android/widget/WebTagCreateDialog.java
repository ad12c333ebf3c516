/*
 * Builds a dialog that edits up to three tags, either for a plain list handed in by the caller or
 * for a URL or folder whose tags, title and like state come from KeywordList. The current tags sit
 * in one tag group and suggestions in a second, checkable group. Typing, deleting, suggestion
 * clicks and app picks all go through addTag and removeTag, which rewrite currentTags and redraw
 * it, while toggleChecked keeps the suggestion checks in step. On confirm, the URL variants diff
 * currentTags against originalTags ignoring case and send only the differences to
 * KeywordList.tagUrl.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.AppChoiceDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.keywords.KeywordList;

import java.util.ArrayList;
import java.util.List;

import app.item.AppEntry;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AppCache.AppItem;
import app.util2.ArrayUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.UriUtils;
import callback.DataCallback;
import honor.HonorManager;

import me.gujun.android.taggroup.ItemTagGroup;
import me.gujun.android.taggroup.Tag;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WebTagCreateDialog extends StandardDialog implements View.OnClickListener {

    private String url;
    /**
     * Like state read when the dialog opened; confirm calls likeUrl or unlikeUrl only when the
     * checkbox differs from it.
     */
    private boolean liked = false;
    /**
     * Baseline tag texts that the confirm step diffs against; filled from the constructor list or
     * the stored URL tags, and overwritten by getTags.
     */
    private List<String> originalTags = new ArrayList<>();
    private EditText tagInput;
    /**
     * Title as it stood when the dialog opened; a different trimmed input on confirm counts as a
     * rename.
     */
    private String urlTitle;
    /**
     * Set when a stored tag equals the title ignoring case, so that a rename also removes the old
     * title tag.
     */
    private boolean titleTagExists;
    private View contentView;
    private View editUrlView = null;
    private ItemTagGroup tagGroup;
    private ItemTagGroup allTagGroup;
    /**
     * Tags shown in tagGroup, newest first; addTag keeps the list to at most three entries.
     */
    private List<Tag> currentTags = null;
    /**
     * Suggested tags shown as checkable chips in allTagGroup; a current tag absent from this list
     * gets the highlighted border.
     */
    private List<Tag> allTags = null;
    private EditText titleInput;
    private CheckBox commonCheckBox = null;
    private CheckBox likeCheckBox = null;
    private TextView urlView;
    /**
     * Notified after confirm only when at least one tag was added or removed.
     */
    OnTagsChangedListener listener;

    /**
     * Edits a caller-supplied tag list without a URL: the URL, title, like and common controls are
     * hidden, no confirm button is set, and the result is read back through getTags.
     */
    public WebTagCreateDialog(Context context, List<String> tags, TaskContext taskContext) {
        super(context, ResourceUtil.getString(StringResources.action_add), taskContext);
        contentView = ThemeLayoutInflater.from(context).inflate(R.layout.web_tag_create_dialog, null);
        urlView = (TextView) contentView.findViewById(R.id.tv_url);
        urlView.setVisibility(View.GONE);
        contentView.findViewById(R.id.tv_url_name).setVisibility(View.GONE);
        tagInput = (EditText) contentView.findViewById(R.id.et_tag);
        tagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Both the IME done action and a hardware Enter key submit the typed tag;
                // returning true marks the event as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    addTagFromInput();
                    return true;
                }
                return false;
            }
        });
        ((TextView) contentView.findViewById(R.id.tv_url_title)).setVisibility(View.GONE);
        editUrlView = contentView.findViewById(R.id.v_edit_url);
        titleInput = (EditText) contentView.findViewById(R.id.et_url_title);
        editUrlView.setVisibility(View.GONE);
        titleInput.setVisibility(View.GONE);

        contentView.findViewById(R.id.iv_add).setOnClickListener(this);
        currentTags = new ArrayList<>();
        allTags = new ArrayList<>();
        this.tagGroup = (ItemTagGroup) contentView.findViewById(R.id.tag_group);
        tagGroup.setBorderColorProvider(new ItemTagGroup.BorderColorProvider() {
            @Override
            public int getBorderColor(Tag tag) {
                // Tags that are not among the suggestions get the selected-tag colour, so
                // hand-typed tags stand out; suggestion tags return -1.
                if (!allTags.contains(tag)) {
                    return ResourceUtil.getColor2(R.color.tag_selected);
                }
                return -1;
            }
        });

        // Each entry becomes both a shown tag and a baseline entry; a null list leaves both empty.
        if (tags != null) {
            List<Tag> items = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                items.add(new TagItem(tags.get(i)));
                originalTags.add(tags.get(i));
            }
            currentTags = items;
        }

        refreshTagGroup();
        tagGroup.setOnTagChangeListener(new ItemTagGroup.OnTagChangeListener() {
            @Override
            public void onDelete(ItemTagGroup tagGroup, Tag tag) {
                removeTag(tag);
                // Deleting a tag from the current group also flips its check in the suggestion
                // group, so the two views agree.
                allTagGroup.toggleChecked(tag);
            }

            @Override
            public void onAppend(ItemTagGroup tagGroup, Tag tag) {

            }
        });
        allTagGroup = (ItemTagGroup) contentView.findViewById(R.id.tag_group_all);
        // allTags is still empty here, so the suggestion group and its header stay hidden in this
        // variant.
        refreshAllTags();

        commonCheckBox = (CheckBox) contentView.findViewById(R.id.cb_common);
        commonCheckBox.setVisibility(View.GONE);
        likeCheckBox = (CheckBox) contentView.findViewById(R.id.cb_like);
        likeCheckBox.setVisibility(View.GONE);
        contentView.findViewById(R.id.cb_like_line).setVisibility(View.GONE);

        setBodyView(contentView);
    }

    /**
     * Edits the tags, title and like state of a URL; for a folder URI, confirm skips the like
     * update and the suggestions are cut by isAllowedPath.
     */
    public WebTagCreateDialog(final Context context, final String url, TaskContext taskContext) {
        super(context, ResourceUtil.getString(StringResources.action_add), taskContext);
        this.url = url;
        final boolean folder = UriUtils.isFolderUri(url);

        contentView = ThemeLayoutInflater.from(context).inflate(R.layout.web_tag_create_dialog, null);
        urlView = (TextView) contentView.findViewById(R.id.tv_url);
        urlView.setText(url);
        tagInput = (EditText) contentView.findViewById(R.id.et_tag);
        tagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    addTagFromInput();
                    return true;
                }
                return false;
            }
        });

        ((TextView) contentView.findViewById(R.id.tv_url_title)).setText(ResourceUtil.getString(StringResources.tag_title));

        editUrlView = contentView.findViewById(R.id.v_edit_url);
        titleInput = (EditText) contentView.findViewById(R.id.et_url_title);
        // Title fallback order: the stored title, then the last path name for a folder, then the
        // site name for any other URL.
        urlTitle = KeywordList.getUrlTitle(url, 0);
        if (AndroidUtils.isEmpty(urlTitle)) {
            if (folder) {
                urlTitle = PathUtils2.getName(url);
            } else {
                urlTitle = UriUtils.getSiteName(url);
            }
        }
        titleInput.setText(urlTitle);
        contentView.findViewById(R.id.iv_add).setOnClickListener(this);
        currentTags = new ArrayList<>();
        this.tagGroup = (ItemTagGroup) contentView.findViewById(R.id.tag_group);
        tagGroup.setBorderColorProvider(new ItemTagGroup.BorderColorProvider() {
            @Override
            public int getBorderColor(Tag tag) {
                if (!allTags.contains(tag)) {
                    return ResourceUtil.getColor2(R.color.tag_selected);
                }
                return -1;
            }
        });
        refreshTagGroup();
        // Stored tags arrive through a callback; the list is built there, and only the assignment
        // and redraw are posted to the main handler, since Android views must be touched on the UI
        // thread.
        KeywordList.getUrlTags(url, new DataCallback() {
            @Override
            public void onData(Object error, Object data) {
                // Reset before the null and empty checks, so with no stored tags the title counts
                // as not tagged.
                titleTagExists = false;

                if (data == null)
                    return;

                List<String> tags = (List<String>) data;
                if (tags.size() == 0) return;

                List<Tag> items = new ArrayList<>();
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    // A tag matching the title ignoring case is kept even if isAllowedPath would
                    // reject it; any other rejected tag is skipped and also stays out of the
                    // baseline.
                    if (tag.equalsIgnoreCase(urlTitle)) {
                        titleTagExists = true;
                    } else if (!UriUtils.isAllowedPath(tag)) {
                        continue;
                    }
                    items.add(new TagItem(tag));
                    originalTags.add(tag);
                }
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentTags = items;
                        refreshTagGroup();
                    }
                });
            }
        });

        tagGroup.setOnTagChangeListener(new ItemTagGroup.OnTagChangeListener() {
            @Override
            public void onDelete(ItemTagGroup tagGroup, Tag tag) {
                removeTag(tag);
                allTagGroup.toggleChecked(tag);
            }

            @Override
            public void onAppend(ItemTagGroup tagGroup, Tag tag) {

            }
            
        });

        allTags = new ArrayList<>();
        this.allTagGroup = (ItemTagGroup) contentView.findViewById(R.id.tag_group_all);
        refreshAllTags();
        // Suggestions load the same way; for a folder, the list stops at the first tag that
        // isAllowedPath rejects, so later entries are dropped even if they would pass.
        KeywordList.getMostUsedTag(url, new DataCallback() {
            @Override
            public void onData(Object error, Object data) {

                if (data == null)
                    return;

                List<String> tags = (List<String>) data;
                if (tags.size() == 0) return;

                List<Tag> items = new ArrayList<>();
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    if (folder && !UriUtils.isAllowedPath(tag)) {
                        break;
                    }
                    items.add(new TagItem(tag));
                }
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        allTags = items;
                        refreshAllTags();
                    }
                });
            }
        });

        commonCheckBox = (CheckBox) contentView.findViewById(R.id.cb_common);
        commonCheckBox.setChecked(true);
        likeCheckBox = (CheckBox) contentView.findViewById(R.id.cb_like);
        liked = KeywordList.urlHasBeenLiked(url);
        likeCheckBox.setChecked(liked);
        // The label shows the stored like count in parentheses after the like text, for example
        // Like (4).
        likeCheckBox.setText(ResourceUtil.getString(StringResources.like) + " (" + KeywordList.getLikeNumber(url) + ")");

        setBodyView(contentView);
        setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text still in the input is committed first; if addTagFromInput refuses it, the
                // handler returns and the dialog stays open so the input can be corrected.
                if (!TextUtils.isEmpty(tagInput.getText().toString().trim())) {
                    if (!addTagFromInput())
                        return;
                }
                // Only non-folder URLs sync the like checkbox.
                if (!folder) {
                    if (!likeCheckBox.isChecked() && liked) {
                        KeywordList.unlikeUrl(url);
                    } else if (likeCheckBox.isChecked() && !liked) {
                        KeywordList.likeUrl(url);
                    }
                }
                // The diff ignores case: with original [News, Cats] and current [cats, Dogs],
                // addTags becomes [Dogs] and removeTags becomes [News].
                List<String> addTags = new ArrayList<>();
                List<String> removeTags = new ArrayList<>();
                boolean duplicated = false;
                for (int i = 0; i < currentTags.size(); i++) {
                    String tag = currentTags.get(i).getTagText().toString();
                    duplicated = false;
                    for (String originalTag : originalTags) {
                        if (tag.equalsIgnoreCase(originalTag)) {
                            duplicated = true;
                            break;
                        }
                    }
                    if (!duplicated) {
                        addTags.add(tag);
                    }
                }
                for (int i = 0; i < originalTags.size(); i++) {
                    String tag = originalTags.get(i);
                    duplicated = false;
                    for (Tag currentTag : currentTags) {
                        if (tag.equalsIgnoreCase(currentTag.getTagText().toString())) {
                            duplicated = true;
                            break;
                        }
                    }

                    if (!duplicated) {
                        removeTags.add(tag);
                    }
                }
                String newName = titleInput.getText().toString().trim();
                // Only a change beyond letter case counts as a rename, so Cats to cats does not. A
                // non-empty new title is added as a tag, and the old title tag is removed only
                // when it was stored.
                if (!newName.equalsIgnoreCase(urlTitle)) {
                    KeywordList.setUrlTitle(url, newName);
                    if (!AndroidUtils.isEmpty(newName) && !addTags.contains(newName)) {
                        addTags.add(newName);
                    }
                    if (titleTagExists && !AndroidUtils.isEmpty(urlTitle) && !removeTags.contains(urlTitle)) {
                        removeTags.add(urlTitle);
                    }
                }
                if (!addTags.isEmpty() || !removeTags.isEmpty()) {
                    // The store is written only when something changed; honor progress grows by
                    // one per confirm that has additions, not once per tag.
                    KeywordList.tagUrl(addTags, removeTags, url, titleInput.getText().toString().trim());
                    if (!addTags.isEmpty()) {
                        HonorManager.getInstance().addHonorProgress("TAG", 1);
                    }
                    OnTagsChangedListener l = listener;
                    if (l != null) {
                        l.onTagsChanged();
                    }
                }
                // Every confirm that gets past the input check closes the dialog, whether or not
                // anything changed.
                dismiss();
            }
        });
        setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Delegates to the URL constructor with a folder URI built from the file item, so folder is
     * true there. It then relabels the URL row as the name and hides the like and edit-URL rows.
     * For directories it also offers picking apps as tags.
     */
    public WebTagCreateDialog(Context context, FileItem2 fi, TaskContext taskContext) {
        this(context, UriUtils.buildFolderUri(fi), taskContext);
        ((TextView) contentView.findViewById(R.id.tv_url_name)).setText(ResourceUtil.getString(StringResources.name));
        urlView.setText(PathUtils2.getName(url));
        contentView.findViewById(R.id.cb_like_line).setVisibility(View.GONE);
        likeCheckBox.setVisibility(View.GONE);
        editUrlView.setVisibility(View.GONE);
        if (fi.isDirectory2()) {
            contentView.findViewById(R.id.v_add_app_line).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.iv_add_app).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.iv_add_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the keyboard is best effort; any exception is swallowed so the
                    // chooser still opens.
                    try {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                    }
                    List<String> packages = new ArrayList<>();
                    for (Tag tag : currentTags) {
                        if (PathUtils2.isAppPath(tag.getTagText().toString())) {
                            // strip the "app://" prefix
                            packages.add(tag.getTagText().toString().substring(6));
                        }
                    }
                    // Free slots count existing app tags as replaceable, because applyAppTags
                    // drops them all first: 3 tags with 1 app gives 3 - 3 + 1 = 1, and 3 tags with
                    // no app gives 0 and a toast.
                    int max = 3 - currentTags.size() + packages.size();
                    if (max <= 0) {
                        ToastUtils.show(ResourceUtil.getFormattedString(StringResources.msg_max_tag_count, 3), Toast.LENGTH_SHORT);
                        return;
                    }
                    FooApp.WebWidgetHelper.chooseApp(ResourceUtil.getString(StringResources.folder_app), max, packages, null, new DataCallback() {
                        @Override
                        public void onData(Object error, Object data) {
                            List<AppEntry> infos = (List<AppEntry>) data;
                            // A null result stays null, and applyAppTags then returns without
                            // touching the tags.
                            List<AppItem> apps = infos == null ? null : new ArrayList<AppItem>();
                            if (infos != null) {
                                for (int i = 0; i < infos.size(); i++) {
                                    apps.add(infos.get(i).getAppInfo());
                                }
                            }
                            applyAppTags(apps);
                        }
                    }, taskContext);
                    new AppChoiceDialog(context, ResourceUtil.getString(StringResources.folder_app), packages, taskContext);
                }
            });
        }
    }

    /**
     * Inserts at the front, and when three tags are already shown it first drops the last one, so
     * [a, b, c] plus d gives [d, a, b]. It always returns true; suggestion clicks and app picks
     * use this path.
     */
    private boolean addTag(Tag tag) {
        if (currentTags.size() >= 3) {
            currentTags.remove(currentTags.size() - 1);
        }

        currentTags.add(0, tag);
        refreshTagGroup();
        return true;
    }

    /**
     * Returns false only when the input is refused, which stops the confirm handler from closing;
     * an empty label, a duplicate or a successful add all return true.
     */
    private boolean addTagFromInput() {
        String label = tagInput.getText().toString().trim();

        // The dot check runs before the limit check, so a full list still reports the character
        // error first.
        if (ArrayUtils.containsAny(label, ".")) {
            ToastUtils.show(StringResources.include_special_charact, Toast.LENGTH_SHORT);
            return false;
        }
        if (!"".equals(label)) {
            // Typed input never evicts: unlike addTag's drop-last behaviour, a full list refuses
            // the new label.
            if (currentTags.size() >= 3) {
                ToastUtils.show(ResourceUtil.getFormattedString(StringResources.msg_max_tag_count, 3), Toast.LENGTH_SHORT);
                return false;
            } else {
                TagItem tag = new TagItem(label);
                // The duplicate check is case-sensitive through TagItem.equals, so typing cats
                // next to Cats adds a second tag; an exact duplicate just clears the input.
                if (currentTags.contains(tag)) {
                    tagInput.setText("");
                    return true;
                }
                if (addTag(tag)) {
                    tagInput.setText("");
                    // If the typed tag is also a suggestion, its check is flipped so it shows as
                    // selected.
                    if (allTags.contains(tag)) {
                        allTagGroup.toggleChecked(tag);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes by TagItem equality on the exact text and redraws; a tag that is not in the list
     * only triggers the redraw.
     */
    private void removeTag(Tag tag) {
        currentTags.remove(tag);
        refreshTagGroup();
    }

    private void applyAppTags(List<AppItem> apps) {
        if (apps == null) return;
        List<Tag> onLeftTags = new ArrayList<>();
        for (Tag tag : currentTags) {
            if (PathUtils2.isAppPath(tag.getTagText().toString())) {
                String pkg = tag.getTagText().toString().substring(6);
                for (AppItem app : apps) {
                    if (app.packageName.equals(pkg)) {
                        break;
                    }
                }
                // every app tag is dropped; the chosen apps are added again below
                onLeftTags.add(tag);
            }
        }
        if (onLeftTags.size() > 0) {
            List<Tag> tags = onLeftTags;
            for (Tag tag : tags) {
                removeTag(tag);
                if (allTags.contains(tag)) {
                    allTagGroup.toggleChecked(tag);
                }
            }
        }
        // Each chosen app goes through addTag, so it lands at the front and may evict the last tag
        // once three are shown; apps already present are skipped.
        for (AppItem app : apps) {
            TagItem tag = new TagItem("app://" + app.packageName);
            if (!currentTags.contains(tag)) {
                if (addTag(tag)) {
                    if (allTags.contains(tag)) {
                        allTagGroup.toggleChecked(tag);
                    }
                }
            }
        }
    }

    /**
     * Shows the suggestion group and its header only when suggestions exist, and installs the
     * click listener again each time it refills the group.
     */
    private void refreshAllTags() {
        if (allTags.size() > 0) {
            allTagGroup.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.tv_all_tags).setVisibility(View.VISIBLE);
            allTagGroup.setTags(allTags);
            allTagGroup.setOnTagClickListener(new ItemTagGroup.OnTagClickListener() {
                @Override
                public boolean isCheckable(Tag tag) {
                    return true;
                }

                @Override
                public void onTagClick(Tag tag) {
                    // Clicking a suggestion toggles it in the current tags; adding here goes
                    // through addTag, so a full list drops its last tag instead of refusing.
                    if (currentTags.contains(tag)) {
                        removeTag(tag);
                    } else {
                        addTag( tag);
                    }
                }
            });
        } else {
            allTagGroup.setVisibility(View.GONE);
            contentView.findViewById(R.id.tv_all_tags).setVisibility(View.GONE);
        }
    }

    private void refreshTagGroup() {
        tagGroup.setTags(currentTags);
    }

    /**
     * Overwrites originalTags with the current tag texts and returns that same list object. The
     * baseline for the confirm diff therefore moves too, and a later call refills the list the
     * caller already holds.
     */
    public List<String> getTags() {
        originalTags.clear();
        for (int i = 0; currentTags != null && i < currentTags.size(); i++) {
            originalTags.add(currentTags.get(i).getTagText().toString());
        }
        return originalTags;
    }

    public void setListener(OnTagsChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The add button commits the typed tag; if the input is refused, the toast is shown and
        // the text stays in place.
        if (v.getId() == R.id.iv_add) {
            addTagFromInput();
        }
    }

    /**
     * Callback for the URL variants, fired after confirm has written tag changes.
     */
    public interface OnTagsChangedListener {
        public void onTagsChanged();
    }
}
