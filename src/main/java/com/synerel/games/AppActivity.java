/*
 * Sets up the game's only activity: after the platform's onCreate it initialises payment with game
 * id 1, then the web view layer, then the WeChat SDK, in that order.
 */
package com.synerel.games;

import android.app.Activity;
import android.os.Bundle;

import com.synerel.games.gameLibLua.PayManager;
import com.synerel.games.gameLibLua.WebViewHandler;
import com.synerel.games.wxsdk.WxSDKManager;

public class AppActivity extends Activity {
	private static final int GAME_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayManager.onInit(this, GAME_ID);
		WebViewHandler.initWebViewContent(this);
		WxSDKManager.init(this);
	}
}
