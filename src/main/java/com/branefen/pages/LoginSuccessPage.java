/*
 * Shows a welcome view with the logged-in user's name, plays an entry animation, waits 300 ms,
 * then plays an exit animation. When that ends, it forwards RESULTCODE_LOGIN_SUCCESS with its own
 * bundle to the previous page.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branefen.bean.UserInfo;
import com.branefen.utils.Constant;

// 登陆成功页面
public class LoginSuccessPage extends Page {

    private TextView txtWelcomeUsername;
    private LinearLayout vWelcome;
    private Animation animWelcomeIn, animWelcomeOut;

    /**
     * Posted on the shared Handler when the entry animation ends. It starts the exit animation,
     * whose end triggers the forward.
     */
    private Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            vWelcome.startAnimation(animWelcomeOut);
        }
    };

    public LoginSuccessPage(Activity activity) {
        super(activity, null);
    }

    public LoginSuccessPage(Activity activity, Page prevPage) {
        super(activity, prevPage);
    }

    public LoginSuccessPage(Activity activity, Page prevPage, Bundle parameter) {
        super(activity, prevPage, parameter);
    }

    @Override
    protected void initView(String layoutName) {
        super.initView(layoutName);
        vWelcome = (LinearLayout) findViewById("gamesdk_loginsuccess_welcome");
        txtWelcomeUsername = (TextView) findViewById("gamesdk_loginsuccess_username");
    }

    @Override
    protected void onCreate() {
        // onCreate runs from Page's constructor, before this class's field initializers.
        // delayRunnable is only read later from an animation callback, by which time construction
        // has finished.
        super.onCreate();
        initView("gamesdk_login_success");

        // 获取登陆成功的用户昵称
        UserInfo user = (UserInfo) getParameter().getSerializable("user");

        // Requires a bundle holding a UserInfo under "user", as LoginMainPage.onLoginSuccess
        // supplies.
        txtWelcomeUsername.setText(user.getUserName());

        // 加载进场动画、退场动画
        animWelcomeIn = AnimationUtils.loadAnimation(activity, findAnimID("gamesdk_welcome_in"));
        animWelcomeOut = AnimationUtils.loadAnimation(activity, findAnimID("gamesdk_welcome_out"));
        // 如果两种同时开始 那 out就提前执行，显示不了动画
        animWelcomeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(delayRunnable, 300);
            }
        });
        animWelcomeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Passing getParameter() on lets the receiving page read the same "user" entry.
                forward(Constant.RESULTCODE_LOGIN_SUCCESS, getParameter());
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The animation sequence starts in show, so it begins as soon as start() puts the page on
        // screen.
        vWelcome.startAnimation(animWelcomeIn);
    }

    @Override
    public void onClick(View v) {
    }
}
