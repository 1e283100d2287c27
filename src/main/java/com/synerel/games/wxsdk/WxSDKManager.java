/*
 * Wraps the WeChat Open SDK so that the game can log in, share web pages, text and images, and
 * pay, and sends login and share results back to native code. init must run first: it creates the
 * shared IWXAPI, keeps the Activity and builds the Handler that the public entry points post
 * messages to. That means login, web sharing and tips run on the Handler's thread, whatever thread
 * called them. Login checks for a saved token response in SharedPreferences. With one it tries a
 * refresh, and without one it starts a fresh authorization; both paths end in a user-info request
 * whose JSON goes to nativeWXLogin. Payment builds and signs a unified-order XML request, posts it
 * over a blocking HttpURLConnection, parses the reply and signs a PayReq for the WeChat app.
 */
package com.synerel.games.wxsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.synerel.games.utils.ProgressUtil;
import com.synerel.games.utils.SdkHttpListener;
import com.synerel.games.utils.SdkHttpTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class WxSDKManager {

    private static final String TAG = "WxSDKManager";
    private static final String USERDEFINE_FILE = "userdefine";

    /**
     * Values of Message.what used by the Handler; WX_PAY has no case there, so a message with it
     * would do nothing.
     */
    protected static final int WX_LOGON = 0;
    protected static final int WX_SHARE = 1;
    protected static final int WX_PAY = 2;
    protected static final int WX_TIP = 3;
    protected static final int WX_HISTORY = 4;

    /**
     * Both native callbacks take plain strings: nativeWXLogin gets the raw user-info JSON, and
     * nativeWXShare gets "true" or "false".
     */
    public native static void nativeWXLogin(String result);

    public native static void nativeWXShare(String result);

    /**
     * Static state shared by every method and set by init; all the send and toast paths
     * dereference it, so any call before init fails with a NullPointerException.
     */
    private static IWXAPI api;
    private static Activity m_activity;
    private static Handler m_handler = null;
    /**
     * Holds the request currently in flight and is passed back into each SdkHttpTask.doGet call;
     * every listener callback sets it to null again.
     */
    private static SdkHttpTask sSdkHttpTask;
    /**
     * 初始化
     */
    public static void init(Activity act) {
        // The app id is passed to createWXAPI and to registerApp. Registration only happens when
        // the WeChat client is installed at init time.
        api = WXAPIFactory.createWXAPI(act, "YOUR_WX_APP_ID");
        if (api.isWXAppInstalled()) {
            api.registerApp("YOUR_WX_APP_ID");
        }

        m_activity = act;
        // The Handler must exist before any loginHistory, sendAuthRequest, shareWebPage or dowxTip
        // call, since those post to it without a null check.
        initHandler();
        SdkHttpTask.initWebHttps("https://api.weixin.qq.com/sns/oauth2/access_token?");
    }

    private static void initHandler() {
        if(m_handler == null) {
            // new Handler() binds to the Looper of the thread that calls init, so init must run on
            // a thread that has one, normally the UI thread, and every posted message later runs
            // there. Because the handler is built only once, a second init keeps the first one.
            m_handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case WX_LOGON:
                            onAuthRequest();
                            break;
                        case WX_SHARE:
                            onShareWeb(msg.getData());
                            break;
                        case WX_TIP:
                            onwxTip(msg.getData());
                            break;
                        case WX_HISTORY:
                            onLoginHistory();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Entry point for a login that reuses a stored token: it posts WX_HISTORY, so onLoginHistory
     * runs on the Handler's thread.
     */
    public static void loginHistory(){
        Message msg = new Message();
        msg.what = WX_HISTORY;
        m_handler.sendMessage(msg);
    }

    /**
     * Any failure in this chain falls back to onAuthRequest: no saved response, saved text that is
     * not JSON, or (through doGetFreshToken) a failed refresh.
     */
    private static void onLoginHistory(){
        String response = getJsonInfo();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // optString returns an empty string when the key is absent, and that empty value
                // is still sent to doGetFreshToken, whose failure path then asks for authorization
                // again.
                String refreshcode = jsonObj.optString("refresh_token");
                doGetFreshToken(refreshcode);
            } catch (JSONException e) {
                e.printStackTrace();
                onAuthRequest();
            }
        }else{
            onAuthRequest();
        }
    }

    /**
     * Also used by doGetFreshToken as its fallback, so a failed refresh restarts authorization
     * through the Handler instead of calling onAuthRequest directly.
     */
    public static void sendAuthRequest(){
        Message msg = new Message();
        msg.what = WX_LOGON;
        m_handler.sendMessage(msg);
    }

    /**
     * Only sends the SendAuth request; the resulting code comes back outside this class and must
     * be passed to doGetAccessToken to continue the login.
     */
    private static void onAuthRequest() {
        if (api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "AuthRequest";
            api.sendReq(req);
            Log.e("Ai", "sendAuthRequest");
            Toast.makeText(m_activity, "正在打开微信授权，请稍等", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(m_activity, "未安装微信客户端，请先安装", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Packs the arguments into a Bundle under the keys that onShareWeb reads back. lineType 2
     * selects the timeline and any other value selects a single chat.
     */
    public static void shareWebPage(int lineType, String url, String title, String context) {
        Message msg = new Message();
        Bundle shareData = new Bundle();
        shareData.putInt("lineType",lineType);
        shareData.putString("url",url);
        shareData.putString("title",title);
        shareData.putString("context",context);

        msg.setData(shareData);
        msg.what = WX_SHARE;
        m_handler.sendMessage(msg);
    }

    /**
     * Blends one colour channel onto a white background: 255 + c*a/255 - a in integer arithmetic.
     * For example, c=100 and a=128 give 12800/255=50, then 255+50-128=177. With a=0 the result is
     * 255 (white), and with a=255 it is c unchanged.
     */
    private static int getSingleMixtureWhite (int color, int alpha) {
        // c*a/255 never exceeds a, so the sum stays at or below 255 and the cap below only guards
        // the range.
        int newColor = 255 + (color * alpha)/255 - alpha;
        if (newColor > 255) {
            newColor = 255;
        }
        return newColor;
    }

    /**
     * Returns an opaque colour: each RGB channel is composited onto white using the pixel's own
     * alpha, and the alpha channel is dropped.
     */
    private static int getMixtureWhite(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int newRed = getSingleMixtureWhite(red, alpha);
        int newGreen = getSingleMixtureWhite(green, alpha);
        int newBlue = getSingleMixtureWhite(blue, alpha);

        return Color.rgb(newRed, newGreen, newBlue);
    }

    /**
     * Ignores a null bundle. The thumbnail comes from the app's launcher icon, and if that icon
     * cannot be found the share still goes out without thumbData.
     */
    public static void onShareWeb(Bundle data) {
        if (data != null) {
            if (api.isWXAppInstalled()) {
                //初始化一个WXWebpageObject对象
                WXWebpageObject webpage = new WXWebpageObject();
                //填写网页的url
                webpage.webpageUrl = data.getString("url");
                //用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpage);
                //填写网页标题
                msg.title = data.getString("title");
                //填写网页介绍
                msg.description = data.getString("context");

                //设置缩略图
                try{
                    PackageManager packageManager = m_activity.getApplicationContext().getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(m_activity.getPackageName(), 0);
                    Drawable d = packageManager.getApplicationIcon(applicationInfo);
                    // The icon drawable is rendered at its intrinsic size into an ARGB bitmap so
                    // that each pixel can be read.
                    Bitmap appIcon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    d.setBounds(0, 0, appIcon.getWidth(), appIcon.getHeight());
                    d.draw(new Canvas(appIcon));
                    int w = appIcon.getWidth();
                    int h = appIcon.getHeight();
                    int[] colorArray = new int[w*h];
                    int n = 0;
                    // Rows are walked in the outer loop and columns in the inner one, so
                    // colorArray is filled in the row-major order that Bitmap.createBitmap(int[],
                    // w, h, config) expects.
                    for(int i = 0; i < h; i++) {
                        for(int j = 0; j < w; j++) {
                            colorArray[n++] = getMixtureWhite(appIcon.getPixel(j, i));
                        }
                    }
                    Bitmap newAppIcon = Bitmap.createBitmap(colorArray,w,h, Bitmap.Config.ARGB_8888);
                    // Scaled to a fixed 300x300 whatever the icon's aspect ratio. Flattening onto
                    // white first matters because JPEG keeps no alpha, so transparent areas would
                    // otherwise not come out white.
                    Bitmap thumbBitmap = Bitmap.createScaledBitmap(newAppIcon, 300, 300, true);
                    ByteArrayOutputStream thumbBuffer = new ByteArrayOutputStream();
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 75, thumbBuffer);
                    Log.e(TAG,"shareWeb thumbbuffer length: "+thumbBuffer.toByteArray().length);
                    msg.thumbData = thumbBuffer.toByteArray();
                    appIcon.recycle();
                    newAppIcon.recycle();
                    thumbBitmap.recycle();
                }catch (PackageManager.NameNotFoundException e1){

                }

                // Reached whether or not the thumbnail step succeeded.
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // lineType 2 maps to WXSceneTimeline; every other value, including 0 or 1, maps to
                // WXSceneSession.
                req.scene = data.getInt("lineType") == 2? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
                Log.e("Ai", "shareWebPage " + webpage.webpageUrl);
                Toast.makeText(m_activity, "正在打开微信分享，请稍等", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(m_activity, "未安装微信客户端，请先安装", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Unlike the web share this does not go through the Handler, so the caller's thread runs it,
     * including the Toast in the not-installed branch.
     */
    public static void shareText(final int lineType, final String context) {
        if (api.isWXAppInstalled()) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = context;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = context;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text");
            req.message = msg;
            req.scene = lineType == 2? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
            Log.e("Ai", "shareText " + context);
        } else {
            Toast.makeText(m_activity, "未安装微信客户端，请先安装", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the external storage root when it is mounted, and otherwise the app's internal files
     * directory.
     */
    public static String getWriteablePath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File sdDir = m_activity.getFilesDir();
        if(sdCardExist)
        {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        Log.e(TAG, "getWriteablePath: " + sdDir.toString());
        return sdDir.toString();
    }

    /**
     * Treats any exception thrown while building or checking the File as "does not exist".
     */
    public static boolean fileIsExists(String fileName){
        try{
            File f=new File(fileName);
            if(!f.exists()){
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the caller's thread, but all user messages go through dowxTip so the Toasts show on
     * the Handler's thread. If the file cannot be decoded, only a tip is shown and nothing is
     * sent.
     */
    public static void shareImage(final int lineType, final String fileName, final String title, final String context) throws IOException {
        if (api.isWXAppInstalled()) {
            Log.e(TAG,"shareImage: " + fileName);
            Bitmap bigBitmap = BitmapFactory.decodeFile(fileName);
            if(bigBitmap != null) {
                WXImageObject image = new WXImageObject(bigBitmap);

                // The thumbnail is a fixed 192x108 whatever the source's proportions. The full
                // bitmap goes into WXImageObject.
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bigBitmap, 192, 108, true);

                ByteArrayOutputStream thumbBuffer = new ByteArrayOutputStream();
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 75, thumbBuffer);
                Log.e(TAG,"shareImage thumbbuffer length: "+thumbBuffer.toByteArray().length);

                WXMediaMessage msg = new WXMediaMessage();
                msg.title = title;
                msg.description = context;
                msg.mediaObject = image;
                msg.thumbData = thumbBuffer.toByteArray();

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("imgshareappdata");
                req.message = msg;
                req.scene = lineType == 2? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                boolean result = api.sendReq(req);
                // The boolean returned by sendReq is appended to the tip text as "true" or
                // "false".
                dowxTip("正在打开微信分享, 请稍候..." + result);
                bigBitmap.recycle();
            }else{
                dowxTip("读取截屏文件失败, 请稍候...");
            }
        } else {
            dowxTip("未安装微信客户端，请先安装");
        }
    }

    //通过授权返回的code获取access_token和openid
    public static void doGetAccessToken(String code) {
        // First network step of a new login: it exchanges the authorization code for the token
        // response. Only a response that carries a non-empty access_token is saved, for later use
        // by onLoginHistory.
        SdkHttpTask.addWebHttp("https://api.weixin.qq.com/sns/oauth2/access_token?");

        final ProgressDialog progress = ProgressUtil.show(m_activity, "获取微信权限",
                "正在请求应用服务器,请稍候……");
        String url = "";
        url += "appid=YOUR_WX_APP_ID";
        url += "&secret=YOUR_WX_APP_SECRET";
        url += "&code=" + code;
        url += "&grant_type=authorization_code";
        Log.e("Ai", "doGetAccessToken");
        // The previous task is passed in and the new one replaces it in sSdkHttpTask. Each
        // callback below dismisses its own progress dialog.
        sSdkHttpTask = SdkHttpTask.doGet(m_activity, sSdkHttpTask,
                new SdkHttpListener() {

                    @Override
                    public void onResponse(String response) {
                        sSdkHttpTask = null;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                String token = jsonObj.optString("access_token");
                                String openid = jsonObj.optString("openid");
                                // A response without access_token (for example an error JSON) is
                                // not saved, so the next loginHistory will not find stale data
                                // from it.
                                if (!TextUtils.isEmpty(token)) {
                                    saveJsonInfo(response);
                                    doGetUserInfo(token, openid);
                                } else {
                                    Toast.makeText(m_activity, "通过code获取access_token失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(m_activity, "通过code获取access_token失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(m_activity, "通过code获取access_token失败", Toast.LENGTH_SHORT).show();
                        }
                        ProgressUtil.dismiss(progress);
                    }

                    @Override
                    public void onCancelled() {
                        ProgressUtil.dismiss(progress);
                        sSdkHttpTask = null;
                    }

                    @Override
                    public boolean onCheckResponse(String response) {
                        return !TextUtils.isEmpty(response);
                    }

                }, url);

    }


    //用refresh_token刷新token，失败时重新授权
    public static void doGetFreshToken(String refreshcode){
        // Refreshes using the stored refresh token. A failure of any kind (empty response, bad
        // JSON, or a missing access_token or openid) leads to sendAuthRequest rather than an error
        // toast.
        SdkHttpTask.addWebHttp("https://api.weixin.qq.com/sns/oauth2/refresh_token?");

        final ProgressDialog progress = ProgressUtil.show(m_activity, "获取登录token",
                "正在请求应用服务器,请稍候……");
        String url = "";
        url += "appid=YOUR_WX_APP_ID";
        url += "&grant_type=refresh_token";
        url += "&refresh_token=" + refreshcode;
        Log.e("Ai", "doGetFreshToken");
        sSdkHttpTask = SdkHttpTask.doGet(m_activity, sSdkHttpTask,
                new SdkHttpListener() {

                    @Override
                    public void onResponse(String response) {
                        sSdkHttpTask = null;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                String token = jsonObj.optString("access_token");
                                String openid = jsonObj.optString("openid");
                                // Requires both values here, whereas doGetAccessToken checks only
                                // the token; the refreshed response is not written back with
                                // saveJsonInfo.
                                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(openid)) {
                                    doGetUserInfo(token, openid);
                                }else{
                                    sendAuthRequest();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendAuthRequest();
                            }
                        } else {
                            sendAuthRequest();
                        }
                        ProgressUtil.dismiss(progress);
                    }

                    @Override
                    public void onCancelled() {
                        ProgressUtil.dismiss(progress);
                        sSdkHttpTask = null;
                    }

                    @Override
                    public boolean onCheckResponse(String response) {
                        return !TextUtils.isEmpty(response);
                    }

                }, url);
    }

    //拉取用户信息
    public static void doGetUserInfo(String token, String openid) {
        // Last step of both login paths. The response is not parsed here; any non-empty body is
        // forwarded as is.
        SdkHttpTask.addWebHttp("https://api.weixin.qq.com/sns/userinfo?");

        final ProgressDialog progress = ProgressUtil.show(m_activity, "获取登录信息",
                "正在请求应用服务器,请稍候……");
        String url = "";
        url += "access_token=" + token;
        url += "&openid=" + openid;
        Log.e("Ai", "doGetUserInfo");
        sSdkHttpTask = SdkHttpTask.doGet(m_activity, sSdkHttpTask,
                new SdkHttpListener() {

                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            // Only a non-empty body reaches native code; an empty one shows a
                            // failure toast and native code is not called.
                            nativeWXLogin(response);
                            Toast.makeText(m_activity, "获取登录信息成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(m_activity, "获取登录信息失败", Toast.LENGTH_SHORT).show();
                        }
                        ProgressUtil.dismiss(progress);
                        sSdkHttpTask = null;
                    }

                    @Override
                    public void onCancelled() {
                        ProgressUtil.dismiss(progress);
                        sSdkHttpTask = null;
                    }

                    @Override
                    public boolean onCheckResponse(String response) {
                        return !TextUtils.isEmpty(response);
                    }

                }, url);
    }

    /**
     * Makes a transaction id from the type and the current milliseconds. For example, "webpage" at
     * 1234 ms gives "webpage1234", and a null type gives just "1234".
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns 32 uppercase hex characters. Each digest byte is masked with 0xFF so that negative
     * bytes print as two positive hex digits.
     */
    private static String MD5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero, so 0x0A becomes "0A" rather than "A", which
            // keeps the length fixed at 32.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString().toUpperCase();
    }

    /**
     * Draws each character from a 36-symbol alphabet of lowercase letters and digits, using a
     * Random seeded with the current millisecond.
     */
    private static String getRandomString(int length) { //length表示生成字符串的长度
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random(System.currentTimeMillis());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Seconds since the epoch, cut down by integer division: 1234567 ms gives "1234".
     */
    private static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Joins the pairs in list order as name=value, each followed by '&'. For example,
     * [(a,1),(b,2)] gives "a=1&b=2&", and getSign then appends the key. The order of the list
     * therefore decides the signed text.
     */
    private static String getSignByList(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            str.append(params.get(i).getName()).append('=').append(params.get(i).getValue()).append('&');
        }
        return getSign(str.toString());
    }

    /**
     * The input must already end with '&' so that "key=..." is joined as a further field; the MD5
     * result comes back in uppercase.
     */
    private static String getSign(String str) {
        final String wxkey = "YOUR_WX_API_KEY";
        String sign = MD5(str + "key=" + wxkey);
        Log.v(TAG, "[data] " + str);
        Log.v(TAG, "[sign] " + sign);
        return sign;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. Exceptions
     * (including a null enumeration) are logged and fall through.
     */
    public static String getPsdnIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        // Fixed fallback, used when no matching address is found or when the lookup throws.
        return "202.96.134.133";
    }

    /**
     * Wraps each pair as <name>value</name> inside <xml>. For example, body "a&b" becomes
     * <body>a&amp;b</body>. Names are written unescaped.
     */
    private static String listToXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();

        sb.append("<xml>");
        for (int i = 0; i < params.size(); i++) {
            sb.append("<" + params.get(i).getName() + ">");
            String value = params.get(i).getValue();
            // A null value goes through the ternary as a null String, and StringBuilder then
            // appends the text "null".
            sb.append(value == null ? value : TextUtils.htmlEncode(value));
            sb.append("</" + params.get(i).getName() + ">");
        }
        sb.append("</xml>");
        return sb.toString();
    }

    /**
     * 静态函数，获取微信平台上的订单号
     *
     * @param orderid    为开发者的订单号
     * @param name       为商品名称
     * @param price      为商品价格
     * @throws IOException
     */
    public static void doGetPayOrderInfo(String orderid, String name, String price) throws IOException {
        // Blocks on network I/O, so it must be called off the UI thread. Progress and errors reach
        // the user only through dowxTip, and IOExceptions from the connection propagate to the
        // caller.
        dowxTip("正在生成订单, 请稍候...");
        String nonce = getRandomString(16);
        String clientIp = getPsdnIp();
        String goodsName = "示例商店" + "-" + name;

        // The names are added in ascending alphabetical order, and getSignByList signs them in
        // list order. A new parameter must go in at its sorted position to keep the signed string
        // in that order.
        List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
        packageParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
        packageParams.add(new BasicNameValuePair("body", goodsName));
        packageParams.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
        packageParams.add(new BasicNameValuePair("nonce_str", nonce));
        packageParams.add(new BasicNameValuePair("notify_url", "http://pay.example/payment/wxNotify.aspx"));
        packageParams.add(new BasicNameValuePair("out_trade_no", orderid));
        packageParams.add(new BasicNameValuePair("spbill_create_ip", clientIp));
        packageParams.add(new BasicNameValuePair("total_fee", price));
        packageParams.add(new BasicNameValuePair("trade_type", "APP"));

        // The sign is computed first and only then added, so it is not part of its own input.
        String sign = getSignByList(packageParams);
        packageParams.add(new BasicNameValuePair("sign", sign));

        String xmlstring = listToXml(packageParams);
        Log.e(TAG, "[doGetPayOrderInfo xml] " + xmlstring);
        byte[] xml = xmlstring.getBytes("UTF-8");

        URL url = new URL("https://api.mch.weixin.qq.com/pay/unifiedorder");
        HttpURLConnection conn = (HttpURLConnection) url
                .openConnection();
        conn.setRequestMethod("POST");
        // Only a connect timeout is set here; Content-Length is taken from the UTF-8 byte count,
        // not from the string length.
        conn.setConnectTimeout(5 * 1000);
        conn.setDoOutput(true);// 允许对外输出数据
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        conn.setRequestProperty("Content-Length", String.valueOf(xml.length));

        OutputStream outStream = conn.getOutputStream();
        outStream.write(xml);
        outStream.close();
        // Only HTTP 200 reads the body, which is collected in 1024-byte chunks, decoded as UTF-8
        // and handed to dowxPay on this same thread.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = -1;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            dowxPay(out.toString("UTF-8"));
        } else {
            dowxTip("获取订单数据失败");
        }
        conn.disconnect();
    }

    /**
     * Safe to call from any thread that has the Handler: the text travels in a Bundle under "tip",
     * and onwxTip shows it on the Handler's thread.
     */
    public static void dowxTip(String s){
        Message msg = new Message();
        msg.what = WX_TIP;
        Bundle tipData = new Bundle();
        tipData.putString("tip",s);
        msg.setData(tipData);
        m_handler.sendMessage(msg);
    }

    public static void onwxTip(Bundle data){
        String tip = data.getString("tip");
        Toast.makeText(m_activity, tip, Toast.LENGTH_LONG).show();
    }

    /**
     * Turns the unified-order XML reply into a signed PayReq. appId and partnerId come from the
     * reply rather than from constants, and nonce and timestamp are generated fresh.
     */
    public static void dowxPay(String xmlString){
        if (api.isWXAppInstalled()) {
            String nonce = getRandomString(16);
            String timeStamp = getTimeStamp();
            final PayReq request = new PayReq();

            XmlPullParser parser = Xml.newPullParser();
            int eventType;
            String return_code = null;
            String return_msg = null;
            String result_code = null;
            String err_code = null;
            String err_code_des = null;

            try {
                ByteArrayInputStream tInput = new ByteArrayInputStream(xmlString.getBytes());
                parser.setInput(tInput, "UTF-8");
                eventType = parser.getEventType();
                // For each start tag of interest the parser moves one event ahead to read the
                // element's text. XmlPullParser.next() reports CDATA as TEXT, so wrapped values
                // are read the same way. Tag names match without regard to case, and other tags
                // are skipped.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("return_code")) {
                                eventType = parser.next();
                                return_code = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("return_msg")) {
                                eventType = parser.next();
                                return_msg = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("appid")) {
                                eventType = parser.next();
                                request.appId = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("mch_id")) {
                                eventType = parser.next();
                                request.partnerId = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("result_code")) {
                                eventType = parser.next();
                                result_code = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("err_code")) {
                                eventType = parser.next();
                                err_code = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("err_code_des")) {
                                eventType = parser.next();
                                err_code_des = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("prepay_id")) {
                                eventType = parser.next();
                                request.prepayId = parser.getText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }

                // return_code is checked before result_code, so a communication failure reports
                // return_msg, and only a business failure reports err_code and err_code_des.
                if (return_code.equalsIgnoreCase("FAIL")) {
                    dowxTip("获取订单数据失败. code:" + return_code + " msg:" + return_msg);
                    return;
                } else if (result_code.equalsIgnoreCase("FAIL")) {
                    dowxTip("获取订单数据错误. code:" + err_code + " des:" + err_code_des);
                    return;
                }
                // The package value is the fixed "Sign=WXPay" that the SDK's PayReq expects.
                request.packageValue = "Sign=WXPay";
                request.timeStamp = timeStamp;
                request.nonceStr = nonce;
                String data = "appid=" + request.appId + "&noncestr=" + request.nonceStr + "&package=" + request.packageValue;
                // Fields are joined in the ascending name order appid, noncestr, package,
                // partnerid, prepayid, timestamp, with a trailing '&' so that getSign can append
                // the key.
                request.sign = getSign(data + "&partnerid=" + request.partnerId + "&prepayid=" + request.prepayId + "&timestamp=" + timeStamp + "&");
                api.sendReq(request);
            } catch (Exception e) {
                e.printStackTrace();
                dowxTip("获取订单数据失败");
            }
        } else {
            dowxTip("未安装微信客户端，请先安装");
        }
    }

    /**
     * Stores the whole access-token response under "wxjson", which onLoginHistory later reads for
     * its refresh_token. commit() writes synchronously, and errors are only printed.
     */
    private static void saveJsonInfo(String jsonString){
        try{
            SharedPreferences sharedPreferences = m_activity.getSharedPreferences(USERDEFINE_FILE,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("wxjson",jsonString);
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when nothing is stored or the read throws, which onLoginHistory
     * treats as "authorize again".
     */
    private static String getJsonInfo(){
        String string = "";
        try{
            SharedPreferences sharedPreferences = m_activity.getSharedPreferences(USERDEFINE_FILE,Context.MODE_PRIVATE);
            string = sharedPreferences.getString("wxjson","");
        }catch (Exception e){
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Only BaseResp.ErrCode.ERR_OK reports "true"; every other code, including a user cancel,
     * reports "false" to native code.
     */
    public static void doGetShareResult(int code){
        switch (code){
            case BaseResp.ErrCode.ERR_OK:
                nativeWXShare("true");
                break;
            default:
                nativeWXShare("false");
                break;
        }
    }
}
