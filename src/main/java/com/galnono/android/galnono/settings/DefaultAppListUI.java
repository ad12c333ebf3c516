/*
 * Shows the user's saved default apps in two lists, share entries and open entries, and lets the
 * user remove single entries or clear them all. init loads both lists from AppCache once, hides a
 * section whose list is empty, and gives each non-empty list an AppAdapter. The adapters read the
 * shared shareApps and openApps lists directly. The remove listeners change those same lists and
 * the stored preferences, then collapse sections that become empty. The delete icon is disabled
 * once both lists are empty.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FooPlayerProxy;
import com.galnono.android.galnono.fvvideoplayer.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import image.ImageLoader;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import java.util.List;

public class DefaultAppListUI extends FooInternalUI {

    private RecyclerView shareRecycler = null;
    private RecyclerView openRecycler = null;
    RecyclerView.Adapter shareAdapter;
    RecyclerView.Adapter openAdapter;
    /**
     * Raw lists of AppCache.PreferEntry, loaded in init. getItemCount treats a null list as zero
     * rows.
     */
    List openApps = null;
    List shareApps = null;
    /**
     * Makes init run once per instance. Later calls return before any listener is attached or any
     * data is reloaded.
     */
    private boolean initialized = false;

    LinearLayout shareContainer;
    LinearLayout openContainer;
    ImageView deleteIcon;

    final DisplayImageOptions displayOptions;
    private Context uiContext;

    public DefaultAppListUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayOptions = ImageLoader.getDisplayOptions();
        uiContext = context;
    }


    public void init() {
        if (initialized)
            return;

        initialized = true;

        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        deleteIcon = (ImageView)findViewById(R.id.iv_icon_delete);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is cleared unless the dialog's positive button is pressed. The dialog is
                // created with FloatWindowManager's creator for this UI.
                final MessageDialog dialog = new MessageDialog(uiContext, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.setting_clear_default_app) + "?", FloatWindowManager.getUICreatorOf(DefaultAppListUI.this));
                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The stored entries are cleared first. The in-memory lists are then
                        // emptied so the adapters count zero rows. Both sections are hidden rather
                        // than rebound, and the icon is disabled because nothing is left to clear.
                        AppCache.clearPrefs(FooApp.context);
                        ToastUtils.show(R.string.task_success, Toast.LENGTH_LONG);
                        if (shareApps != null) {
                            shareApps.clear();
                        }
                        if (openApps != null) {
                            openApps.clear();
                        }
                        AndroidUtils.setVisibilitySafe(shareContainer, View.GONE);
                        AndroidUtils.setVisibilitySafe(openContainer, View.GONE);
                        AndroidUtils.setImageEnabled(deleteIcon, false);
                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        });

        shareRecycler = findViewById(R.id.id_share_recyclerview);
        shareRecycler.setLayoutManager(new LinearLayoutManager(uiContext));
        shareRecycler.setItemAnimator(null);
        shareApps = AppCache.getIntentPrefs();

        openRecycler = findViewById(R.id.id_open_recyclerview);
        openRecycler.setLayoutManager(new LinearLayoutManager(uiContext));
        openRecycler.setItemAnimator(null);
        openApps = AppCache.getAppPrefs();

        shareContainer = findViewById(R.id.share_app_list_container);
        openContainer = findViewById(R.id.open_app_list_container);

        // Setup UI based on data
        if (shareApps == null || shareApps.size() == 0) {
            // The delete icon is disabled here only when both lists are empty. An empty share list
            // with open entries leaves it usable.
            shareContainer.setVisibility(GONE);
            // Check if we need to disable delete icon
            if ((openApps == null || openApps.size() == 0))
                AndroidUtils.setImageEnabled((ImageView)findViewById(R.id.iv_icon_delete), false);
        } else {
            // No adapter is created for an empty list, so shareAdapter or openAdapter can stay
            // null.
            shareAdapter = new AppAdapter(true);
            shareRecycler.setAdapter(shareAdapter);
        }

        if (openApps == null || openApps.size() == 0) {
            openContainer.setVisibility(GONE);
        } else {
            openAdapter = new AppAdapter(false);
            openRecycler.setAdapter(openAdapter);
        }
    }

    private class AppViewHolder2 extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView openType;
        TextView uriType;
        ImageView action;


        public AppViewHolder2(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.app_item_icon);
            name = (TextView) view.findViewById(R.id.app_item_name);
            openType = (TextView) view.findViewById(R.id.app_item_open_type);
            uriType = (TextView) view.findViewById(R.id.app_item_uri_type);
            action = (ImageView) view.findViewById(R.id.iv_item_action);
        }
    }


    /**
     * One adapter class serves both lists. isShare chooses shareApps or openApps, how the key is
     * shown, and which remove listener the row's action icon gets.
     */
    public class AppAdapter extends RecyclerView.Adapter {
        boolean isShare;

        public AppAdapter(boolean share) {
            isShare = share;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AppViewHolder2 appViewHolder = (AppViewHolder2) holder;

            // Entries are read by position from the live list, so the list must not change without
            // notifying this adapter.
            AppCache.PreferEntry preferEntry = (AppCache.PreferEntry) (isShare?shareApps:openApps).get(position);
            AppCache.AppItem appData = AppCache.getItem(FooApp.context.getPackageManager(), preferEntry.pkg, preferEntry.cls);

            // Fall back to a lookup by package only
            if (appData == null) {
                appData = AppCache.findItemByKeyPrefix(preferEntry.pkg);
            }

            ImageLoader.displayImageWithOptions("app://" + AndroidUtils.joinWithComma(preferEntry.pkg, preferEntry.cls), appViewHolder.icon, displayOptions);

            // Set name
            String appName = appData == null ? ResourceUtil.getString(R.string.unknown) : appData.label;
            appViewHolder.name.setText(appName);

            // Special handling for FooPlayerProxy
            if (FooPlayerProxy.class.getName().equals(preferEntry.cls)) {
                // Check if it's for media files
                if (FileTypes.isAudioOrVideoFile(preferEntry.key)) {
                    // For entries whose class is FooPlayerProxy, an audio or video key replaces
                    // the label with the player's own name. Other entries keep the looked-up
                    // label, or the unknown text when no app was found.
                    appViewHolder.name.setText(ResourceUtil.getString(R.string.galnono_player));
                }
            }

            // Set open type; share keys carry a three-character prefix
            String openType = isShare ? preferEntry.key.substring(3) : preferEntry.key;
            // Share keys are shown with substring(3), so a share key shorter than three characters
            // throws here; open keys are shown unchanged. The URI type line below shows the
            // file-type text only when flag equals "Y" in either case, and it needs flag to be
            // non-null.
            appViewHolder.openType.setText(openType);

            // Set URI type
            appViewHolder.uriType.setText(
                    preferEntry.flag.equalsIgnoreCase("Y") ? ResourceUtil.getString(R.string.intent_uri_file_type) : "");

            // The position is stored as a tag so the shared remove listener knows which entry to
            // drop. notifyDataSetChanged after each removal rebinds the rows, so the tags follow
            // the shifted list.
            appViewHolder.action.setTag(position);
            appViewHolder.action.setOnClickListener(isShare ? shareRemoveListener: openRemoveListener);
        }

        @Override
        public int getItemCount() {
            return isShare ? (shareApps != null ? shareApps.size() : 0) : (openApps != null ? openApps.size() : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated through ThemeLayoutInflater with uiContext and are not attached to
            // the parent.
            return new AppViewHolder2(ThemeLayoutInflater.from(uiContext).inflate(R.layout.foo_default_app_item, parent, false));
        }
    }


    /**
     * Removes one share entry: the tagged position is taken out of shareApps, the adapter is
     * refreshed, and the entry's key is set to null through AppCache.setPref. Any exception in
     * these steps is caught and ignored. When the share list becomes empty its section is hidden,
     * and the delete icon is also disabled if the open list is empty.
     */
    View.OnClickListener shareRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            try {
                AppCache.PreferEntry e = (AppCache.PreferEntry) shareApps.remove(pos);
                shareAdapter.notifyDataSetChanged();
                if (e != null)
                    AppCache.setPref(FooApp.context, e.key, null);
                if (shareApps.size() == 0) {
                    AndroidUtils.setVisibilitySafe(shareContainer, View.GONE);
                    if (openApps == null || openApps.size() == 0){
                        AndroidUtils.setImageEnabled(deleteIcon, false);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Same steps as shareRemoveListener, applied to openApps. Here the tag is read inside the try
     * block.
     */
    View.OnClickListener openRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int pos = (int) v.getTag();
                AppCache.PreferEntry e = (AppCache.PreferEntry) openApps.remove(pos);
                openAdapter.notifyDataSetChanged();
                if (e != null)
                    AppCache.setPref(FooApp.context, e.key, null);
                if (openApps.size() == 0) {
                    AndroidUtils.setVisibilitySafe(openContainer, View.GONE);
                    
                    if (shareApps == null || shareApps.size() == 0)
                        AndroidUtils.setImageEnabled(deleteIcon, false);
                }

            } catch (Exception e) {
            }
        }
    };

}
