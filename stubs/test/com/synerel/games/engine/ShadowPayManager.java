package com.synerel.games.engine;

import com.synerel.games.gameLibLua.PayManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game engine's native pay callback: prints what it receives and keeps the last one. */
@Implements(PayManager.class)
public class ShadowPayManager {
    public static String lastPayFinish;

    @Implementation
    protected static void nativePayFinish(int nResult, int nPayMoney, String strProductID, int nPayType) {
        lastPayFinish = nResult + "," + nPayMoney + "," + strProductID + "," + nPayType;
        System.out.println("engine nativePayFinish(" + lastPayFinish + ")");
    }
}
