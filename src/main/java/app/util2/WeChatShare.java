package app.util2;

import android.content.Intent;
import android.graphics.Bitmap;

import com.galnono.android.FooApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends shared text and links to WeChat through its SDK, so a link goes with its title and
 * thumbnail. WXEntryActivity gets WeChat's answer.
 */
public class WeChatShare {
    /** The id this app is registered under at the WeChat open platform (a placeholder here). */
    public static String appId = "YOUR_WECHAT_APP_ID";
    /** Set while a share started from the main UI waits for WeChat; the answer brings the UI back. */
    public static boolean extraFlag;
    private static IWXAPI api;

    public static synchronized IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(FooApp.context, appId, true);
            api.registerApp(appId);
        }
        return api;
    }

    /**
     * Shares the text (a link becomes a web page card with the subject as title and thumb as
     * picture) to the WeChat screen named by targetClass: moments, favorites or a chat. False when
     * WeChat is missing or the intent carries no text (files go the plain intent way); checked is
     * the picked entry's state and is not used here.
     */
    public static boolean shareFromIntent(Intent intent, boolean fromMainUi, Bitmap thumb, String targetClass, boolean checked) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (AndroidUtils.isEmpty(text) || intent.hasExtra(Intent.EXTRA_STREAM) || !getApi().isWXAppInstalled()) {
            return false;
        }
        WXMediaMessage msg;
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (PathUtils2.isHttpUrl(text.trim())) {
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = text.trim();
            msg = new WXMediaMessage(page);
            msg.title = AndroidUtils.isEmpty(subject) ? text.trim() : subject;
            if (thumb != null) {
                msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 150, 150 * thumb.getHeight() / Math.max(1, thumb.getWidth()), true));
            }
        } else {
            WXTextObject textObject = new WXTextObject();
            textObject.text = text;
            msg = new WXMediaMessage(textObject);
            msg.description = text;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        if (targetClass != null && targetClass.endsWith("ShareToTimeLineUI")) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (targetClass != null && targetClass.endsWith("AddFavoriteUI")) {
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        if (!getApi().sendReq(req)) {
            return false;
        }
        extraFlag = fromMainUi;
        return true;
    }
}
