/*
 * Runs the app end to end under Robolectric and prints what each bridge call yields: it starts the
 * order and WeChat servers and the WeChat package, starts AppActivity, then drives the web view, a
 * payment, a WeChat login and a text share. Results that arrive after background HTTP work are
 * awaited through MainLooper.idleUntil on the engine callbacks captured by ShadowPayManager and
 * ShadowWxSDKManager.
 */
package com.synerel.games;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.synerel.games.engine.ShadowPayManager;
import com.synerel.games.engine.ShadowWxSDKManager;
import com.synerel.games.gameLibLua.LogonManager;
import com.synerel.games.gameLibLua.PayManager;
import com.synerel.games.gameLibLua.WebViewHandler;
import com.synerel.games.servers.GameServers;
import com.synerel.games.wxsdk.WxSDKManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app and calls its bridges as the game's scripts would (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        // Started first, because payments and WeChat token requests go to these servers over HTTP.
        GameServers servers = GameServers.start();
        // WeChat's package is put in place before AppActivity's onCreate initialises the WeChat
        // SDK, the same order the tests use.
        WeChatApp.install(RuntimeEnvironment.getApplication());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("started " + activity.getLocalClassName());

        System.out.println("logonOpenPlatform() -> " + LogonManager.logonOpenPlatform());

        WebViewHandler.showWebView("http://game.example/notice", 100, 100, 600, 400);
        shadowOf(Looper.getMainLooper()).idle();
        View webLayout = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("showWebView -> web layout visible: " + (webLayout.getVisibility() == View.VISIBLE));
        // Not idled on its own; the idle after openWeb runs the queued work of both calls.
        WebViewHandler.removeWebView();
        WebViewHandler.openWeb("http://game.example/news");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("openWeb -> started " + shadowOf(activity).getNextStartedActivity().getDataString());

        // With no answerPaid(true), the engine receives 0,600,gold60,1, as PayManagerTest's unpaid
        // case shows; idleUntil gives up silently after 10 s.
        PayManager.PayForFee(7, 600, "gold60", "", "60 gold", 60);
        MainLooper.idleUntil(() -> ShadowPayManager.lastPayFinish != null);

        WxSDKManager.sendAuthRequest();
        // The auth request is expected to carry the snsapi_userinfo scope, as
        // authRequestReachesWeChat asserts.
        System.out.println("sendAuthRequest -> WeChat got scope "
                + WeChatApp.nextRequest(activity.getApplication()).getString("_wxapi_sendauth_req_scope"));
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "example-code";
        // The reply goes through WXEntryActivity to doGetAccessToken; the server then issues
        // tokens for openid-example-code, and nativeWXLogin receives the resulting login JSON.
        WeChatApp.replies(auth);
        MainLooper.idleUntil(() -> ShadowWxSDKManager.lastLogin != null);

        // Scene 1 maps to WXSceneSession, according to WxSDKManagerTest.
        WxSDKManager.shareText(1, "Come and play");
        System.out.println("shareText -> WeChat got a share, command "
                + WeChatApp.nextRequest(activity.getApplication()).getInt("_wxapi_command_type"));
        // The reply's default error code is OK, so nativeWXShare receives "true" during this call,
        // without idling.
        WeChatApp.replies(new SendMessageToWX.Resp());
        // Frees both server ports, so the next run can bind them again.
        servers.stop();
    }
}
