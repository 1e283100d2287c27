package com.synerel.games.sdkpay;

import android.app.Activity;

public class PaySDKManager {
    private static final String TAG = "PaySDKManager";
    private static Activity m_activity = null;
    
    public static void initSDK(Activity act){
    	m_activity = act;
    }
    
    public static void sdkPay(int nUserID, String strProductID,int nMoneyFen,int nOrderID,int nGold)
    {}
}
