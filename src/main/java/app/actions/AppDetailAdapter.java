/*
 * Detail-mode variant of the app row binder: it inflates a richer row layout, creates
 * AppDetailViewHolder instances, and fills the size and time lines around the shared binding done
 * by AppListAdapter.bindItem.
 */
package app.actions;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.modules.app.AppDetailViewHolder;
import com.galnono.android.modules.app.AppViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;

import app.item.AppEntry;
import app.item.FileItem2;
import app.theme.ThemeLayoutInflater;
import app.util2.AppCache;
import app.util2.DateUtils;
import app.util2.FileUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppDetailAdapter extends AppListAdapter {

    AppDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(BaseViewHolder vh, Object pkg) {
        FileItem2 app = (FileItem2) pkg;
        bindItem((AppViewHolder) vh, app);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return ThemeLayoutInflater.from(context).inflate(R.layout.foo_app_item_detail, parent, false);
    }

    @Override
    public AppViewHolder createViewHolder(View view) {
        return new AppDetailViewHolder(view);
    }

    @Override
    public void bindItem(AppViewHolder vh, FileItem2 item) {
        // The cast holds only for holders made by this class's createViewHolder, so this binder
        // must be paired with its own row layout.
        AppDetailViewHolder avh = (AppDetailViewHolder) vh;

        // Size is set before the base binding, and the base call catches its own exceptions, so
        // the size still shows if that binding fails.
        avh.sizeView.setText(FileUtils.formatSize(item.getSize()));
        super.bindItem(vh, item);
        // Installed apps show their version instead of a date; for example versionName 2.1 with
        // versionCode 40 gives "2.1 (40)".
        if (item instanceof AppEntry) {
            AppCache.AppItem appItem = ((AppEntry) item).getAppInfo();
            avh.timeView.setText(TextUtils.concat(appItem.versionName, " (", String.valueOf(appItem.versionCode), ")"));
        } else {
            avh.timeView.setText(DateUtils.formatDate(item.getLastModified()));
        }
        // The tag line is hidden and emptied on every bind, so a recycled row never keeps an
        // earlier tag.
        avh.tagView.setVisibility(View.GONE);
        avh.tagView.setText(null);
    }
}
