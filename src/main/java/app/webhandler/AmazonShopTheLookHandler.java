/*
 * Binds the upload-button handler to one fixed shop-the-look page URL and to the element id
 * "file", which it clicks there.
 */
package app.webhandler;

import com.galnono.android.widget.FVWebWidget;

public class AmazonShopTheLookHandler extends UploadButtonWebHandler {

    public AmazonShopTheLookHandler(FVWebWidget fvWebWidget2, String fileUri) {
        super(fvWebWidget2, fileUri, "https://www.amazon.com/shopthelook", "file");
    }
}
