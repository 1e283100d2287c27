package com.synerel.games.engine;

import com.synerel.games.wxsdk.WxSDKManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game engine's native WeChat callbacks: prints what they receive and keeps the last ones. */
@Implements(WxSDKManager.class)
public class ShadowWxSDKManager {
    public static String lastLogin;
    public static String lastShare;

    @Implementation
    protected static void nativeWXLogin(String result) {
        lastLogin = result;
        System.out.println("engine nativeWXLogin(" + result + ")");
    }

    @Implementation
    protected static void nativeWXShare(String result) {
        lastShare = result;
        System.out.println("engine nativeWXShare(" + result + ")");
    }
}
