/*
 * Runs an in-app purchase in two steps on a Handler. PayForFee queues a PAY_GENITEM message.
 * genOrder then asks the order server for a numeric order ID on a worker thread, and a PAY_DOPAY
 * message hands that ID to PaySDKManager.sdkPay. Results reach native code through onPayFinished,
 * either from the SDK listener or with all zeros when no order ID comes back. All state is static
 * and set by onInit, which must run before PayForFee because messages go through m_handler. The
 * handler is built without a Looper argument, so it runs on whichever thread called onInit.
 */
package com.synerel.games.gameLibLua;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synerel.games.sdkpay.PaySDKManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PayManager
{
	/**
	 * Message codes: PAY_GENITEM asks the server for an order ID, and PAY_DOPAY starts the SDK
	 * payment with that ID.
	 */
	protected static final int PAY_GENITEM = 0;
	protected static final int PAY_DOPAY = 1;
	private static final String TAG = "PayManager";
	private static final String _orderPath = "http://orders.example/aippGenOrder.aspx";
	private static Activity m_activity = null;
	private static Handler m_handler = null;
	/**
	 * Sent to the order server as GameID with every order request.
	 */
	private static int _gameID = 0;
	
	public static void onInit(Activity act,int gameID){
		m_activity = act;
		_gameID = gameID;
		PaySDKManager.initSDK(act);
		initHandler();
	}
	//调用sdk支付
	public static void PayForFee(final int nUserID,final int nMoneyFen,final String strProductID,final String strMMPID,final String strProductName,final int gold)
    {
		
        Log.v(TAG,"PayForFee " + nUserID + ",nMoneyFen," + strProductID);
        Message recvSelfIDMsg = new Message();
        Bundle payData = new Bundle();
        payData.putInt("playerID", nUserID);
        payData.putInt("PayMoney", nMoneyFen);
        payData.putInt("Gold", gold);
        payData.putString("ProductID",strProductID);
        payData.putString("MMPID", strMMPID);
        payData.putString("ProductName", strProductName);
        
        recvSelfIDMsg.setData(payData);
        recvSelfIDMsg.what = PAY_GENITEM;
        Log.v(TAG,"ready to send message");
        // Hands the work to the handler's thread, so PayForFee returns at once; the network call
        // happens later on a separate thread.
        m_handler.sendMessage(recvSelfIDMsg);
        
	}
	
	//初始化pay的信息,使用http模块
	private static void initHandler(){
		// The guard keeps a single handler even if onInit runs again.
		if(m_handler == null){
			m_handler = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					
					switch (msg.what)
					{
					case PAY_GENITEM:
						genOrder(msg.getData());
						break;
					case PAY_DOPAY:
						doPay(msg.getData());
						break;
					default:
						break;
					}
				}
			};
		}
	}
	
	private static void genOrder(final Bundle chargeData){
		if (chargeData != null)
		{
			final int playerID = chargeData.getInt("playerID", 0);
			final int nGold = chargeData.getInt("Gold", 0);
			final int chargeMoney = chargeData.getInt("PayMoney", 0);
			final String strProductID = chargeData.getString("ProductID");
			
			// A request with a non-positive player ID or amount is dropped here without any call
			// to onPayFinished.
			if (playerID > 0 && chargeMoney > 0)
			{
				// The HTTP request blocks, so it runs on a new thread, and its result returns to
				// the handler as a PAY_DOPAY message.
				new Thread(new Runnable() {
					public void run() {
						int PayId = getItemBuyID(_gameID, playerID, chargeMoney, strProductID);	
						if(PayId !=0){
							Message recvSelfIDMsg = new Message();
							Bundle payData = new Bundle();
							payData.putInt("PayMoney", chargeMoney);
							payData.putString("ProductID", strProductID);
							payData.putInt("UserID",playerID);
							payData.putInt("PaySelfID", PayId);
							payData.putInt("Gold", nGold);
							
				            payData.putString("ProductName", chargeData.getString("ProductName"));
							
							recvSelfIDMsg.setData(payData);
							recvSelfIDMsg.what = PAY_DOPAY;
							m_handler.sendMessage(recvSelfIDMsg);
						}else{
							// An order ID of 0 means no usable order; native code gets result 0
							// with zero amount, an empty product ID and pay type 0.
							onPayFinished(0, 0, "", 0);
						}
					}
				}).start();
			}
		}
	}
	private static void doPay(Bundle chargeData){
		if (chargeData != null)
        {
			int nMoneyFen = chargeData.getInt("PayMoney");
			// PaySelfID is the server order ID that getItemBuyID returned.
			int orderID = chargeData.getInt("PaySelfID");
			int nGold = chargeData.getInt("Gold");
			int nUserID = chargeData.getInt("UserID");
			String strProductID = chargeData.getString("ProductID");
        	
        	PaySDKManager.sdkPay(nUserID,strProductID ,nMoneyFen ,orderID,nGold);
        }
	}
	
	/**
	 * Posts UserID, GameID, Price and ProductID as a UTF-8 form and returns the response body as
	 * an integer order ID. It returns 0 on a non-200 status, an I/O error or a body that does not
	 * parse.
	 */
	private static int getItemBuyID(int gameid,int playerid,int price,final String strProductID){
		String result ="";
		HttpPost httpost = new HttpPost(_orderPath); 
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("UserID", String.valueOf(playerid)));
		params.add(new BasicNameValuePair("GameID", String.valueOf(gameid)));
		params.add(new BasicNameValuePair("Price", String.valueOf(price)));
		params.add(new BasicNameValuePair("ProductID", strProductID));
		try {
			httpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpost); 
			/*
			 * 1.若state==200，返回中有需要的参数
			 */
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("取得状态码");
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
				System.out.println("result:" + result);

			} else {
				System.out.println("返回的StatusCode:" + response.getStatusLine().getStatusCode());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int buyID = 0;
		//正则表达式 过滤掉服务器响应中的Html标签
		result =result.replaceAll("<[.[^<]]*>", "");
		if (!result.equals("")) {
			try{
				buyID=Integer.valueOf(result);
			}catch(Exception e){
			
			}
		}
		return buyID;
	}
	
	//原生回调
	public static void onPayFinished(int nResult,int nPayMoney,String strProductID,int nPayType)
	{
		// Reached from the order worker thread on failure and from the SDK listener after a
		// payment attempt; nResult is 1 for paid and 0 otherwise.
		nativePayFinish(nResult,nPayMoney,strProductID,nPayType);
	}
	
	/**
	 * Implemented in the loaded native library; the Java side only forwards the four values.
	 */
	public static native void nativePayFinish(int nResult,int nPayMoney,String strProductID,int nPayType);
	
}
