/*
 * Lets the user pick how to sign in to the game SDK and leads each sign-in to a common end.
 * Starting the page first opens ProtocolPage. When that page forwards an agree or error code back,
 * this page appears and, if the database holds a default user, tries a silent cookie login.
 * Facebook and Google tokens, the guest register-then-password flow and the cookie login all call
 * the server, and on success they meet in onLoginSuccess. That method stores the user and opens
 * LoginSuccessPage, which forwards back here so the game's LoginCallBack is told and the activity
 * closes. An unbound guest may be sent to BindPage first, and mDefaultUser is the user that a bind
 * success then logs in.
 */
package com.branefen.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.branefen.bean.Ret;
import com.branefen.bean.UserInfo;
import com.branefen.callback.LoginCallBack;
import com.branefen.db.DBOpenHelper;
import com.branefen.google.Subscription;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.lib.GamePlatform;
import com.branefen.utils.Constant;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;
import com.branefen.view.Alert;
import com.google.android.gms.auth.api.bean.GoogleLoginResult;
import com.google.android.gms.auth.api.listener.GoogleLoginListener;
import com.platform.sdk.facebook.BTFacebookLogin;
import com.platform.sdk.facebook.listener.BTFacebookLoginListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 登陆方式选择页面
 *
 */
public class LoginMainPage extends ToolBarPage {

    /**
     * Loaded from the database in onCreate and may be null. The cookie login refreshes it in
     * place, guest password login replaces it before opening BindPage, and the bind-success branch
     * of onForward logs it in.
     */
    private UserInfo mDefaultUser;

    /**
     * Read from GamePlatform in onCreate and may be null, in which case onLoginCallBack skips the
     * call to the game.
     */
    private LoginCallBack mLoginCallBack;

    private GamePlatform mPlatform;

    /**
     * Maps the numeric login type stored on UserInfo to the string handed to the game. For
     * example, a Google login sets type 3, so the callback receives "loginWayGoogle"; a type
     * missing from the table yields null from get.
     */
    static Map<Integer, String> userType = new HashMap<>();

    // 登陆方式
    private View mLoginFacebook;
    private View mLoginGoogle;
    private View mLoginGuest;
    private View mLoginPanda;

    static {
        userType.put(1, "loginWayGuest");
        userType.put(2, "loginWayFacebook");
        userType.put(3, "loginWayGoogle");
        userType.put(4, "loginWayUserName");
        userType.put(5, "loginWayLine");
        userType.put(6, "loginWayTwitter");
    }

    public LoginMainPage(Activity activity) {
        super(activity);
    }

    public LoginMainPage(Activity activity, Page prevPage) {
        super(activity, prevPage);
    }

    public LoginMainPage(Activity activity, Page prevPage, Bundle parameter) {
        super(activity, prevPage, parameter);
    }

    @Override
    protected void initView(String layoutName) {
        super.initView(layoutName);
    }

    @Override
    protected void onCreate() {
        // Runs from Page's constructor, so mPlatform, the views, mDefaultUser and mLoginCallBack
        // are all set before start() is called.
        super.onCreate();
        mPlatform = GamePlatform.getInstance();
        // Page.initView(String) resolves the layout name and calls the initView(int) override
        // below, which binds the four login buttons.
        initView("gamesdk_loginmain");
        // 顶部标题
        mTxtTitle.setText(findStringID("gamesdk_string_login_type"));
        // 从数据库获取默认用户信息
        mDefaultUser = DBOpenHelper.getInstace(activity).selectDefaultUser();
        // 登陆的回调借口
        mLoginCallBack = mPlatform.getLoginCallBack();
    }

    @Override
    public void start() {
        // The page does not show itself here. ProtocolPage is shown with this page as its previous
        // page, and this page only appears when ProtocolPage forwards RESULTCODE_PROTOCOL_AGREE or
        // RESULTCODE_PROTOCOL_ERROR back to onForward.
        Page pageProtocol = new ProtocolPage(activity, this, new Bundle());
        pageProtocol.start();
    }

    @Override
    protected void initView(int layoutID) {
        // super must run first because it inflates rootView, which every findViewById below reads.
        super.initView(layoutID);

        mLoginFacebook = findViewById("gamesdk_id_login_facebook");
        mLoginGoogle = findViewById("gamesdk_id_login_google");
        mLoginGuest = findViewById("gamesdk_id_login_guest");
        mLoginPanda = findViewById("gamesdk_id_login_panda");

        // All four buttons share this page as their listener, and onClick tells them apart by
        // comparing view references.
        mLoginFacebook.setOnClickListener(this);
        mLoginGoogle.setOnClickListener(this);
        mLoginGuest.setOnClickListener(this);
        mLoginPanda.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // facebook 登陆
        if (v == mLoginFacebook) {
            // A Facebook token is exchanged under login type 2; failure and cancel only show a
            // toast and leave this page unchanged.
            BTFacebookLogin.getInstance().login(new BTFacebookLoginListener() {
                @Override
                public void onSuccess(String token) {
                    loginWithThirdToken(token, 2);
                }

                @Override
                public void onFailed() {
                    Utils.showToast(activity, getString("gamesdk_string_facebook_fail"));
                }

                @Override
                public void onCancel() {
                    Utils.showToast(activity, getString("gamesdk_string_facebook_cancel"));
                }
            });
        }
        // google 登陆
        else if (v == mLoginGoogle) {
            // A Google token is exchanged under login type 3, the same server call as Facebook
            // with a different action.
            GamePlatform.getInstance().getGoogleSDK().login(new GoogleLoginListener() {
                @Override
                public void onSuccess(GoogleLoginResult bean) {
                    loginWithThirdToken(bean.getToken(), 3);
                }

                @Override
                public void onFailed(GoogleLoginResult bean) {
                    // -3 表示未安装 Google
                    if (bean.getCode() == -3) {
                        Utils.showToast(activity, getString("gamesdk_string_no_google_installed"));
                    } else  {
                        Utils.showToast(activity, getString("gamesdk_string_Google_fail"));
                    }
                }
            });
        }
        // 游客模式
        else if (v == mLoginGuest) {
            // 是否已确认过游客登陆提示
            boolean isguestLogin = Utils.getSp(activity, "isguestlogin", false);
            // The prompt is shown only until the user confirms it once; after that the saved flag
            // goes straight to guestLogin. Cancelling only dismisses the dialog, so the prompt
            // appears again on the next tap.
            if (isguestLogin) {
                guestLogin();
            } else {
                Alert alert = new Alert(activity);
                alert.setCancelable(true);
                alert.setFirstText(getString("gamesdk_string_guest_hint6"));
                alert.setSecondText(getString("gamesdk_string_guest_hint7"));
                // 取消按钮
                alert.addPositive(getString("gamesdk_string_cancel"), new Alert.OnClickListener() {
                    @Override
                    public void onClick(Alert dialog, View v) {
                        dialog.dismiss();
                    }
                });
                // 确认按钮
                alert.addNegative(getString("gamesdk_string_confirm"), new Alert.OnClickListener() {
                    @Override
                    public void onClick(Alert alert, View v) {
                        // 记录已确认游客登陆提示
                        Utils.saveSp(activity, "isguestlogin", true);
                        alert.dismiss();
                        // 开始游客登陆流程
                        guestLogin();
                    }
                });
                alert.showDialog();
            }
        }
        // 账号登陆
        else if (v == mLoginPanda) {
            // AccountLoginPage is started with this page as its previous page, so any result it
            // forwards comes back through onForward.
            Page accountLogin = new AccountLoginPage(activity, this);
            accountLogin.start();
        }
    }

    @Override
    public void onForward(int actionID, Bundle parameter) {
        super.onForward(actionID, parameter);
        // RESULTCODE_LOGIN_SUCCESS arrives from LoginSuccessPage after its exit animation. It
        // reports status 0 to the game and closes the activity.
        if (actionID == Constant.RESULTCODE_LOGIN_SUCCESS) {
            UserInfo user = (UserInfo) parameter.getSerializable("user");
            onLoginCallBack(0, "登录成功", user);
            activity.finish();
        }
        // 最终登陆成功流程
        else if (actionID == Constant.RESULTCODE_ACCOUNT_LOGIN_SUCCESS) {
            UserInfo user = (UserInfo) parameter.getSerializable("user");
            // Both this branch and the one above read "user" from the bundle, so the forwarding
            // page must pass a non-null bundle holding a UserInfo.
            onLoginSuccess(user);
        }
        else if (actionID == Constant.RESULTCODE_ACCOUNT_BIND_SUCCESS) {
            // RESULTCODE_ACCOUNT_BIND_SUCCESS completes login with the stored default user, which
            // guest login may have replaced.
            onLoginSuccess(mDefaultUser);
        } else if (actionID == Constant.RESULTCODE_PROTOCOL_AGREE || actionID == Constant.RESULTCODE_PROTOCOL_ERROR) {
            // RESULTCODE_PROTOCOL_AGREE and RESULTCODE_PROTOCOL_ERROR redisplay this page. If a
            // user was stored earlier, they also try an automatic cookie login.
            show();
            if (mDefaultUser != null) {
                loginWithCookie();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 游客登陆
     */
    private void guestLogin() {
        // Asks the server for a new guest account with action reg. Only an HTTP code of 0 is
        // handled; any other code just closes the loading dialog.
        HttpParams params = new HttpParams();
        params.put("action", "reg");
        showLoading();
        HttpClient.defaultClient().httpGet(activity,
                Urls.BASE_LOGIN_URL + Urls.guestLogin,
                Utils.generateParams(params),
                new HttpCallback() {
                    @Override
                    public void onResponse(int code, String content) {
                        closeLoading();
                        if (code == 0) {
                            Ret ret = Ret.getRet(content);
                            // If the server reports a binding (bindSsos 1 or a non-empty bind
                            // type), a non-cancellable notice is shown and the login stops there.
                            // Otherwise the returned username and password go straight into the
                            // password login.
                            if (ret.getBindSsos() == 1 || ret.getBindSSosType().length() > 0) {
                                Alert alert = new Alert(activity);
                                alert.setCancelable(false);
                                alert.setFirstText(getString("gamesdk_string_guest_up1"));
                                alert.setSecondText(getString("gamesdk_string_guest_up2"));
                                alert.addPositive(getString("gamesdk_string_confirm"), new Alert.OnClickListener() {
                                    @Override
                                    public void onClick(Alert dialog, View v) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.showDialog();
                            } else {
                                loginWithGuestPassWord(ret.getUsername(), ret.getPassword());
                            }
                        }
                    }
                });
    }

    /**
     * 第三方登陆
     *
     */
    private void loginWithThirdToken(String token, final int type) {
        showLoading();
        HttpParams params = new HttpParams();
        // Type 2 sends action fb with fbtoken, and type 3 sends action google with token. Any
        // other type adds neither and leaves only version 2.
        if (type == 2) {
            params.put("action", "fb");
            params.put("fbtoken", token);
        } else if (type == 3) {
            params.put("action", "google");
            params.put("token", token);
        }
        params.put("version", "2");
        HttpClient.defaultClient().httpGet(activity,
                Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                Utils.generateParams(params),
                new HttpCallback() {
                    @Override
                    public void onResponse(int code, String content) {
                        closeLoading();
                        if (code == 0) {
                            Ret ret = Ret.getRet(content);
                            // errornu 0 means the server accepted the token. The user built here
                            // keeps the login type so that onLoginCallBack can map it through
                            // userType.
                            if (ret.getErrornu() == 0) {
                                UserInfo user = new UserInfo();
                                user.setUserName(ret.getUsername());
                                user.setToken(ret.getToken());
                                user.setCookie(ret.getCookie());
                                user.setIsBind(ret.getBindSsos());
                                user.setBindSSonType(ret.getBindSSosType().toString());
                                user.setType(type);
                                onLoginSuccess(user);
                            } else {
                                // 错误吐丝
                                Utils.showToast(getContext(), ret.getErrordesc());
                            }
                        }
                    }
                });
    }

    /**
     * cookiel登陆
     */
    private void loginWithCookie() {
        // Hides the chooser while the silent login runs, and every failure path below calls
        // showMainView to bring it back. This is reached only from onForward when mDefaultUser is
        // non-null.
        hideMainView();
        showLoading();

        HttpParams params = new HttpParams();
        params.put("action", "cookielogin");
        params.put("username", mDefaultUser.getUserName());
        params.put("cookie", mDefaultUser.getCookie());
        params.put("type", "u");
        HttpClient.defaultClient().httpGet(activity,
                Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                Utils.generateParams(params),
                new HttpCallback() {
                    @Override
                    public void onResponse(int code, String content) {
                        closeLoading();
                        // A transport failure reveals the chooser again without any message.
                        if (code != 0) {
                            showMainView();
                        } else {
                            Ret ret = Ret.getRet(content);
                            if (ret.getErrornu() == 0) {
                                mDefaultUser.setToken(ret.getToken());
                                mDefaultUser.setCookie(ret.getCookie());
                                mDefaultUser.setIsBind(ret.getBindSsos());
                                mDefaultUser.setBindSSonType(ret.getBindSSosType().toString());

                                // A non-empty bind_date_<username> preference records that this
                                // user chose not to be asked to bind again.
                                String bindTime = Utils.getSp(activity, "bind_date_" + mDefaultUser.getUserName(), "");
                                // BindPage opens only for an unbound guest (type 1) with no stored
                                // bind date. For example, bindSsos 0, type 1 and an empty bind
                                // date lead to BindPage, while a Facebook user (type 2) goes
                                // straight to onLoginSuccess. showMainView undoes the earlier
                                // hideMainView because BindPage may forward back here.
                                if (ret.getBindSsos() == 0 && mDefaultUser.getType() == 1 && Utils.isEmptyOrNull(bindTime)) {
                                    showMainView();
                                    Bundle parameter = new Bundle();
                                    parameter.putSerializable("user", mDefaultUser);
                                    Page page = new BindPage(activity, LoginMainPage.this, parameter);
                                    page.start();
                                } else {
                                    onLoginSuccess(mDefaultUser);
                                }
                            } else {
                                showMainView();
                                Utils.showToast(getContext(), ret.getErrordesc());
                            }
                        }
                    }
                });
    }

    /**
     * 游客密码登陆
     */
    private void loginWithGuestPassWord(final String username, final String password) {
        HttpParams params = new HttpParams();
        // 因为是游客模式，所有是 u
        params.put("type", "u");
        params.put("action", "passlogin");
        params.put("username", username);
        params.put("password", password);
        showLoading();
        // Unlike the other requests this one is sent with httpPost, which takes no activity
        // argument.
        HttpClient.defaultClient().httpPost(
                Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                Utils.generateParams(params),
                new HttpCallback() {
                    @Override
                    public void onResponse(int code, String content) {
                        Log.e("PlatformActivity", "code:" + code);
                        closeLoading();
                        if (code == 0) {
                            Ret ret = Ret.getRet(content);
                            if (ret.getErrornu() == 0) {
                                UserInfo user = new UserInfo();
                                user.setUserName(username);
                                user.setToken(ret.getToken());
                                user.setCookie(ret.getCookie());
                                user.setType(1);
                                user.setIsBind(ret.getBindSsos());
                                user.setBindSSonType(ret.getBindSSosType().toString());
                                // true初次登陆，false不是初次登陆
                                boolean guestFirst = Utils.getSp(activity, "guest_" + username, true);
                                if (guestFirst) {
                                    Utils.saveSp(activity, "guest_" + username, false);
                                }
                                // 是否曾经选择不再提示绑定
                                String bindTime = Utils.getSp(activity, "bind_date_" + username, "");

                                // 只有未绑定过，并且不是初次登陆才需要进入绑定页面
                                if (ret.getBindSsos() == 0 && !guestFirst && Utils.isEmptyOrNull(bindTime)) {
                                    // 更新当前用户
                                    mDefaultUser = user;
                                    // mDefaultUser was just replaced so that a later
                                    // RESULTCODE_ACCOUNT_BIND_SUCCESS logs in this guest rather
                                    // than the user loaded in onCreate.
                                    Bundle parameter = new Bundle();
                                    parameter.putSerializable("user", user);
                                    Page page = new BindPage(activity, LoginMainPage.this, parameter);
                                    page.start();
                                } else {
                                    onLoginSuccess(user);
                                }
                            } else {
                                Utils.showToast(getContext(), ret.getErrordesc());
                            }
                        }
                    }
                });
    }

    /**
     * 登陆成功回调
     *
     */
    protected void onLoginCallBack(int status, String msg, UserInfo user) {
        // Reports the result to the game, passing the userType string for the user's type, then
        // calls Subscription.getInstance().get(activity) on every call.
        Log.e("PlatformActivity", "status:" + status + "-----msg:" + msg + "-----user:" + user.toString());
        // The callback is optional; when it is null, only the log line and the Subscription call
        // happen.
        if (mLoginCallBack != null) {
            mLoginCallBack.callback(status,
                    msg,
                    userType.get(user.getType()),
                    user == null ? null : user);
        }
        Subscription.getInstance().get(activity);
    }

    /**
     * 登陆成功流程
     *
     */
    protected void onLoginSuccess(final UserInfo user) {
        // 隐藏登陆主页面
        hideMainView();
        // 更新用户最新的登录时间
        user.setLastTime(Utils.getNowTimeForStr());
        // 保存登陆到数据库
        DBOpenHelper.getInstace(activity).insertUser(user);
        // By this point the user is saved in the database with a fresh last-login time, and
        // GamePlatform holds the same user.
        mPlatform.setUser(user);
        // LoginSuccessPage starts 500 ms later on the shared Handler, with this page as its
        // previous page. Its final forward of RESULTCODE_LOGIN_SUCCESS lands in onForward, which
        // calls onLoginCallBack and finishes the activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle parameter = new Bundle();
                parameter.putSerializable("user", user);
                Page page = new LoginSuccessPage(activity, LoginMainPage.this, parameter);
                page.start();
            }
        }, 500);
    }

    @Override
    protected float getScaleHeight() {
        return -2.0F;
    }
}
