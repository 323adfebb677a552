/*
 * Runs the phone-number version of the account registration flow. It adds a phone form to the
 * registration container, asks the server to text a verification code to the number and its area
 * code, and on step 1 checks the username, phone and code before moving to step 2. The area code
 * comes from CountryCodePage, which reports back through onForward. Registration passes a set of
 * mobile-specific parameters up to the superclass's accountRegister.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branefen.bean.Ret;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.utils.Constant;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;

public class AccountRegisterPhonePage extends AccountRegisterPage {

    private TextView mAreacode;
    private EditText mPhonenumber;
    private ImageView mSelect;

    public AccountRegisterPhonePage(Activity activity, Page parent, Bundle parameter) {
        super(activity, parent, parameter);
    }

    public AccountRegisterPhonePage(Activity activity, Page parent) {
        super(activity, parent);
    }

    public AccountRegisterPhonePage(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void initView(int layoutId) {
        super.initView(layoutId);
        // This runs after super.initView, so the phone form is added to the regContainer of a page
        // that is already built. The findViewById lookups below only work after this inflation.
        inflater.inflate(findLayoutID("gamesdk_accountregister_phone"), regContainer);
        mAreacode = (TextView) findViewById("gamesdk_id_areacode");
        mSelect = (ImageView) findViewById("gamesdk_id_country_code_select");
        mPhonenumber = (EditText) findViewById("gamesdk_id_phonenumber");
        // The page itself is the click listener, and onClick below tells the select icon apart
        // from the other views.
        mSelect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // CountryCodePage opens with this page as its parent. The chosen code comes back through
        // onForward with RESULTCODE_COUNTRY_CODE.
        if (v == mSelect) {
           Page page = new CountryCodePage(activity, this);
            page.start();
        }
    }

    @Override
    protected boolean onValidateIDLength() {
        // Only empty input is rejected here, and a toast explains why. The number's format and
        // length are not checked.
        String phonenumber = mPhonenumber.getText().toString();
        boolean result = true;
        if (Utils.isEmptyOrNull(phonenumber)) {
            Utils.showToast(activity, this.findStringID("gamesdk_string_phonenumber_error"));
            result = false;
        }
        return result;
    }

    // Step 1 as on the e-mail page, less its check request: the code is checked on registering.
    @Override
    protected void accountEmailRegister() {
        // The username must be 6 to 14 characters inclusive. For example, 5 or 15 characters show
        // the username error and stop, while 6 moves on to the phone check, which shows its own
        // toast if it fails.
        int length = mEdtUserName.getText().length();
        if (length < 6 || length > 14) {
            Utils.showToast(activity, findStringID("gamesdk_string_username_error"));
        } else if (onValidateIDLength()) {
            // Only an empty code is rejected here.
            if (mEdtVcode.getText().length() == 0) {
                Utils.showToast(activity, findStringID("gamesdk_string_vcode_hint"));
            } else {
                goStep(STEP2);
            }
        }
    }

    @Override
    protected void getCode() {
        super.getCode();
        // An empty phone number stops the request before any network call is made.
        if (onValidateIDLength()) {
            String phoneNumber = mPhonenumber.getText().toString();
            String areacode = mAreacode.getText().toString();

            HttpParams params = new HttpParams();
            params.put("action", "sendbindcode");
            params.put("mobile", phoneNumber);
            params.put("areaCode", areacode);
            // The loading indicator is closed first in the callback, whatever errCode is. A
            // non-zero errCode closes it and shows nothing else.
            this.showLoading();
            HttpClient.defaultClient().httpGet(activity, Urls.BASE_LOGIN_URL + Urls.sdkLogin, Utils.generateParams(params),
                    new HttpCallback() {
                        @Override
                        public void onResponse(int errCode, String content) {
                            AccountRegisterPhonePage.this.closeLoading();
                            if (errCode == 0) {
                                Ret ret = Ret.getRet(content);
                                // Only errornu 0 starts the resend countdown. Any other value
                                // shows the server's error description.
                                if (ret.getErrornu() == 0) {
                                    startCountDown();
                                    Utils.showToast(activity, AccountRegisterPhonePage.this.getString("gamesdk_string_send_phone_code"));
                                } else {
                                    Utils.showToast(activity, ret.getErrordesc());
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void accountRegister(HttpParams params) {
        // Validation runs again here, so an empty number never reaches super.accountRegister. Note
        // the key names: this request sends "mobilenum", while sendbindcode in getCode sends
        // "mobile".
        if (onValidateIDLength()) {
            String phoneNumber = mPhonenumber.getText().toString();
            String areacode = mAreacode.getText().toString();
            HttpParams param = new HttpParams();
            param.put("action", "mobileregaccount");
            param.put("mobilenum", phoneNumber);
            param.put("areaCode", areacode);
            super.accountRegister(param);
        }
    }

    @Override
    protected String getTitle(int step) {
        // Any step other than STEP1 gets the password-setting title.
        return step == STEP1 ? this.getString("gamesdk_string_reg_with_phone") : this.getString("gamesdk_string_setting_password");
    }

    @Override
    protected void onClose() {
        super.onClose();
    }

    @Override
    public void onForward(int actionID, Bundle parameter) {
        super.onForward(actionID, parameter);
        // CountryCodePage forwards with RESULTCODE_COUNTRY_CODE, and its bundle carries the
        // selected "code" and "country".
        if (actionID == Constant.RESULTCODE_COUNTRY_CODE) {
            // The code is shown exactly as it was sent back. The text of this view is what getCode
            // and accountRegister send as areaCode.
            String code = parameter.getString("code");
            mAreacode.setText(code);
        }
    }
}
