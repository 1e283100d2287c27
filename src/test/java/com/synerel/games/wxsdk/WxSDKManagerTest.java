/*
 * Checks WxSDKManager's login, share and pay paths under Robolectric, with WeChatApp as WeChat and
 * GameServers as the WeChat API. A request toward WeChat is read from the next started intent's
 * extras, and a reply is played back through WXEntryActivity. Results are read from the engine
 * callbacks captured by ShadowWxSDKManager or from the latest toast, waiting with
 * MainLooper.idleUntil wherever background HTTP work lies between. Each test gets new servers, so
 * token counters restart at 1.
 */
package com.synerel.games.wxsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.synerel.games.AppActivity;
import com.synerel.games.MainLooper;
import com.synerel.games.WeChatApp;
import com.synerel.games.engine.ShadowWxSDKManager;
import com.synerel.games.servers.GameServers;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WxSDKManagerTest {
    private GameServers servers;
    private Application app;

    @Before
    public void start() throws Exception {
        servers = GameServers.start();
        app = RuntimeEnvironment.getApplication();
        WeChatApp.install(app);
        Robolectric.buildActivity(AppActivity.class).setup();
        // The captured callbacks are static, so they are cleared to keep earlier tests' values
        // from satisfying the waits.
        ShadowWxSDKManager.lastLogin = null;
        ShadowWxSDKManager.lastShare = null;
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * Plays WeChat returning this code; the access-token request that follows goes to the server,
     * which names the user "openid-" plus the code.
     */
    private static String logInWithCode(String code) throws InterruptedException {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = code;
        WeChatApp.replies(auth);
        MainLooper.idleUntil(() -> ShadowWxSDKManager.lastLogin != null);
        return ShadowWxSDKManager.lastLogin;
    }

    private static String tip() throws InterruptedException {
        // Waits until a toast appears, since the tip may follow background work.
        MainLooper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void authRequestReachesWeChat() throws Exception {
        WxSDKManager.sendAuthRequest();
        assertEquals("snsapi_userinfo", WeChatApp.nextRequest(app).getString("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void anAuthCodeLogsInAndSavesTheToken() throws Exception {
        assertEquals("openid-code1", new JSONObject(logInWithCode("code1")).getString("openid"));
        // The login JSON is saved in the "userdefine" preferences under "wxjson", which
        // loginHistory reads later.
        String saved = app.getSharedPreferences("userdefine", Context.MODE_PRIVATE).getString("wxjson", "");
        assertEquals("openid-code1", new JSONObject(saved).getString("openid"));
    }

    @Test
    public void loginHistoryWithTheSavedTokenLogsIn() throws Exception {
        logInWithCode("code2");
        ShadowWxSDKManager.lastLogin = null;
        // The saved refresh token, refresh-1 from the login above, is exchanged for new tokens
        // belonging to the same user, so the login again reports openid-code2.
        WxSDKManager.loginHistory();
        MainLooper.idleUntil(() -> ShadowWxSDKManager.lastLogin != null);
        assertEquals("openid-code2", new JSONObject(ShadowWxSDKManager.lastLogin).getString("openid"));
    }

    @Test
    public void loginHistoryWithoutAUsableTokenAsksWeChat() throws Exception {
        // With nothing saved, loginHistory sends a fresh auth request with state "AuthRequest".
        WxSDKManager.loginHistory();
        assertEquals("AuthRequest", WeChatApp.nextRequest(app).getString("_wxapi_sendauth_req_state"));
        // A refresh token the server never issued gets an error back, and loginHistory falls back
        // to a new auth request.
        app.getSharedPreferences("userdefine", Context.MODE_PRIVATE).edit()
                .putString("wxjson", "{\"refresh_token\":\"refresh-unknown\"}").commit();
        WxSDKManager.loginHistory();
        assertEquals("AuthRequest", WeChatApp.nextRequest(app).getString("_wxapi_sendauth_req_state"));
    }

    @Test
    public void sharesReachWeChat() throws Exception {
        WxSDKManager.shareWebPage(2, "http://game.example", "Game", "Come and play");
        Bundle web = WeChatApp.nextRequest(app);
        // Scene 2 maps to the timeline and scene 1 to a chat session.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, web.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(web.getByteArray("_wxobject_thumbdata").length > 0);

        WxSDKManager.shareText(1, "Come and play");
        assertEquals(SendMessageToWX.Req.WXSceneSession, WeChatApp.nextRequest(app).getInt("_wxapi_sendmessagetowx_req_scene"));

        File png = File.createTempFile("screen", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 64 by 36 PNG on disk gives shareImage a file it can decode for the thumbnail.
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WxSDKManager.shareImage(1, png.getPath(), "Game", "My score");
        assertTrue(WeChatApp.nextRequest(app).getByteArray("_wxobject_thumbdata").length > 0);
    }

    @Test
    public void aWebShareTakesItsThumbFromAnAdaptiveIcon() throws Exception {
        Bitmap layer = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new AdaptiveIconDrawable(
                new BitmapDrawable(app.getResources(), layer), new BitmapDrawable(app.getResources(), layer)));
        WxSDKManager.shareWebPage(1, "http://game.example", "Game", "Come and play");
        assertTrue(WeChatApp.nextRequest(app).getByteArray("_wxobject_thumbdata").length > 0);
    }

    @Test
    public void aMissingImageGivesItsTip() throws Exception {
        // Robolectric otherwise returns a bitmap even for data it cannot read, and the
        // read-failure tip would never show.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        WxSDKManager.shareImage(1, "/no/such/screen.png", "Game", "My score");
        assertEquals("读取截屏文件失败, 请稍候...", tip());
    }

    @Test
    public void shareRepliesReachTheEngine() {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        WeChatApp.replies(share);
        // A reply with the default OK code gives "true", and the user-cancel code gives "false";
        // both are read without idling because replies runs onResp synchronously.
        assertEquals("true", ShadowWxSDKManager.lastShare);
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WeChatApp.replies(share);
        assertEquals("false", ShadowWxSDKManager.lastShare);
    }

    @Test
    public void withoutWeChatLoginSaysItIsNotInstalled() throws Exception {
        // Without WeChat's package the auth request is not sent, and the not-installed tip shows
        // instead.
        shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
        WxSDKManager.sendAuthRequest();
        assertEquals("未安装微信客户端，请先安装", tip());
    }

    @Test
    public void payOrderInfoSendsThePayRequest() throws Exception {
        WxSDKManager.doGetPayOrderInfo("1001", "60 gold", "600");
        // The server builds the prepay id from the order number, so prepay-1001 shows the order
        // number reached it and the pay request went to WeChat.
        assertEquals("prepay-1001", WeChatApp.nextRequest(app).getString("_wxapi_payreq_prepayid"));
    }

    @Test
    public void aRefusedPayOrderGivesTheErrorTip() throws Exception {
        WxSDKManager.doGetPayOrderInfo("1002", "60 gold", "0");
        // A total fee of "0" fails the server's positive-number check, and the tip quotes the
        // returned error code and description.
        assertEquals("获取订单数据错误. code:PARAM_ERROR des:total_fee must be a positive number", tip());
    }
}
