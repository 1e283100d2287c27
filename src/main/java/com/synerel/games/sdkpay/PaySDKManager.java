/*
 * Wraps the IAppPay SDK. initSDK keeps the activity and initializes the SDK with the configured
 * app ID. sdkPay starts a payment for a server order ID, then reports paid as 1 or 0 through
 * PayManager.onPayFinished with pay type 1.
 */
package com.synerel.games.sdkpay;

import android.app.Activity;

import com.iapppay.sdk.IAppPaySDK;
import com.synerel.games.gameLibLua.PayManager;

public class PaySDKManager {
    private static final String TAG = "PaySDKManager";
    private static final int PAY_TYPE_IAPPPAY = 1;
    private static Activity m_activity = null;
    
    public static void initSDK(Activity act){
    	m_activity = act;
    	IAppPaySDK.init(act, iapppayConfig.appid);
    }
    
    public static void sdkPay(int nUserID, String strProductID,int nMoneyFen,int nOrderID,int nGold)
    {
    	IAppPaySDK.startPay(m_activity, String.valueOf(nOrderID), nMoneyFen, strProductID, String.valueOf(nUserID),
    			iapppayConfig.notifyurl, new IAppPaySDK.PayResultListener() {
    		public void onPayResult(boolean paid, String orderNo) {
    			PayManager.onPayFinished(paid ? 1 : 0, nMoneyFen, strProductID, PAY_TYPE_IAPPPAY);
    		}
    	});
    }
}
