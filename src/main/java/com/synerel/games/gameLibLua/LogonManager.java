/*
 * Reports whether third-party platform logon is used; it always returns false.
 */
package com.synerel.games.gameLibLua;

public class LogonManager {
	/** 第三方平台联运 **/
	public static boolean logonOpenPlatform(){
		return false;
	}
}
