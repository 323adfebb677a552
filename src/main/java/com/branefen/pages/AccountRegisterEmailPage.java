/*
 * Email variant of the two-step registration page: it adds an email field to the shared container
 * and fills in the hooks the base page calls. The get-code button validates the email and requests
 * a code, starting the base countdown on success. The first register step checks username, email
 * and code with the server and moves to step two. The second step replaces the base request
 * parameters with email registration ones, and the base page adds the password fields and sends
 * them.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.branefen.bean.Ret;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;

public class AccountRegisterEmailPage extends AccountRegisterPage {

    private EditText mEdtEmail;

    public AccountRegisterEmailPage(Activity activity, Page prevPage, Bundle args) {
        super(activity, prevPage, args);
    }

    public AccountRegisterEmailPage(Activity activity, Page prevPage) {
        super(activity, prevPage);
    }

    public AccountRegisterEmailPage(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The email layout goes into regContainer, which the base onCreate looks up, so
        // super.onCreate must come first.
        inflater.inflate(findLayoutID("gamesdk_accountregister_email"), regContainer);
        mEdtEmail = (EditText) findViewById("gamesdk_id_accountregister_email");
    }

    @Override
    protected boolean onValidateIDLength() {//验证邮箱非空
        boolean res = true;
        String email = mEdtEmail.getText().toString();
        if (Utils.isEmptyOrNull(email)) {
            Utils.showToast(activity, findStringID("gamesdk_string_email_error"));
            res = false;
        }
        return res;
    }

    @Override
    protected String getTitle(int step) {
        // Any step other than STEP1 gets the password-setting title.
        return step == STEP1 ? getString("gamesdk_string_reg_with_email") : getString("gamesdk_string_setting_password");
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    //第一步注册
    @Override
    protected void accountEmailRegister() {
        // The parameters are built before validation, but the request is sent only once every
        // check passes.
        final String userName = mEdtUserName.getText().toString();
        final String vCode = mEdtVcode.getText().toString();
        final String email = mEdtEmail.getText().toString();

        HttpParams params = new HttpParams();
        params.put("action", "emailcheck");
        params.put("code", vCode);
        params.put("username", userName);
        params.put("email", email);
        Log.e("ceshi","accountEmailRegister");
        // The username must be 6 to 14 characters; unlike on the login page it is not trimmed, so
        // spaces count toward the length.
        if (userName.length() < 6 || userName.length() > 14) {
            Utils.showToast(activity, findStringID("gamesdk_string_username_error"));
        } else {
            if(onValidateIDLength()) {
                if (vCode.length() == 0) {
                    Utils.showToast(activity, findStringID("gamesdk_string_vcode_hint"));
                } else {
                    showLoading();
                    // Step one uses a GET; a zero error number moves to STEP2, where the password
                    // fields appear.
                    HttpClient.defaultClient().httpGet(activity, Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                            Utils.generateParams(params), new HttpCallback() {
                                @Override
                                public void onResponse(int code, String result) {
                                    Log.e("ceshi", "onResponse: code："+code+",response："+result );
                                    closeLoading();
                                    // A non-zero transport code only closes the loading view, with
                                    // no message.
                                    if (code == 0) {
                                            Ret ret = Ret.getRet(result);
                                            if (ret.getErrornu() == 0) {
                                                goStep(STEP2);
                                            } else {
                                                Utils.showToast(activity, ret.getErrordesc());
                                            }
                                    }
                                }
                            });
                }
            }
        }
    }

    //获取邮箱验证码
    @Override
    protected void getCode() {
        if (onValidateIDLength()) {
            final String email = mEdtEmail.getText().toString();
            HttpParams params = new HttpParams();
            params.put("action", "sendemailcode");
            params.put("email", email);
            showLoading();
            HttpClient.defaultClient().httpGet(activity, Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                    Utils.generateParams(params), new HttpCallback() {
                        @Override
                        public void onResponse(int code, String result) {
                            closeLoading();
                            if (code == 0) {
                                Ret ret = Ret.getRet(result);
                                if (ret.getErrornu() == 0) {
                                    // The countdown starts only after the server accepts the
                                    // request, so the button stays usable if sending fails.
                                    startCountDown();
                                    Utils.showToast(activity,
                                            String.format(getString("gamesdk_string_send_email_code"), email));
                                } else {
                                    Utils.showToast(activity, ret.getErrordesc());
                                }

                            }
                        }
                    });
        }
    }

    @Override
    protected void onClose() {
        // super clears the base fields, then the email field is cleared here.
        super.onClose();
        if (mEdtEmail != null) {
            mEdtEmail.setText("");
        }
    }

    @Override
    protected void accountRegister(HttpParams params) {
        if (onValidateIDLength()) {
            final String email = mEdtEmail.getText().toString();
            HttpParams emailParams = new HttpParams();
            emailParams.put("action", "emailreg");
            emailParams.put("email", email);
            emailParams.put("version", "2");
            super.accountRegister(emailParams);
        }
    }

}
