/*
 * Receives WeChat's callbacks: handleIntent passes the launching intent's request or response to
 * onReq or onResp, which forward login codes and share results to WxSDKManager and then close the
 * activity.
 */
package com.synerel.games.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.synerel.games.wxsdk.WxSDKManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat answers the app here: login codes and share results go on to WxSDKManager. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled, only closed.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A failed or cancelled login is dropped with no callback, while a share result is
        // forwarded whatever its error code, so WxSDKManagerTest sees "false" after a user cancel.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WxSDKManager.doGetAccessToken(((SendAuth.Resp) resp).code);
        } else if (resp instanceof SendMessageToWX.Resp) {
            WxSDKManager.doGetShareResult(resp.errCode);
        }
        // Runs after every response, including types that match neither branch, so the activity
        // never stays on screen.
        finish();
    }
}
