/*
 * Base for two-step account registration: step one shows the username and code views, step two the
 * password views, and mStep records which step is active. The register button calls
 * accountEmailRegister in step one and accountRegister in step two. getCode, accountEmailRegister,
 * onValidateIDLength and getTitle are hooks for subclasses and here do nothing or return defaults.
 * accountRegister checks the passwords, posts all fields and on success forwards the cookie, token
 * and bind data with the register-success code. Going back from step two returns to step one
 * instead of leaving the page.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.branefen.bean.Ret;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.utils.Constant;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;

public class AccountRegisterPage extends ToolBarPage {
    /**
     * Length of the code-resend countdown, in seconds.
     */
    public static final int VERIFICATIONCODE_SECONDS = 60;
    protected static final int STEP1 = 1;
    protected static final int STEP2 = 2;


    protected LinearLayout regContainer;
    private View mViewStep1;
    private View mViewStep2;

    protected EditText mEdtUserName;
    protected EditText mEdtVcode;

    protected EditText mEdtPwd;
    protected EditText mEdtRePwd;
    private Button mBtnGetCode;
    protected Button mBtnRegister;

    /**
     * The step now shown; onClick, forward and getScaleHeight read it to choose what to do.
     */
    protected int mStep = STEP1;
    /**
     * Seconds left in the running countdown; set back to the full value when the countdown ends.
     */
    private int seconds = VERIFICATIONCODE_SECONDS;

    public AccountRegisterPage(Activity activity) {
        super(activity);
    }

    public AccountRegisterPage(Activity activity, Page prevPage) {
        super(activity, prevPage);
    }

    public AccountRegisterPage(Activity activity, Page prevPage, Bundle args) {
        super(activity, prevPage, args);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initView("gamesdk_accountregister");
        // goStep also sets the title and button text, so the page always opens on step one.
        goStep(STEP1);
    }

    @Override
    protected void initView(int resId) {
        super.initView(resId);
        // Container into which subclasses inflate their own extra fields.
        regContainer = (LinearLayout) findViewById("gamesdk_id_reg_container");
        mViewStep1 = findViewById("gamesdk_id_reg_step1");
        mViewStep2 = findViewById("gamesdk_id_reg_step2");
        mEdtUserName = (EditText) findViewById("gamesdk_id_accountregister_username");
        mEdtVcode = (EditText) findViewById("gamesdk_id_accountregister_vcode");
        mEdtPwd = (EditText) findViewById("gamesdk_id_accountregister_password");
        mEdtRePwd = (EditText) findViewById("gamesdk_id_accountregister_repassword");
        mBtnGetCode = (Button) findViewById("gamesdk_id_accountregister_getcode");
        mBtnGetCode.setOnClickListener(this);
        mBtnRegister = (Button) findViewById("gamesdk_id_accountregister_register");
        mBtnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtnGetCode) {
            getCode();
        } if (v == mBtnRegister) {
            if (mStep == STEP1) {
                accountEmailRegister();
            } else {
                // The email subclass builds its own parameters and does not read this argument.
                accountRegister(null);
            }
        }
    }


    /**
     * Default validation hook; it always passes.
     */
    protected boolean onValidateIDLength() {
        return true;
    }

    protected void getCode() {

    }

    protected void accountEmailRegister() {

    }


    /**
     * Shows "60s" and disables the button, then ticks once a second. Each run decrements first, so
     * the label reads 59s, 58s and so on down to 1s; at zero the counter goes back to 60 and the
     * button is re-enabled with the resend text.
     */
    protected void startCountDown() {
        mBtnGetCode.setText(seconds + "s");
        mBtnGetCode.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (--seconds > 0) {
                    handler.postDelayed(this, 1000);
                    mBtnGetCode.setText(seconds + "s");
                } else {
                    handler.removeCallbacks(this);
                    seconds = VERIFICATIONCODE_SECONDS;
                    mBtnGetCode.setText(findStringID("gamesdk_string_getvcode_again"));
                    mBtnGetCode.setEnabled(true);
                }
            }
        }, 1000);
    }

    @Override
    protected void onClose() {
        super.onClose();
        if (mEdtUserName != null) {
            mEdtUserName.setText("");
        }
        if (mEdtVcode != null) {
            mEdtVcode.setText("");
        }
        if (mEdtPwd != null) {
            mEdtPwd.setText("");
        }
        if (mEdtRePwd != null) {
            mEdtRePwd.setText("");
        }
    }

    /**
     * Reads all four fields and adds them to params, so params must be non-null. The request is
     * sent only when the password is 8 to 14 characters long and matches the repeat.
     */
    protected void accountRegister(HttpParams params) {
        final String passWord = mEdtPwd.getText().toString();//设置密码
        final String rePassword = mEdtRePwd.getText().toString();//第二遍输入密码
        final String vCode = mEdtVcode.getText().toString();//验证码
        final String userName = mEdtUserName.getText().toString();

        params.put("password",passWord);
        params.put("repassword",rePassword);
        params.put("code",vCode);
        params.put("username",userName);
        // For example, a 7-character password stops here with the length toast, even if both
        // entries match.
        if (passWord.length() < 8 || passWord.length() > 14) {//密码长度不在8到14之间
            Utils.showToast(activity, findStringID("gamesdk_string_password_error"));
        } else if (passWord.length() < 8 || passWord.length() > 14) {
            Utils.showToast(activity, findStringID("gamesdk_string_password_error"));
        } else if (!passWord.equals(rePassword)) {//两次输入密码不一致
            Utils.showToast(activity, findStringID("gamesdk_string_password_error1"));
        } else {
            showLoading();
            HttpClient.defaultClient().httpPost(Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                    Utils.generateParams(params), new HttpCallback() {
                        @Override
                        public void onResponse(int code, String result) {
                            closeLoading();
                            if (code == 0) {
                                Ret ret = Ret.getRet(result);
                                // On success the typed username and password go into the bundle
                                // with the server's cookie, token and bind data. The login page's
                                // onForward reads these same keys.
                                if (ret.getErrornu() == 0) {
                                    String cookie = ret.getCookie();
                                    String token = ret.getToken();
                                    Bundle args = new Bundle();
                                    args.putString("userName", userName);
                                    args.putString("passWord", passWord);
                                    args.putString("cookie", cookie);
                                    args.putString("token", token);
                                    args.putInt("isBind", ret.getBindSsos());
                                    args.putString("bindSSonType", ret.getBindSSosType().toString());
                                    forward(Constant.RESULTCODE_ACCOUNT_REGISTER_SUCCESS, args);
                                } else {
                                    Utils.showToast(activity, ret.getErrordesc());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * mStep is set before the views change, so anything that reads it, such as getScaleHeight,
     * sees the new step. contentLayout runs last, after the visible step view, button label and
     * title are swapped.
     */
    protected void goStep(int step) {
        mStep = step;
        if (step == STEP1) {
            mViewStep1.setVisibility(View.VISIBLE);
            mViewStep2.setVisibility(View.GONE);
            mBtnRegister.setText(findStringID("gamesdk_string_next_step"));
        } else {
            mViewStep1.setVisibility(View.GONE);
            mViewStep2.setVisibility(View.VISIBLE);
            mBtnRegister.setText(findStringID("gamesdk_string_register"));
        }
        mTxtTitle.setText(getTitle(step));
        contentLayout();
    }

    /**
     * Title hook; the base returns an empty string.
     */
    protected String getTitle(int step) {
        return "";
    }

    @Override
    public void forward() {
        // Back from step two returns to step one; the page leaves only from step one.
        if (mStep == STEP1) {
            super.forward();
        } else {
            goStep(STEP1);
        }
    }

    @Override
    protected float getScaleHeight() {
        // Step one uses 85% of the height and step two 75%; any other value falls back to the
        // superclass.
        if (mStep == STEP1) {
            return 0.85f;
        } else if (mStep == STEP2) {
            return 0.75f;
        } else {
            return super.getScaleHeight();
        }
    }
}
