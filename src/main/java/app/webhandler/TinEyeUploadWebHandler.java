/*
 * Binds the upload-button handler to a fixed page URL and its "upload_box" element.
 */
package app.webhandler;

import com.galnono.android.widget.FVWebWidget;

public class TinEyeUploadWebHandler extends UploadButtonWebHandler {
    public TinEyeUploadWebHandler(FVWebWidget w, String filePath) {
        super(w, filePath, "https://www.tineye.com", "upload_box");
    }
}
