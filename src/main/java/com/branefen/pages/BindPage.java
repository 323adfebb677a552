/*
 * Links the stored account to another login, using the UserInfo and the "hideask" flag from the
 * page's parameter bundle. Facebook and Google logins each produce a token that bind sends to the
 * server. The platform option opens an upgrade URL in WebPage and handles the JSON it returns in
 * onForward, replacing the user's database row. On start, the types already linked in the user's
 * bind list are marked selected and made unclickable. A toggle stores or clears a date for each
 * user in shared preferences.
 */
package com.branefen.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.branefen.bean.Ret;
import com.branefen.bean.UserInfo;
import com.branefen.callback.BindCallBack;
import com.branefen.db.DBOpenHelper;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.lib.GamePlatform;
import com.branefen.utils.Constant;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;
import com.google.android.gms.auth.api.bean.GoogleLoginResult;
import com.google.android.gms.auth.api.listener.GoogleLoginListener;
import com.platform.sdk.facebook.BTFacebookLogin;
import com.platform.sdk.facebook.listener.BTFacebookLoginListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds the current account to Facebook, Google or a platform account. With a parent page the
 * outcome is forwarded as RESULTCODE_ACCOUNT_BIND_SUCCESS; without one it goes to the registered
 * BindCallBack.
 */
public class BindPage extends ToolBarPage {

    /**
     * The BIND_TYPE values are sent to the server as bind_type, while the BIND_SSOSTYPE values are
     * the entries kept in the user's bind list. Facebook differs between the two ("FACEBOOK"
     * against "FB"), and Google uses the same string in both.
     */
    private final static String BIND_TYPE_FACEBOOK = "FACEBOOK";
    private final static String BIND_TYPE_GOOGLE = "GOOGLE";

    private final static String BIND_SSOSTYPE_FACEBOOK = "FB";
    private final static String BIND_SSOSTYPE_GOOGLE = "GOOGLE";
    private final static String BIND_SSOSTYPE_PANDA = "PLATFORM";

    private View mBindFacebook;
    private View mBindGoogle;
    private View mBindPanda;
    /**
     * When true, onCreate hides the row that holds the toggle.
     */
    private boolean hideask = false;

    private UserInfo mUserinfo;
    private ImageView imgToggle;

    public BindPage(Activity activity) {
        super(activity);
    }

    public BindPage(Activity activity, Page parent) {
        super(activity, parent);
    }

    public BindPage(Activity activity, Page parent, Bundle parameter) {
        super(activity, parent, parameter);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        initView("gamesdk_bind");
        mTxtTitle.setText(this.findStringID("gamesdk_string_bind"));
        mUserinfo = (UserInfo) this.getParameter().getSerializable("user");
        hideask = this.getParameter().getBoolean("hideask", false);
        mBtnPrev.setVisibility(View.GONE);

        if (hideask) {
            // The whole parent row of the toggle is hidden, not just the image.
            View parentView = (View)imgToggle.getParent();
            parentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void start() {
        super.start();

        // This runs on every start, after super.start, so the button states follow the user's bind
        // list at that moment.
        setBtnSelect();
    }

    /**
     * Returns the user's bind list with type appended, as a JSON string. If reading the list
     * throws, a new array holding only type is used. For example, ["FB"] plus "GOOGLE" gives
     * ["FB","GOOGLE"]. An entry that is already present is appended again.
     */
    public String addBindType(String type) {
        JSONArray array = null;
        try {
            array = mUserinfo.getBindSSonType();
        } catch (Exception e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        array.put(type);
        return array.toString();
    }

    @Override
    public void onForward(int actionID, Bundle parameter) {
        super.onForward(actionID, parameter);
        // RESULTCODE_BIND_PANDA carries the upgrade result as a JSON string. All keys are read
        // before the stored user is touched, so a missing key leaves the database unchanged.
        if (actionID == Constant.RESULTCODE_BIND_PANDA) {
            String result = parameter.getString("result");
            try {
                JSONObject result_json = new JSONObject(result);
                String newusername = result_json.getString("username");
                String cookie = result_json.getString("cookie");
                String newpassword = result_json.getString("newpassword");
                // The row is deleted by the old username before the setters run, because
                // afterwards getUserName returns the new name. The new row is then inserted under
                // that new name.
                DBOpenHelper.getInstace(activity).deleteUser(mUserinfo.getUserName());

                mUserinfo.setType(4);
                mUserinfo.setCookie(cookie);
                mUserinfo.setUserName(newusername);
                mUserinfo.setPassWord(newpassword);
                mUserinfo.setIsBind(1);
                // addBindType reads the current list before setBindSSonType replaces it.
                mUserinfo.setBindSSonType(this.addBindType(BIND_SSOSTYPE_PANDA));

                DBOpenHelper.getInstace(activity).insertUser(mUserinfo);
                closeBind(0, "bind success");
            } catch (Exception e) {
                // A JSON or database exception is only logged, and the page stays open.
                e.printStackTrace();
            }
        }
    }

    private void setBtnSelect() {
        try {
            // Each entry in the list is compared against the three stored names, and unknown
            // entries are ignored. If an exception is thrown, the remaining entries are left
            // unmarked.
            if ((mUserinfo != null) && (mUserinfo.getBindSSonType() != null)) {
                JSONArray jsonarray = mUserinfo.getBindSSonType();
                for (int i = 0; i < jsonarray.length(); i++) {
                    if (BIND_SSOSTYPE_GOOGLE.equals(jsonarray.getString(i))) {
                        mBindGoogle.setSelected(true);
                        mBindGoogle.setClickable(false);
                    } else if (BIND_SSOSTYPE_FACEBOOK.equals(jsonarray.getString(i))) {
                        mBindFacebook.setSelected(true);
                        mBindFacebook.setClickable(false);
                    } else if (BIND_SSOSTYPE_PANDA.equals(jsonarray.getString(i))) {
                        mBindPanda.setSelected(true);
                        mBindPanda.setClickable(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initView(int layoutId) {
        super.initView(layoutId);

        mBindFacebook = this.findViewById("gamesdk_id_bind_facebook");
        mBindGoogle = this.findViewById("gamesdk_id_bind_google");
        mBindPanda = this.findViewById("gamesdk_id_bind_gamepanda");
        imgToggle = (ImageView)this.findViewById("gamesdk_bind_toggle");

        imgToggle.setOnClickListener(this);
        mBindFacebook.setOnClickListener(this);
        mBindGoogle.setOnClickListener(this);
        mBindPanda.setOnClickListener(this);
    }

    @Override
    protected void onClose() {
        // Closing the page is reported as a cancel with code -2, while the success paths use 0.
        closeBind(-2, "cancel bind");
    }

    /**
     * With a parent this only forwards RESULTCODE_ACCOUNT_BIND_SUCCESS, dropping code and msg.
     * Without a parent the activity finishes before the callback runs; with no callback registered
     * nothing happens.
     */
    private void closeBind(int code, String msg) {
        if (prevPage != null) {
            this.forward(Constant.RESULTCODE_ACCOUNT_BIND_SUCCESS);
        } else {
            BindCallBack callback = GamePlatform.getInstance().getBindCallback();
            if (callback != null) {
                activity.finish();
                callback.callback(code, msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == mBindFacebook) {
            // A Facebook failure or cancel only shows a toast, and the page stays open.
            BTFacebookLogin.getInstance().login(new BTFacebookLoginListener() {
                @Override
                public void onSuccess(String token) {
                    BindPage.this.bind(token, BIND_TYPE_FACEBOOK);
                }

                @Override
                public void onFailed() {
                    Utils.showToast(activity, BindPage.this.getString("gamesdk_string_facebook_fail"));
                }

                @Override
                public void onCancel() {
                    Utils.showToast(activity, BindPage.this.getString("gamesdk_string_facebook_cancel"));
                }
            });
        } else if (v == mBindGoogle) {
            // The Google listener has no cancel callback, and a failure only shows a toast.
            GamePlatform.getInstance().getGoogleSDK().login(new GoogleLoginListener() {
                @Override
                public void onSuccess(GoogleLoginResult result) {
                    BindPage.this.bind(result.getToken(), BIND_TYPE_GOOGLE);
                }

                @Override
                public void onFailed(GoogleLoginResult result) {
                    Utils.showToast(activity, BindPage.this.getString("gamesdk_string_Google_fail"));
                }
            });
        } else if (v == imgToggle) {
            // Selecting the toggle saves today's date string under "bind_date_" plus the username,
            // so user "abc" uses key "bind_date_abc". Deselecting saves an empty string rather
            // than removing the key.
            String date = Utils.getDateStr();
            String username = mUserinfo.getUserName();
            if (imgToggle.isSelected()) {
                imgToggle.setSelected(false);
                Utils.saveSp(activity, "bind_date_" + username, "");
            } else {
                imgToggle.setSelected(true);
                Utils.saveSp(activity, "bind_date_" + username, date);
            }

        } else if (v == mBindPanda) {
            GamePlatform platform = GamePlatform.getInstance();

            HttpParams params = new HttpParams();
            // Without a token, no parameters are added and nothing is signed.
            if (!Utils.isEmptyOrNull(mUserinfo.getToken())) {
                params.put("appid", platform.getAppId());
                params.put("username", mUserinfo.getUserName());
                params.put("token", mUserinfo.getToken());
                params.put("os", "android");
                params.put("mediaid", platform.getMediaId());
                params.put("time", platform.getServerTime());
                params.put("ext", "1");
                params.put("ext2", "1");
                params.put("action", "upgrade");

                // The sign is computed over the nine parameters above with the app key, before
                // "sign" itself is added.
                String sign = Utils.getSign(params, platform.getAppKey());
                params.put("sign", sign);
            }

            // The upgrade runs in WebPage. Its result comes back through onForward with
            // RESULTCODE_BIND_PANDA.
            String url = Utils.jointUrl(Urls.WEB_BASE_LOGIN_URL + Urls.userUpgrade, params);

            Bundle bd = new Bundle();
            bd.putString("url", url);
            Page page = new WebPage(activity, this, bd);
            page.start();

        }
    }

    /**
     * Sends the username, the SDK token, the third-party token and bind_type to binduser. Unlike
     * the platform upgrade path, a success here updates only the in-memory user, not the database,
     * and then closes with code 0.
     */
    private void bind(String token, final String account_type) {
        this.showLoading();

        HttpParams params = new HttpParams();
        params.put("username", mUserinfo.getUserName());
        params.put("sdk_token", mUserinfo.getToken());
        params.put("account_token", token);
        params.put("bind_type", account_type);

        HttpClient.defaultClient().httpGet(activity, Urls.BASE_LOGIN_URL + Urls.binduser, Utils.generateParams(params),
                new HttpCallback() {
                    @Override
                    public void onResponse(int errCode, String content) {
                        BindPage.this.closeLoading();
                        // A non-zero errCode closes the loading indicator and leaves the page open
                        // with no message.
                        if (errCode == 0) {
                            Ret ret = Ret.getRet(content);
                            if (ret.getErrornu() == 0) {
                                // account_type is final so the callback can map the long server
                                // name to the short list entry.
                                if (BIND_TYPE_FACEBOOK.equals(account_type)) {

                                    mUserinfo.setBindSSonType(addBindType(BIND_SSOSTYPE_FACEBOOK));

                                } else if (BIND_TYPE_GOOGLE.equals(account_type)) {
                                    mUserinfo.setBindSSonType(addBindType(BIND_SSOSTYPE_GOOGLE));
                                }
                                BindPage.this.closeBind(0, "bind success");
                            } else {
                                Utils.showToast(getContext(), ret.getErrordesc());
                            }
                        }
                    }
                });
    }
}
