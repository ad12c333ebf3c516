/*
 * Builds and binds the compact rows of an app list: createItemView inflates the row,
 * createViewHolder wraps it, and bindViewHolder casts each data object to FileItem2 and passes it
 * to bindItem. bindItem sets the title and its color and tags the row with its item. For installed
 * apps it also sets the pin, hidden, frozen and sleep badges from PinStore, AppCache and
 * AutoSleepApps, then loads the icon through ImageLoader. Subclasses reuse bindItem and add their
 * own fields.
 */
package app.actions;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.modules.app.AppViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;

import fileview.adapter.TextFormatter;
import app.browser.ItemViewFactory;
import app.config.AutoSleepApps;
import app.config.PinStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.grouping.Grouper;
import image.ImageLoader;
import app.item.ApkEntry;
import app.item.AppEntry;
import app.item.FileItem2;
import app.source.LocalFile;
import app.theme.ThemeLayoutInflater;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppListAdapter implements ItemViewFactory {
    /**
     * Loaded once per adapter and reused for every icon request it makes.
     */
    DisplayImageOptions displayOptions = ImageLoader.getDisplayOptions();
    protected Context context;
    /**
     * Set through setItemClickListener; when present it formats each title together with its item,
     * otherwise the raw title is shown.
     */
    private TextFormatter labelFormatter;

    public AppListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void bindViewHolder(BaseViewHolder vh, Object pkg) {
        FileItem2 app = (FileItem2) pkg;
        bindItem((AppViewHolder) vh, app);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.foo_app_item, parent, false);
    }

    @Override
    public void bindGroupViewHolder(GroupViewHolder holder, Grouper.Group group, int sectionPosition) {

    }

    @Override
    public void setItemClickListener(TextFormatter textBase) {
        labelFormatter = textBase;
    }

    @Override
    public void setHolderBinder(ItemViewFactory.ViewHolderBinder binder) {

    }

    @Override
    public AppViewHolder createViewHolder(View view) {
        return new AppViewHolder(view);
    }

    /**
     * Any exception is logged, and the row's icon and badges are cleared so a recycled row keeps none.
     */
    public void bindItem(AppViewHolder vh, FileItem2 item) {
        try {
            if (labelFormatter != null)
                vh.textView.setText(labelFormatter.format(item.getTitle2(), item));
            else vh.textView.setText(item.getTitle2());
            // The color is reset to the default first, so a recycled row that showed a status
            // color loses it unless the status check below sets it again.
            vh.textView.setTextColor(ResourceUtil.getColor2(R.color.text_file_item));

            // Storing the item on the row view lets click handlers read back which item the row
            // shows.
            vh.itemView.setTag(item);

            if (item instanceof AppEntry) {
                AppEntry ae = (AppEntry) item;
                AppCache.AppItem appItem = ae.getAppInfo();
                // Status 1 and status 2 each pick a backup color; any other status keeps the
                // default color.
                if (ae.getStatus() == 1) {
                    vh.textView.setTextColor(ResourceUtil.getColor2(R.color.text_app_backuped));
                } else if (ae.getStatus() == 2) {
                    vh.textView.setTextColor(ResourceUtil.getColor2(R.color.text_app_backuped_warning));
                }

                // Badges and the icon are set only when the app has a source path; without one,
                // every badge is cleared and its listeners and tag are removed.
                if (appItem.sourceDir != null) {
                    // A pin id of 0 or above counts as pinned; a negative id means not pinned.
                    vh.getBadgeView().setPinState(PinStore.findAppPinId(appItem.packageName, appItem.activityName, 0) >= 0);
                    vh.getBadgeView().setHideState(PinStore.isAppHidden(appItem.packageName, appItem.activityName, 0));
                    vh.getBadgeView().setFrozenState(appItem.disabled);
                    vh.getBadgeView().setSleepState(AutoSleepApps.isAutoSleepApp(appItem.packageName));

                    if (AndroidUtils.isEmpty(appItem.activityName)) {
                       ImageLoader.displayImageWithOptions(appItem.sourceDir, vh.imageView, displayOptions);
                    } else {
                        String activityKey = "app://" + appItem.getKey();
                        ImageLoader.displayImageWithOptions(activityKey, vh.imageView, displayOptions);
                    }
                } else {
                    vh.getBadgeView().setPinState(false);
                    vh.getBadgeView().setHideState(false);
                    vh.getBadgeView().setFrozenState(false);
                    vh.getBadgeView().setSleepState(false);

                    vh.getBadgeView().setOnClickListener(null);
                    vh.getBadgeView().setOnLongClickListener(null);
                    vh.getBadgeView().setTag(null);
                }
            } else if (item instanceof LocalFile || item instanceof ApkEntry) {
                vh.getBadgeView().setPinState(false);
                vh.getBadgeView().setHideState(false);
                vh.getBadgeView().setFrozenState(false);
                vh.getBadgeView().setSleepState(false);

                ImageLoader.displayImageWithOptions(item.getIdentifier(), vh.imageView, displayOptions);
            }
        } catch (Exception e) {
            Log.w("AppListAdapter", "bindItem failed", e);
            vh.imageView.setImageDrawable(null);
            // The badge reset has its own guard, so a failure there is logged as well instead of
            // escaping bindItem.
            try {
                vh.getBadgeView().setPinState(false);
                vh.getBadgeView().setHideState(false);
                vh.getBadgeView().setFrozenState(false);
                vh.getBadgeView().setSleepState(false);
            } catch (Exception badgeError) {
                Log.w("AppListAdapter", "badge reset failed", badgeError);
            }
        }
    }

}
