package fileview.adapter;

import java.util.List;

import app.util2.AppCache;
import app.util2.PathUtils2;
import app.util2.UriUtils;
import callback.DataCallback;

class MostUsedTagCallback implements DataCallback {

    final UrlTagCallback urlCallback;

    MostUsedTagCallback(UrlTagCallback urlTagCallback) {
        urlCallback = urlTagCallback;
    }

    @Override
    public void onData(Object key, final Object data) {
        if (data != null) {
            List<String> tags = (List<String>) data;
            if (tags.size() > 0) {
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    if (UriUtils.isAllowedPath(tag) && PathUtils2.isAppPath(tag)) {

                        if (urlCallback.info.primaryTag == null) urlCallback.info.primaryTag = tag;
                        else if (urlCallback.info.secondaryTag == null) {
                            urlCallback.info.secondaryTag = tag;
                        }
                        break;
                    }
                }
            }
        }


        if (urlCallback.info.primaryTag == null) {
            final String name = urlCallback.item.getTitle2();
            // A leading dot is dropped, so ".com.example.notes" becomes "com.example.notes". A
            // name without a dot is never used as a package.
            String pkgName = name.startsWith(".") ? name.substring(1) : name;
            if (pkgName.contains(".") && AppCache.hasPackage(pkgName)) {
                urlCallback.info.primaryTag = "app://" + pkgName;

            }
        }

        // Passes null for the label, so showTags leaves any label already drawn from the first
        // lookup as it is.
        urlCallback.tagDecorator.applyTagsLater(urlCallback.view, urlCallback.item, urlCallback.info.primaryTag, urlCallback.info.secondaryTag, null);
    }
}
