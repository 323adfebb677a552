/*
 * Lets the user choose between e-mail and phone registration. A toolbar page shows two tappable
 * views, and each opens the matching registration page with this page as its parent. Any forward
 * that reaches it is sent on again with the same actionID and bundle.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AccountRegisterTypePage extends ToolBarPage {
    private View mViewEmail;
    private View mViewPhone;

    public AccountRegisterTypePage(Activity activity, Page parent, Bundle parameter) {
        super(activity, parent, parameter);
    }

    public AccountRegisterTypePage(Activity activity, Page parent) {
        super(activity, parent);
    }

    public AccountRegisterTypePage(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // The layout is built by name before mTxtTitle is used.
        initView("gamesdk_accountregistertype");
        mTxtTitle.setText(this.findStringID("gamesdk_string_account_register"));
    }

    @Override
    public void onForward(int actionID, Bundle parameter) {
        super.onForward(actionID, parameter);

        // Every action is re-forwarded unchanged, so this chooser keeps no result from its child
        // pages for itself.
        this.forward(actionID, parameter);
    }

    @Override
    protected void initView(int layoutId) {
        super.initView(layoutId);

        mViewEmail = this.findViewById("gamesdk_reg_email");
        mViewPhone = this.findViewById("gamesdk_reg_phone");

        mViewEmail.setOnClickListener(this);
        mViewPhone.setOnClickListener(this);
    }

    @Override
    protected float getScaleHeight() {
        return 0.75f;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each tap creates a new child page with this page as its parent.
        if (v == mViewEmail) {
           Page page = new AccountRegisterEmailPage(activity, this);
            page.start();
        } else if (v == mViewPhone) {
            Page page = new AccountRegisterPhonePage(activity, this);
            page.start();

        }
    }

    @Override
    protected void onClose() {
        super.onClose();
    }
}
