/*
 * Acts as the WeChat app under Robolectric. install registers a package under WeChat's name with
 * the SDK's own signature value and sets the app icon. nextRequest waits for the next activity
 * started toward WeChat and returns its extras. replies serialises a response and starts
 * WXEntryActivity with it. Tests and AppExample call install before starting AppActivity, call
 * nextRequest after each call that sends WeChat a request, and call replies to play WeChat's
 * answer.
 */
package com.synerel.games;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.synerel.games.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** The WeChat app under Robolectric, for tests and the example: its package record, what it was sent, its replies. */
public final class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";

    public static void install(Application app) throws ReflectiveOperationException {
        // Reads the SDK's private WX_APP_SIGNATURE field by reflection and signs the installed
        // package with that value.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = PACKAGE;
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.metaData = new Bundle();
        // Meta-data naming WeChat's pay entry activity, used for the pay request that
        // payOrderInfoSendsThePayRequest checks.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // The web-page share takes its thumbnail from this icon;
        // aWebShareTakesItsThumbFromAnAdaptiveIcon replaces the icon with an adaptive one.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.icon));
    }

    /** The extras of the next request handed to WeChat. */
    public static Bundle nextRequest(Application app) throws InterruptedException {
        // Some requests are sent only after background HTTP work, such as the pay order, so this
        // waits up to 10 s before taking the intent.
        MainLooper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Fails the test if the next started activity went to anything but WeChat's package.
        assertEquals(PACKAGE, sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /** WeChat answers the app through its WXEntryActivity. */
    public static void replies(BaseResp resp) {
        Bundle reply = new Bundle();
        // The response's fields become extras, which WXEntryActivity's handleIntent reads back
        // into a response object.
        resp.toBundle(reply);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        Intent intent = new Intent().putExtras(reply)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", a.a(content, Build.SDK_INT, PACKAGE));
        // setup runs onCreate and with it onResp synchronously, so a share result is already
        // recorded when this returns; a login still needs idling because its token fetch goes over
        // HTTP.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }
}
