/*
 * Shows a web page in a floating overlay above the game's activity, or opens a URL in another app.
 * initWebViewContent must run first: it stores the activity, creates the handler, and adds a
 * full-screen, invisible AbsoluteLayout holding one WebView to the activity's content. The static
 * methods showWebView, removeWebView and openWeb only pack their arguments into a Message. The
 * handler then shows and positions the WebView, hides the overlay, or sends an ACTION_VIEW intent.
 * One shared instance holds the views and the activity.
 */
package com.synerel.games.gameLibLua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

public class WebViewHandler {
	private WebView mActivityWebView;
	private Activity m_mainActivity;
	private static WebViewHandler m_instance;

	protected static final int MSG_SHOWWEBVIEW = 0;
	protected static final int MSG_REMOVEWEBVIEW = 1;
	protected static final int MSG_OPENURL = 2;
	private static Handler m_handler = null;

	/**
	 * Full-screen overlay laid over the activity's content; the WebView is placed inside it by
	 * absolute coordinates.
	 */
	private AbsoluteLayout mWebLayout;

	private static WebViewHandler getInstance() {
		if (m_instance == null) {
			m_instance = new WebViewHandler();
		}
		return m_instance;
	}

	/**
	 * Must be called on the UI thread, because it creates views and adds them to the activity.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void initWebViewContent(Activity activity) {
		getInstance().m_mainActivity = activity;
		initHandler();
		
		getInstance().mWebLayout = new AbsoluteLayout(activity);
		getInstance().mWebLayout.setFocusable(false);
		
		getInstance().mActivityWebView = new WebView(activity);
		getInstance().mActivityWebView.setBackgroundColor(Color.TRANSPARENT);
		getInstance().mActivityWebView.getSettings().setJavaScriptEnabled(true);
		getInstance().mActivityWebView.setWebViewClient(new WebViewClient());
		
		getInstance().mActivityWebView.setFocusable(true);
		
		getInstance().mWebLayout.addView(getInstance().mActivityWebView);
		
		getInstance().m_mainActivity.addContentView(getInstance().mWebLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The overlay stays hidden until a show message arrives.
		getInstance().mWebLayout.setVisibility(View.INVISIBLE);
	}
	
	private static void initHandler() {
		if (m_handler == null) {
			
			
			m_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					super.handleMessage(msg);
					switch (msg.what) {
					case MSG_SHOWWEBVIEW:
						Bundle data = msg.getData();
						if (data != null) {
							String url = data.getString("url");
							// These defaults apply only when a key is missing; showWebView always
							// sets all five.
							int x = data.getInt("x", 100);
							int y = data.getInt("y", 100);
							int width = data.getInt("width", 200);
							int height = data.getInt("height", 200);
	
							getInstance().mWebLayout.setVisibility(View.VISIBLE);
							getInstance().mActivityWebView.loadUrl(url);
							
							// The constructor takes width and height first, then x and y. For
							// example, showWebView(url, 10, 20, 300, 200) gives a 300 by 200 view
							// with its top-left corner at 10,20.
							AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width, height,x,y);
							getInstance().mActivityWebView.setFocusable(true);
							getInstance().mActivityWebView.setLayoutParams(layoutParams);
						}
						break;
					case MSG_REMOVEWEBVIEW:
						if (getInstance().mWebLayout != null) {
							getInstance().mWebLayout.setVisibility(View.GONE);
							getInstance().mActivityWebView.setFocusable(false);
							// Moving focus back to the window's decor view takes input away from
							// the hidden WebView.
							getInstance().m_mainActivity.getWindow().getDecorView().requestFocus();						
						}
						break;
					case MSG_OPENURL:
						Bundle data1 = msg.getData();
						if (data1 != null) {
							String url = data1.getString("url");
							onOpenWeb(url);
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}

	/**
	 * Builds another WebView on the UI thread, replaces the mActivityWebView field with it, and
	 * adds it to the overlay at 800 by 400 next to the existing one.
	 */
	public void openWebView() {
		m_mainActivity.runOnUiThread(new Runnable() {
			@SuppressLint("SetJavaScriptEnabled")
			public void run() {
				mActivityWebView = new WebView(m_mainActivity);
				mActivityWebView.getSettings().setJavaScriptEnabled(true);
				mActivityWebView.loadUrl("http://www.baidu.com");

				mActivityWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning true keeps every link inside this view; URLs containing tel:
						// are neither loaded here nor passed on.
						if (url.indexOf("tel:") < 0) {
							view.loadUrl(url);
						}
						return true;
					}
				});

				mActivityWebView.setLayoutParams(new ViewGroup.LayoutParams(800, 400));

				mWebLayout.addView(mActivityWebView);
			}
		});

	}

	public static void removeWebView(){
		Message mSendMsg = new Message();
		mSendMsg.what = MSG_REMOVEWEBVIEW;	
		// Requires initWebViewContent to have run, since m_handler is created only there.
		m_handler.sendMessage(mSendMsg);
	}

	public static void showWebView(String url,
			int x,int y,
			int width, int height){	
		// 使用Bundle传递数据
		Bundle mData = new Bundle();
		mData.putString("url", url);
		mData.putInt("x", x);
		mData.putInt("y", y);
		mData.putInt("width", width);
		mData.putInt("height", height);

		Message mSendMsg = new Message();
		mSendMsg.what = MSG_SHOWWEBVIEW;
		mSendMsg.setData(mData);
		m_handler.sendMessage(mSendMsg);
	}
	
	public static void openWeb(String url){
		// 使用Bundle传递数据
		Bundle mData = new Bundle();
		mData.putString("url", url);
		Message mSendMsg = new Message();
		mSendMsg.what = MSG_OPENURL;
		mSendMsg.setData(mData);
		m_handler.sendMessage(mSendMsg);
	}
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it; if none does, startActivity
	 * throws ActivityNotFoundException.
	 */
	public static void onOpenWeb(String url){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		
		getInstance().m_mainActivity.startActivity(intent);
	}


}
