/*
 * Constant payment SDK settings; PaySDKManager reads the app ID and notify address.
 */
package com.synerel.games.sdkpay;

public class iapppayConfig {
	public static final String appid = "";// 开发者的appid
	public static final String notifyurl = "";// 后台接口异步通知地址
	public static final String privateKey = "";// 开发者的私钥
	public static final String publicKey = "";// 平台的公钥
}
