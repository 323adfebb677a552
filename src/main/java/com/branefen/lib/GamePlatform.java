/*
 * Holds the SDK's shared state (app credentials, current user and backend URLs) and drives the
 * login, user-center, bind and Google Play payment flows. initSDK must run first: it fills the app
 * id and key, points Urls at debug or online hosts, starts the server-time sync and sets up
 * billing with product ids from channel_sdkconfig.json. A payment runs pay, querySkuDetails,
 * createOrder, googlePay, postOrderInfo, consumePurchase and postPurchaseconfirm, each step
 * starting from the previous asynchronous callback. Failures reach the stored PayCallBack with
 * status 2, and success on the normal path with 0. Every backend request is signed with the app
 * key over all its other parameters.
 */
package com.branefen.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.branefen.activity.PlatformActivity;
import com.branefen.bean.DevInfo;
import com.branefen.bean.PayInfo;
import com.branefen.bean.UserInfo;
import com.branefen.callback.BindCallBack;
import com.branefen.callback.LoginCallBack;
import com.branefen.callback.LogoutCallBack;
import com.branefen.callback.PayCallBack;
import com.branefen.callback.WebCallBack;
import com.branefen.db.DBOpenHelper;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import newsdk.base.DeviceUuidFactory;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;
import com.google.android.gms.billing.bean.GoogleBillingResult;
import com.google.android.gms.billing.bean.GoogleConsumeResult;
import com.google.android.gms.billing.bean.GoogleIssusResult;
import com.google.android.gms.billing.listener.GoogleBillingListener;
import com.google.android.gms.billing.listener.GoogleConsumeListener;
import com.google.android.gms.billing.listener.GoogleIssusListener;
import com.google.android.gms.billing.listener.GoogleQuerySkuDetailsListener;
import com.platform.sdk.facebook.BTFacebookLogin;
import com.platform.sdk.google.BTGoogleSDK;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GamePlatform {
    private static GamePlatform m_instance;

    /**
     * Protected so instances come from getInstance, which creates one on first use and returns it
     * afterwards.
     */
    protected GamePlatform() {
    }

    public static GamePlatform getInstance() {
        if (m_instance == null)
            m_instance = new GamePlatform();
        return m_instance;
    };

    private UserInfo mUser;
    private Context mContext;
    private String mAppId = "";
    private String mAppKey = "";
    private String mMediaId = "";
    private String mWxAppid = "";
    private String mChannel = "";
    private boolean debug = false;

    /**
     * Local seconds minus server seconds, set by the time request; getServerTime only applies it
     * once isGetTime is true.
     */
    private long diffTime = 0;
    private boolean isGetTime = false;

    private LoginCallBack loginCallBack;
    private WebCallBack webCallBack;
    private PayCallBack payCallBack;
    private BindCallBack mBindCallback;
    private BTGoogleSDK mGoogleSDK;

    /**
     * Set while a billing flow is open; googlePay drops a second request made meanwhile without
     * calling any callback.
     */
    private boolean paying = false;

    protected String tag = getClass().getSimpleName();

    public LoginCallBack getLoginCallBack() {
        return loginCallBack;
    }

    public BindCallBack getBindCallback(){
        return mBindCallback;
    }

    public WebCallBack getWebCallBack() {
        return webCallBack;
    }

    public Context getContext() {
        return mContext;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void setUser(UserInfo user) {
        mUser = user;
    }

    public UserInfo getUser() {
        return mUser;
    }

    public String getUserName() {
        return (mUser!=null)?mUser.getUserName():null;
    }

    public String getToken() {
        return (mUser!=null)?mUser.getToken():null;
    }

    public String getWxAppid() {
        return mWxAppid;
    }

    public String getChannel() {
        return mChannel;
    }
    public PayCallBack getPayCallBack() {
        return payCallBack;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Created on first use and shared, so billing setup, queries, purchases, consumption and
     * logout all go through the same BTGoogleSDK instance.
     */
    public BTGoogleSDK getGoogleSDK(){
        if (mGoogleSDK == null){
            mGoogleSDK = new BTGoogleSDK();
        }
        return mGoogleSDK;
    }
    /**
     * 初始化SDK
     * @param context 上下文
     * @param devInfo 调用参数信息
     */
    public void initSDK(Context context, DevInfo devInfo) {
        // Credentials and the context are stored before the assets are read, so they are set even
        // if an asset below fails to load.
        mAppId = devInfo.getAppId();
        mAppKey = devInfo.getAppKey();
        debug = devInfo.isDebug();
        mContext = context;
        mWxAppid = devInfo.getWxAppId();
        mMediaId = devInfo.getMediaId();
        mChannel = devInfo.getChannel();
        try {
            BufferedInputStream bis = new BufferedInputStream(context.getAssets().open("urls.json"));
            byte[] buff = new byte[bis.available()];
            bis.read(buff);
            String jsonStr = new String(buff);
            JSONObject json = new JSONObject(jsonStr);
            // debug selects the DEBUG_* hosts, otherwise the ONLINE_* ones, with /sdk/ or /user/
            // appended; a missing asset or key is only printed and leaves Urls unchanged.
            if (debug) {
                Urls.BASE_LOGIN_URL = json.getString("DEBUG_LOGIN_URL") + "/sdk/";
                Urls.WEB_BASE_LOGIN_URL = json.getString("DEBUG_WEB_URL") + "/user/";
            } else {
                Urls.BASE_LOGIN_URL = json.getString("ONLINE_LOGIN_URL") + "/sdk/";
                Urls.WEB_BASE_LOGIN_URL = json.getString("ONLINE_WEB_URL") + "/user/";
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Runs after Urls is set so the time request goes to the chosen host; the returned value
        // is ignored here, and the call only starts the offset fetch.
        getServerTime();

        try {
            InputStream is = context.getAssets().open("channel_sdkconfig.json");
            byte[] buff = new byte[is.available()];
            is.read(buff);
            is.close();
            JSONObject jsonObject = new JSONObject(new String(buff));
            JSONObject payJsonObject = jsonObject.getJSONObject("pay");
            JSONObject googlePayObject = payJsonObject.getJSONObject("google");
            JSONObject inAppObject = googlePayObject.getJSONObject("INAPP");
            JSONObject subsObject = googlePayObject.getJSONObject("SUBS");

            // Keyed by the config's own keys; only the values, the product ids, are handed to
            // billing.
            Map<String, String> inappSkus = new HashMap<>();
            Map<String, String> subsSkus = new HashMap<>();

            Iterator<String> keysIterator = inAppObject.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                inappSkus.put(key, inAppObject.getString(key));
            }

            Iterator<String> subsKeysIterator = subsObject.keys();
            while (subsKeysIterator.hasNext()) {
                String key = subsKeysIterator.next();
                subsSkus.put(key, subsObject.getString(key));
            }
            // Billing is set up only when the context is an Activity; with any other context, no
            // billing initialisation happens here.
            if (context instanceof Activity){
                getGoogleSDK().initBillingSDK((Activity)context, new ArrayList<>(inappSkus.values()),
                        new ArrayList<>(subsSkus.values()), new GoogleIssusListener() {
                            @Override
                            public void onSuccess(GoogleIssusResult result) {
                                // Reaches postPurchaseconfirm with null order id and pay info, so
                                // the payload is read back from the billing helper's cache there.
                                postPurchaseconfirm(result.getPurchase(), null, null);
                            }
                        });
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns Unix seconds as a string. Until a time reply has been parsed, each call returns the
     * local clock and sends another request; afterwards it subtracts diffTime. Example: local 1000
     * and server 990 give diffTime 10, so a later local 1050 returns "1040".
     */
    public String getServerTime() {
        long serverTime = System.currentTimeMillis() / 1000;
        if (!isGetTime) {
            HttpClient.defaultClient().httpGet(Urls.BASE_LOGIN_URL + Urls.getTime, new Callback() {

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String ret = response.body().string();
                        if (!Utils.isEmptyOrNull(ret)) {
                            JSONObject json = new JSONObject(ret);
                            // A reply without a time field gives 0 here, which makes later results
                            // count seconds from the moment of this reply.
                            diffTime = System.currentTimeMillis() / 1000 - json.optInt("time");
                            isGetTime = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request leaves isGetTime false, so the next call retries.
                @Override
                public void onFailure(Call call, IOException e) {
                    // 请求失败
                    e.printStackTrace();

                }
            });
        } else {
            serverTime -= diffTime;
        }

        return String.valueOf(serverTime);
    }

    /**
     * 登录SDK
     * @param context 调用上下文
     * @param callBack 登录回调
     */
    public void login(Context context, LoginCallBack callBack) {
        // Without an app id from initSDK, login returns without starting anything or calling the
        // callback.
        if (Utils.isEmptyOrNull(mAppId)) {
            return;
        }
        loginCallBack = callBack;
        Intent intent = new Intent(context, PlatformActivity.class);
        intent.putExtra("action", "login");
        // NEW_TASK lets a non-Activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            // Zero animation resources suppress the transition animation.
            act.overridePendingTransition(0, 0);
        }
    }

    /**
     * 登出SDK
     * @param context 调用上下文
     * @param callBack 登出回调
     */
    public void logout(Context context, LogoutCallBack callBack) {
        // Clears the stored default user and the Facebook and Google sessions only when someone is
        // logged in; the callback runs in both cases.
        if (mUser != null){
            DBOpenHelper.getInstace(mContext).cancelDefaultUser();
            BTFacebookLogin.getInstance().logout();
            getGoogleSDK().logout();
            mUser = null;
        }
        if(callBack!=null){
            callBack.callback();
        }
    }

    /**
     * 调用SDK界面
     * @param webCallBack 回调接口
     * @param prms 参数
     */
    public void enterUserCenter(WebCallBack webCallBack, JSONObject prms) {
        // The callback is stored even when there is no token, in which case no screen opens.
        this.webCallBack = webCallBack;
        if (!Utils.isEmptyOrNull(getToken())) {
            HttpParams params = new HttpParams();
            params.put("appid", getAppId());
            params.put("username", getUserName());
            params.put("token", getToken());
            params.put("os", "android");
            params.put("mediaid", getMediaId());
            params.put("time", getServerTime());
            params.put("ext", "1");
            params.put("ext2", "1");
            params.put("language", "TC");
            // Caller parameters are added after the defaults and before the sign, so they are
            // signed as well.
            if (null != prms) {
                Iterator<String> iterator = prms.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = prms.optString(key);
                    params.put(key, value);
                }
            }
            params.put("sign", Utils.getSign(params, getAppKey()));
            // The signed parameters are appended to the user-center URL, which the platform
            // activity receives as an extra.
            String url = Utils.jointUrl(Urls.WEB_BASE_LOGIN_URL + Urls.userCenter, params);
            Intent intent = new Intent(mContext, PlatformActivity.class);
            intent.putExtra("action", "usercenter");
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            if (mContext instanceof Activity) {
                Activity act = (Activity) mContext;
                act.overridePendingTransition(0, 0);
            }
        }
    }

    public void openAgreement(Context context){
        Intent intent = new Intent(context, PlatformActivity.class);
        intent.putExtra("action", "agree");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public void openBind(Context context, BindCallBack callBack){
        this.openBind(context, 0, true, callBack);
    }

    /**
     * 打开绑定
     * @param type 绑定类型
     */
    public void openBind(Context context, int type, boolean hideask, BindCallBack callBack){
        // A null callback makes the call do nothing.
        if(callBack==null){
            return;
        }
        if(mUser!=null){
            // The bind screen opens when type is 0, or when the user is type 1 with an empty
            // bind-type string. With a non-Activity context the screen still opens, but execution
            // falls through and the callback also receives status 0 at once.
            if((mUser.getBindSSonType().length()==0 && mUser.getType()==1) || type==0){
                mBindCallback = callBack;
                Intent intent = new Intent(context, PlatformActivity.class);
                intent.putExtra("action", "bind");
                intent.putExtra("hideask", hideask);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if(context instanceof Activity){
                    Activity act = (Activity) context;
                    act.overridePendingTransition(0, 0);
                    return;
                }
            }
            callBack.callback(0, "No need to open bind");
        }else{
            callBack.callback(-1, "user is null");
        }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getApplicationContext().getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionName;
    }

    /**
     * 支付
     * @param context 上下文
     * @param payInfo 支付信息
     * @param payCallBack 支付回调信息
     */
    public void pay(final Context context, final PayInfo payInfo, final PayCallBack payCallBack){
        // Stored before the null check; with a null callback nothing further happens.
        this.payCallBack = payCallBack;
        if (payCallBack != null){
            // mUser must already be set, since it is dereferenced here. The stored bind_date value
            // for this user name suppresses the bind prompt when present.
            String neverAsk = Utils.getSp(context, "bind_date_"+mUser.getUserName(),"");
            if(mUser.getIsBind()==0 && mUser.getType()==1 && Utils.isEmptyOrNull(neverAsk)){
                // The SKU query continues whatever status the bind flow reports. With type 1 and a
                // non-empty bind-type string, openBind calls back with status 0 right away.
                this.openBind(context, 1, false, new BindCallBack() {
                    @Override
                    public void callback(int status, String msg) {
                        querySkuDetails(context, payInfo);
                    }
                });
            }else{
                querySkuDetails(context, payInfo);
            }
        }
    }

    /**
     * 查询商品详情
     * @param context 上下文
     * @param payInfo 支付参数
     */
    private void querySkuDetails(final Context context, final PayInfo payInfo){

        getGoogleSDK().querySkuDetails(payInfo.getProductId(), payInfo.getSkuType(), new GoogleQuerySkuDetailsListener() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                // Only the first SkuDetails is used, for its currency code; an empty list, a null
                // currency or a query failure reports status 2.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    SkuDetails details = skuDetailsList.get(0);
                    String currencyCode = details.getPriceCurrencyCode();
                    if (currencyCode != null) {
                        String packageVersion = getAppVersionName(context);
                        createOrder(payInfo, currencyCode, packageVersion);
                    } else {
                        payCallBack.callBack(2, null);
                    }
                } else {
                    payCallBack.callBack(2, null);
                }
            }

            @Override
            public void onFail() {
                payCallBack.callBack(2, null);
            }
        });
    }

    /**
     * 创建订单
     * @param payInfo 支付信息
     * @param currencyCode 货币代码
     * @param packageVersion 应用版本
     */
    private void createOrder(final PayInfo payInfo, String currencyCode, String packageVersion){
        HttpParams params = new HttpParams();
        params.put("pl", "google");
        params.put("os", "android");
        params.put("appid", getAppId());
        params.put("token", getToken());
        params.put("group_id", payInfo.getServerId());
        params.put("product_id", payInfo.getProductId());
        params.put("product_type", payInfo.getProductType());
        params.put("amount", String.valueOf(payInfo.getAmount()));
        params.put("uuid", DeviceUuidFactory.getUUID(getContext()).toString());
        params.put("time", getServerTime());
        params.put("ext", payInfo.getExt());
        params.put("language", "TC");
        params.put("mediaid", "google");
        params.put("currency", currencyCode);
        params.put("packageVersion", packageVersion);
        // Signed last so every order field, including currency and package version, is covered.
        params.put("sign", Utils.getSign(params, getAppKey()));

        String url = Urls.BASE_LOGIN_URL + Urls.createorder;
        HttpClient.defaultClient().httpPost(url, params, new HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    String ret = jsonObject.getString("ret");
                    // On "ok", the server's order id and skuType, not the caller's, drive the
                    // billing flow.
                    if("ok".equals(ret)){
                        String orderid = jsonObject.getString("id");
                        String skuType = jsonObject.getString("skuType");
                        googlePay(orderid, skuType, payInfo);
                    }else{
                        String msg = jsonObject.getString("msg");
                        // The server message is shown on the stored context; the callback then
                        // gets status 2 with the pay info.
                        Toast.makeText(mContext, msg,Toast.LENGTH_LONG).show();
                        if (payCallBack != null) {
                            payCallBack.callBack(2, payInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallBack != null) {
                        payCallBack.callBack(2, payInfo);
                    }
                }
            }
        });

    }

    /**
     * google支付
     */
    private void googlePay(final String orderid, String skuType, final PayInfo payInfo){
        if(!paying){
            // Reset in both billing outcomes so a later payment can start.
            paying = true;
            // Built as orderid_token_serverid; postOrderInfo and postPurchaseconfirm rebuild the
            // same string, so the three match only while the token is unchanged.
            String developerPayload = orderid + "_" + getToken() + "_" + payInfo.getServerId();
            getGoogleSDK().pay(payInfo.getProductId(), skuType, developerPayload, new GoogleBillingListener() {
                @Override
                public void onSuccess(GoogleBillingResult result) {
                    paying = false;
                    if (result != null && result.getPurchases() != null) {
                        // Each returned purchase is posted separately under the same order id.
                        for (Purchase purchase : result.getPurchases()){
                            postOrderInfo(purchase, orderid, payInfo);
                        }
                    }
                }
                @Override
                public void onFailed(GoogleBillingResult result) {
                    paying = false;
                    if (payCallBack != null) {
                        payCallBack.callBack(2, null);
                    }
                }
            });
        }

    }

    /**
     * 提交订单信息到第三方服务器
     * @param purchase 订单信息
     * @param payInfo 支付参数
     */
    private void postOrderInfo(final Purchase purchase, final String orderid, final PayInfo payInfo){
        String developerPayload = orderid + "_" + getToken() + "_" + payInfo.getServerId();
        HttpParams params = new HttpParams();
        params.put("action", "purchasepost");
        params.put("version", "3");
        params.put("inapp_purchase_data", purchase.getOriginalJson());
        params.put("inapp_data_signature", purchase.getSignature());
        params.put("developer_payload", developerPayload);
        params.put("sdk_order_id", orderid);
        params.put("language", "TC");
        params.put("uuid", DeviceUuidFactory.getUUID(getContext()).toString());
        params.put("serverid", payInfo.getServerId());
        params.put("token", getToken());
        params.put("time", getServerTime());
        params.put("sign", Utils.getSign(params, getAppKey()));

        // The googlePay path is a format pattern filled with the app id.
        String url = String.format(Urls.BASE_LOGIN_URL + Urls.googlePay, getAppId());
        HttpClient.defaultClient().httpPost(url, params, new HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    int errorno = jsonObject.getInt("errorno");
                    // Only errorno 0 leads to consumption and then confirmation. A consume failure
                    // reports status 2 with the pay info; a server error or parse failure reports
                    // status 2 with null.
                    if(errorno==0){
                        getGoogleSDK().consumePurchase(purchase, new GoogleConsumeListener() {
                            @Override
                            public void onSuccess(GoogleConsumeResult result) {
                                postPurchaseconfirm(result.getPurchase(), orderid, payInfo);
                            }
                            @Override
                            public void onFailed(GoogleConsumeResult result) {
                                if (payCallBack != null) {
                                    payCallBack.callBack(2, payInfo);
                                }
                            }
                        });
                    }else{
                        if (payCallBack != null) {
                            payCallBack.callBack(2, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallBack != null) {
                        payCallBack.callBack(2, null);
                    }
                }
            }
        });

    }

    /**
     * Has two callers: the normal flow with an order id and pay info, and billing setup in initSDK
     * with both null.
     */
    private void postPurchaseconfirm(final Purchase purchase, final String orderid, final PayInfo payInfo){
        Log.d("***TAG", "postPurchaseconfirm: orderid:"+orderid+"_payInfo:"+payInfo);

        String developerPayload;

        if(payInfo == null || orderid == null) {
            // Reads the payload cached by the billing helper for this product id.
            developerPayload = getGoogleSDK().readDeveloperPayload(purchase.getSku());
        }else{
            developerPayload = orderid + "_" + getToken() + "_" + payInfo.getServerId();
        }

        HttpParams params = new HttpParams();
        params.put("action", "purchaseconfirm");
        params.put("version", "3");
        params.put("inapp_purchase_data", purchase.getOriginalJson());
        params.put("inapp_data_signature", purchase.getSignature());
        params.put("developer_payload", developerPayload);
        // When orderid is null, the order id, token and server id are cut from fixed character
        // ranges (0–23, 24–40, 41–48). This relies on the cached payload having exactly that
        // layout; a shorter or null payload throws here, before the request is sent and outside
        // the try below.
        params.put("sdk_order_id", orderid==null? developerPayload.substring(0,23) : orderid);
        params.put("language", "TC");
        params.put("uuid", DeviceUuidFactory.getUUID(getContext()).toString());
        params.put("serverid", payInfo==null? developerPayload.substring(41,48) : payInfo.getServerId());
        params.put("token", orderid==null? developerPayload.substring(24, 40) :  getToken());
        params.put("time", getServerTime());
        params.put("sign", Utils.getSign(params, getAppKey()));

        String url = String.format(Urls.BASE_LOGIN_URL + Urls.googlePay, getAppId());
        HttpClient.defaultClient().httpPost(url, params, new HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                Log.d("TAG", "onResponse: code:"+code+",response:"+response);
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    int errorno = jsonObject.getInt("errorno");
                    if(errorno==0){
                        // The cached payload is removed only after errorno 0; a non-zero errorno
                        // keeps it and calls no callback.
                        getGoogleSDK().removeCacheDeveloperPayload(purchase.getSku());
                        // Success is reported only on the normal flow, and the setup path stays
                        // silent.
                        if (payCallBack != null && payInfo != null) {
                            payCallBack.callBack(0, payInfo);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure reports status 2 with null, even on the setup path if a
                    // callback is stored.
                    e.printStackTrace();
                    if (payCallBack != null) {
                        payCallBack.callBack(2, null);
                    }
                }
            }
        });

    }

}
