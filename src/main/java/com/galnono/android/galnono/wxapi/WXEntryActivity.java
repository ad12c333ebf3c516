/*
 * Receives the WeChat SDK's callbacks, passes login results on to WxLogin, and then closes itself.
 * onCreate hands the launching intent to the shared API from WeChatShare, and the SDK then calls
 * onReq or onResp on this activity. onResp first clears whichever pending share or login flag is
 * set and returns to the main UI. It then acts on the error code.
 */
package com.galnono.android.galnono.wxapi;

import android.os.Bundle;

import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import wechat.auth.WxLogin;

import app.util2.WeChatShare;
import app.util2.ResourceUtil;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatShare.getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (WeChatShare.extraFlag) {
            if (FVMainUIService.getInstance() != null) {
                // Each flag is cleared only when the service instance exists, so with no service
                // the flag stays set for the next response.
                WeChatShare.extraFlag = false;
                FVMainUIService.getInstance().switchToMain(false, true, null);
            }
        } else if (WxLogin.getInstance().authorizing) {
            if (FVMainUIService.getInstance() != null) {
                WxLogin.getInstance().authorizing = false;
                FVMainUIService.getInstance().switchToMain(false, true, null);
            }
        }
        // Denied and cancelled responses only break, so WxLogin hears nothing about them; only
        // codes other than these and ERR_OK reach onResult.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_AUTH_DENIED://发送被拒绝
        case BaseResp.ErrCode.ERR_USER_CANCEL: {// 用户取消
            break;
        }
        case BaseResp.ErrCode.ERR_OK:
            if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                // The cast holds because the type was just checked to be COMMAND_SENDAUTH, whose
                // responses carry the auth code sent on for a token.
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                WxLogin.getInstance().requestAccessToken(authResp.code);
            }
            if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            }
            break;
        default:
            WxLogin.getInstance().onResult(resp.errCode, ResourceUtil.getString(R.string.title_failed));
            break;
        }
        // Runs on every path, so the activity closes after any single response.
        finish();
    }
}
