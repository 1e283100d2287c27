package com.iapppay.sdk;

import android.app.Activity;

/**
 * Stand-in for the iapppay billing SDK, with only the calls PaySDKManager makes.
 * It answers every payment unpaid; only a test's own call to answerPaid makes it answer paid.
 */
public class IAppPaySDK {
    public interface PayResultListener {
        void onPayResult(boolean paid, String orderNo);
    }

    private static String sAppId;
    private static boolean sPaid = false;

    public static void init(Activity activity, String appId) {
        sAppId = appId;
    }

    public static void startPay(Activity activity, String orderNo, int amountFen, String product,
                                String user, String notifyUrl, PayResultListener listener) {
        if (sAppId == null) {
            throw new IllegalStateException("IAppPaySDK.init was not called");
        }
        listener.onPayResult(sPaid, orderNo);
    }

    public static void answerPaid(boolean paid) {
        sPaid = paid;
    }
}
