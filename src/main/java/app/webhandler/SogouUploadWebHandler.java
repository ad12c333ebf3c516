/*
 * Binds the upload-button handler to a fixed image search page URL and its "commonUploadBtn"
 * element.
 */
package app.webhandler;

import com.galnono.android.widget.FVWebWidget;

public class SogouUploadWebHandler extends UploadButtonWebHandler {
    public SogouUploadWebHandler(FVWebWidget w, String filePath) {
        super(w, filePath, "https://pic.sogou.com/pic/index.jsp?v=5", "commonUploadBtn");
    }

}
