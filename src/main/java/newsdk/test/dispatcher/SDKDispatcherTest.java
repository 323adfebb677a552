/*
 * Implements the BaseSdk operations for a test platform whose login, payment, user-center and
 * toolbar screens come from SDKUI. Each operation takes the same path: it logs the request,
 * performs or fakes the action, merges ActionType, errornu, errordesc and any extra fields into
 * the request JSON with callBack, and hands the result to the matching callback method. Those
 * callback methods send the JSON to native code under the method name receiveCallBack. Login state
 * lives in hasLogined, and the host and payCallBackUrl given to initialize decide where a
 * successful payment posts its order id.
 */
package newsdk.test.dispatcher;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;

import java.util.HashMap;
import java.util.Map;

import newsdk.base.BaseSdk;
import newsdk.base.GameConfigObject;
import newsdk.easyndk.AndroidNDKHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKDispatcherTest extends BaseSdk {
    public static String tag = "BTSDK_JAVA";
    /**
     * Filled by initialize; url holds the address the latest payment posted to and is rebuilt in
     * paySuccess.
     */
    private String payCallBackUrl = "";
    private String host = "";
    private String url = "";

    @Override
    public String isLogined(JSONObject prms) {
        // Returns "1" after a successful login and "0" before any login or after logout.
        String logState = "1";
        if (hasLogined) {
            logState = "1";
        } else {
            logState = "0";
        }
        return logState;
    }

    /**
     * initialize 初始化
     *
     * @param prms 自定义参数
     */
    @Override
    public void initialize(JSONObject prms) {
        Log.d(tag, "initialize prms ＝ " + ((prms == null) ? "" : prms.toString()));
        String host = "";
        String payCallBackUrl = "";
        // A missing key or null prms leaves an empty string, which paySuccess treats as not set.
        if (prms != null && prms.has("host")) {
            host = prms.optString("host");
        }
        if (prms != null && prms.has("payCallBackUrl")) {
            payCallBackUrl = prms.optString("payCallBackUrl");
        }
        this.host = host;
        this.payCallBackUrl = payCallBackUrl;
        // Fixed fields merged into the init result; initialization always reports SUCCESS.
        Map<String, Object> map = new HashMap<>();
        map.put("hasLogin", "1");
        map.put("supportPayType", "3");
        JSONObject res = callBack(kInit, SUCCESS, "初始化成功", prms, map);
        initCallBack(res);
    }

    /**
     * initialize 初始化回调
     *
     * @param prms
     */
    @Override
    public void initCallBack(JSONObject prms) {
        prms = prms == null ? new JSONObject() : prms;
        Log.d(tag, "init call back prms = " + prms.toString());
        // Every callback method ends this way: the JSON goes to native code as receiveCallBack,
        // and a null argument is sent as an empty object.
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", prms);
    }

    /**
     * login 登陆
     *
     * @param prms 自定义参数
     */
    @Override
    public void login(final JSONObject prms) {
        Log.d(tag, "login prms ＝ " + ((prms == null) ? "" : prms.toString()));
        // Nothing is reported until SDKUI reports a login; the result carries the user's uid under
        // both qid and uid, plus the token.
        SDKUI.loginUI(gameactivity, new SDKUI.LoginCallBack() {
            @Override
            public void loginSuccess(int type, SDKUI.UserInfo userInfo) {
                Map<String, Object> map = new HashMap<>();
                map.put("qid", userInfo.getUid());
                map.put("uid", userInfo.getUid());
                map.put("token", userInfo.getToken());
                // Set before the callback is sent, so isLogined already returns "1" when native
                // code handles the login result.
                hasLogined = true;
                JSONObject json = callBack(kLogin, SUCCESS, "登录成功", prms, map);
                loginCallBack(json);
            }
        });
    }


    /**
     * True only between a successful login and the next logout.
     */
    private boolean hasLogined = false;

    /**
     * login 登陆回调
     *
     * @param prms
     */
    @Override
    public void loginCallBack(JSONObject prms) {
        prms = prms == null ? new JSONObject() : prms;
        Log.d(tag, "login call back prms = " + prms.toString());
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", prms);
    }

    /**
     * logout 登出
     *
     * @param prms 自定义参数
     */
    @Override
    public void logout(JSONObject prms) {
        Log.d(tag, "logout prms ＝ " + ((prms == null) ? "" : prms.toString()));
        // Needs no UI; the state is cleared and success is reported at once.
        hasLogined = false;
        JSONObject res = callBack(kLogout, SUCCESS, "登出成功", prms, null);
        logoutCallBack(res);
    }

    /**
     * logout 登出回调
     *
     * @param prms
     */
    @Override
    public void logoutCallBack(JSONObject prms) {
        prms = prms == null ? new JSONObject() : prms;
        Log.d(tag, "logout call back prms = " + prms.toString());
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", prms);
    }

    /**
     * moreGame 更多游戏
     *
     * @param prms 自定义参数
     */
    public void moreGame(JSONObject prms) {
        // Only logs; no callback is sent to native code.
        Log.d(tag, "moreGame prms ＝ " + ((prms == null) ? "" : prms.toString()));
    }

    /**
     * pay 支付
     *
     * @param prms 自定义参数
     */
    @Override
    public void pay(final JSONObject prms) {
        Log.d(tag, "pay prms ＝ " + ((prms == null) ? "" : prms.toString()));
        SDKUI.payUI(gameactivity, new SDKUI.PayCallBack() {
            @Override
            public void paySuccess(int type, String param) {
                //支付成功，把订单号发给服务器
                try {
                    // WebInfo must be a JSON string holding an id, which is the order id that gets
                    // posted; if it is missing or unparsable, the exception is caught, nothing is
                    // posted, and the success callback below is still sent.
                    String webInfo = prms.getString("WebInfo");
                    JSONObject webInfoJsonObject = new JSONObject(webInfo);
                    String id = webInfoJsonObject.getString("id");
                    // host takes priority over payCallBackUrl when both are set: with host "h" and
                    // gn "g" the address is h/phone/exchange/testa/g/android?. With neither set,
                    // url keeps its earlier value, which starts empty.
                    if (!TextUtils.isEmpty(SDKDispatcherTest.this.payCallBackUrl)) {
                        url = SDKDispatcherTest.this.payCallBackUrl;
                    }
                    String gn = GameConfigObject.getInstance().get("gn");
                    if (!TextUtils.isEmpty(SDKDispatcherTest.this.host)) {
                        url = host + "/phone/exchange/testa/" + gn + "/android?";
                    }
                    final HttpParams datas = new HttpParams();
                    datas.put("babel_orderid", id);
                    // The POST runs on a new thread so the network call stays off the calling
                    // thread; its reply is only logged, and the callback below does not wait for
                    // it.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpClient client = HttpClient.defaultClient();
                            String result = client.httpPost(url, datas);
                            Log.d(tag, result);
                        }
                    });
                    t.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String price = prms.optString("ProductPrice");
                // Shows the price, the yuan sign and the param string SDKUI passed to paySuccess.
                Toast.makeText(gameactivity, price + "元" + param, Toast.LENGTH_SHORT).show();
                JSONObject res = callBack(kPay, SUCCESS, "支付成功", prms, null);
                payCallBack(res);
            }

            @Override
            public void payFailed(int type, String param) {
                //支付失败
                JSONObject res = callBack(kPay, FAILED, "充值失败(2-301)", prms, null);
                // A failure always reports FAILED with the same fixed description, whatever type
                // and param SDKUI gives.
                payCallBack(res);
            }
        });
    }

    /**
     * pay 支付回调
     *
     * @param prms
     */
    @Override
    public void payCallBack(JSONObject prms) {
        prms = prms == null ? new JSONObject() : prms;
        Log.d(tag, "pay call back prms = " + prms.toString());
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", prms);
    }

    /**
     * exit 退出游戏
     *
     * @param prms 自定义参数
     */
    @Override
    public void exit(JSONObject prms) {
        Log.d(tag, "exit prms ＝ " + ((prms == null) ? "" : prms.toString()));
        // Exit is left to doExit; no callback is sent from here.
        doExit();
    }

    /**
     * getPlatform
     */
    @Override
    public String getPlatform() {
        return "newsdk";
    }

    /**
     * Intents are ignored by this platform.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * enterUserCenter 用户中心
     *
     * @param prms 自定义参数
     */
    @Override
    public void enterUserCenter(JSONObject prms) {
        Log.d(tag, "enterUserCenter prms ＝ " + ((prms == null) ? "" : prms.toString()));
        SDKUI.userCenter(gameactivity);
    }

    @Override
    public void showToolBar(JSONObject prms) {
        Log.d(tag, "showToolBar prms ＝ " + ((prms == null) ? "" : prms.toString()));
        SDKUI.showToolBarUI(gameactivity);
    }

    @Override
    public void hideToolBar(JSONObject prms) {
        Log.d(tag, "hideToolBar prms ＝ " + ((prms == null) ? "" : prms.toString()));
        SDKUI.hideToolBarUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs the base class's pause handling first, then lets SDKUI react.
        SDKUI.onPause();
    }

    /**
     * sendInformationToPlatform 发送游戏角色信息
     *
     * @param prms 自定义参数
     */
    @Override
    public void sendInformationToPlatform(JSONObject prms) {
        Log.d(tag, "sendInformationToPlatform prms ＝ " + ((prms == null) ? "" : prms.toString()));
        // A null request is replaced by an empty object before it reaches SDKUI.
        SDKUI.sendInformationUI(gameactivity, (prms == null) ? new JSONObject() : prms);
    }

    /**
     * getUserInformation 获取用户信息
     *
     * @param prms 自定义参数
     */
    public void getUserInformation(JSONObject prms) {
        Log.d(tag, "getUserInformation prms ＝ " + ((prms == null) ? "" : prms.toString()));
        // Icon and sex are fixed values, not fetched from anywhere.
        Map<String, Object> map = new HashMap<>();
        String icon = "https://static.example/web/img/avatar.png";
        map.put("icon", icon);
        map.put("sex", "female");
        JSONObject res = callBack(kGetUserInformation, SUCCESS, "获取用户信息成功", prms, map);
        getUserInformationCallBack(res);
    }

    /**
     * getUserInformation 获取用户信息 回调
     *
     * @param prms
     */
    public void getUserInformationCallBack(JSONObject prms) {
        prms = prms == null ? new JSONObject() : prms;
        Log.d(tag, "getUserInformation call back prms = " + prms.toString());
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", prms);
    }


    /**
     * callBack 增加返回字段
     *
     * @param actionType 动作类型
     * @param errornu    错误码
     * @param errordesc  错误描述
     * @param prms       自定义参数
     * @param map        需要添加的字段集合
     */
    public static JSONObject callBack(String actionType, String errornu, String errordesc,
                                      JSONObject prms, Map<String, Object> map) {
        // Fields are written into the given object itself, so the caller's request JSON is changed
        // and returned, not copied; a null request starts from an empty object. Map entries are
        // put after the three status fields, so a map key named ActionType, errornu or errordesc
        // would replace them.
        prms = prms == null ? new JSONObject() : prms;
        try {
            prms.put("ActionType", actionType);
            prms.put("errornu", errornu);
            prms.put("errordesc", errordesc);
            if (map != null && map.size() > 0) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    prms.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the object is returned with whatever fields
            // were written before it.
            e.printStackTrace();
        }
        return prms;
    }
}
