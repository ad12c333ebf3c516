/*
 * Workflow data for a web page: the url is persisted, while the live widget is not stored and
 * serves only for the title and page HTML at run time.
 */
package workflow3;

import com.galnono.android.widget.FVWebWidget;

import app.util2.BinaryBundle;
import callback.DataCallback;
import workflow2.WfData;

public class WebPage extends WfData {

    public String url;
    public FVWebWidget webWidget;

    public WebPage() {
        super(13);
    }

    @Override
    public String getName() {
        // Without a widget the name is empty, even if a url is set.
        if (webWidget != null)
            return webWidget.getTitle();
        return "";
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        url = (String) bundle.get("wf_web_url", null);
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putString("wf_web_url", url);
    }

    public void fetchData(final DataCallback callback) {
        // Without a widget the callback is called at once with two nulls.
        if (webWidget != null)
            webWidget.getPageHtml(callback);
        else
            callback.onData(null, null);
    }
}
