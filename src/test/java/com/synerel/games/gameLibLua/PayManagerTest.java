/*
 * Checks under Robolectric how PayManager.PayForFee reports to the engine through nativePayFinish,
 * which ShadowPayManager captures as a comma-joined string of result, money, product id and pay
 * type. Each test starts fresh servers and AppActivity, then waits for the callback with
 * MainLooper.idleUntil. The order server's ordersMade counter shows whether an order was created.
 */
package com.synerel.games.gameLibLua;

import static org.junit.Assert.assertEquals;

import com.iapppay.sdk.IAppPaySDK;
import com.synerel.games.AppActivity;
import com.synerel.games.MainLooper;
import com.synerel.games.engine.ShadowPayManager;
import com.synerel.games.servers.GameServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    private GameServers servers;

    @Before
    public void start() throws Exception {
        servers = GameServers.start();
        Robolectric.buildActivity(AppActivity.class).setup();
        // The captured result is static and outlives a test, so it is cleared; otherwise the wait
        // in pay would return a previous test's value at once.
        ShadowPayManager.lastPayFinish = null;
    }

    @After
    public void stop() {
        servers.stop();
        // The paid answer is static too, so it is reset to unpaid for the tests that follow.
        IAppPaySDK.answerPaid(false);
    }

    private static String pay(int money, String productID) throws InterruptedException {
        PayManager.PayForFee(7, money, productID, "", "60 gold", 60);
        MainLooper.idleUntil(() -> ShadowPayManager.lastPayFinish != null);
        return ShadowPayManager.lastPayFinish;
    }

    @Test
    public void aPaidOrderReachesTheEngine() throws Exception {
        IAppPaySDK.answerPaid(true);
        // Result 1 with the money, product id and pay type of the order.
        assertEquals("1,600,gold60,1", pay(600, "gold60"));
    }

    @Test
    public void anUnpaidOrderGivesZero() throws Exception {
        assertEquals("0,600,gold60,1", pay(600, "gold60"));
    }

    @Test
    public void anOrderTheServerRefusesEndsInZero() throws Exception {
        // An empty product id makes the order server answer 400, so no order is counted and the
        // engine receives zeros and an empty product id.
        assertEquals("0,0,,0", pay(600, ""));
        assertEquals(0, servers.ordersMade());
    }

    @Test
    public void zeroMoneyMakesNoOrder() throws Exception {
        // No wait follows this call; ordersMade being 1 afterwards shows that the zero-money call
        // created no order, and the 600 call created one.
        PayManager.PayForFee(7, 0, "gold60", "", "60 gold", 60);
        assertEquals("0,600,gold60,1", pay(600, "gold60"));
        assertEquals(1, servers.ordersMade());
    }
}
