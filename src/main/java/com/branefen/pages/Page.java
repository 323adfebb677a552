/*
 * Base class for the SDK's screens, which take turns as the content of one Activity. A page builds
 * its view in onCreate, which the constructor calls; start() then puts its rootView on screen and
 * records it as PlatformActivity.currentPage. Each page keeps a link to the page that opened it,
 * and forward() hands an action code and bundle to that page's onForward, or finishes the activity
 * when there is none. Screen size and a Handler are static and shared by every page, and each page
 * holds at most one loading dialog.
 */
package com.branefen.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.branefen.activity.PlatformActivity;
import com.branefen.http.HttpClient;
import com.branefen.utils.Utils;

@SuppressLint({"NewApi"})
public class Page implements View.OnClickListener {
    // Measured once by the first constructor and reused by all pages; -1 means the size has not
    // been measured yet.
    public static int screenHeight = -1;
    public static int screenWidth = -1;
    // Created by the first onCreate and shared by all pages for delayed work.
    protected static Handler handler;
    protected Activity activity;
    protected ViewGroup rootView;
    protected LayoutInflater inflater;

    protected boolean isShow;
    protected Page prevPage;
    protected Bundle parameter;
    private Dialog loadingDialog; //加载框

    public Page(Activity activity) {
        this(activity, null);
    }

    public Page(Activity activity, Page prevPage) {
        this(activity, prevPage, null);
    }

    public Page(Activity activity, Page page, Bundle parameter) {
        this.activity = activity;
        if (page != null)
            this.prevPage = page;
        this.parameter = parameter;
        this.inflater = LayoutInflater.from(activity);

        // 获取手机屏幕宽、高度
        if (screenWidth == -1 || screenHeight == 1) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);

            DisplayMetrics realMetrics = new DisplayMetrics();
            // On Android N and later outside multi-window mode, the real display size including
            // system bars is used. In multi-window mode, before N, or if getRealMetrics throws,
            // the usable size from getMetrics is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!activity.isInMultiWindowMode()) {
                    try {
                        windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
                        screenHeight = realMetrics.heightPixels;
                        screenWidth = realMetrics.widthPixels;
                        Log.e("Page0", "Page: screenHeight:" + screenHeight + "-------screenWidth" + screenWidth);
                    } catch (Exception ignore) {
                        screenHeight = dm.heightPixels;
                        screenWidth = dm.widthPixels;
                    }
                } else {
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
                    Log.e("Page1", "Page: screenHeight:" + screenHeight + "-------screenWidth" + screenWidth);
                }
            } else {
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
            }

        }
        // onCreate is called last, so subclasses build their views during construction, before
        // their own constructor bodies and field initializers run.
        onCreate();
    }

    protected void onCreate() {
        if (handler == null) {
            // The no-argument Handler binds to the looper of the thread that builds the first
            // page.
            handler = new Handler();
        }
    }

    protected Bundle getParameter() {
        return parameter;
    }

    /**
     * 返回上一页面
     */
    public Page getPrevPage() {
        return prevPage;
    }

    public void setPrevPage(Page prevPage) {
        this.prevPage = prevPage;
    }

    /**
     * View 的加载、布局
     */
    protected void initView(String XmlName) {
        try {
            // A failed lookup or inflate is printed and swallowed, which leaves rootView null;
            // show() then does nothing.
            initView(this.findLayoutID(XmlName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initView(int layoutId) {
        // Subclasses override this to bind their views and must call super first so that rootView
        // exists.
        rootView = (ViewGroup) this.inflater.inflate(layoutId, null);
    }

    protected int findLayoutID(String name) {
        return Utils.findResID(activity, name, "layout");
    }

    protected int findStringID(String name) {
        return Utils.findResID(activity, name, "string");
    }

    protected int findID(String name) {
        return Utils.findResID(activity, name, "id");
    }

    protected int findStyleID(String name) {
        return Utils.findResID(activity, name, "style");
    }

    protected int findAnimID(String name) {
        return Utils.findResID(activity, name, "anim");
    }

    public int findDrawableID(String name) {
        return Utils.findResID(activity, name, "drawable");
    }

    public int findColorID(String name) {
        return Utils.findResID(activity, name, "color");
    }

    // Only valid after initView has inflated rootView.
    public View findViewById(String name) {
        return rootView.findViewById(findID(name));
    }

    public String getString(String name) {
        return activity.getString(findStringID(name));
    }

    public void forward(int actionID, Bundle parameter) {
        // When the previous page's isShow flag is set, that page is put back on screen before it
        // receives onForward.
        if (prevPage != null && prevPage != null && prevPage.isShow) {
            prevPage.show();
        }
        // The receiving page becomes currentPage; with no previous page, the activity is finished
        // instead.
        if (prevPage != null) {
            prevPage.onForward(actionID, parameter);
            PlatformActivity.currentPage = prevPage;
        } else {
            activity.finish();
        }
    }

    public void forward() {
        // Sends action 0 with a null bundle, so onForward implementations must not assume a
        // bundle.
        forward(0x00, null);
    }

    public void forward(int actionID) {
        forward(actionID, null);
    }

    public void onForward(int actionID, Bundle parameter) {

    }

    public void start() {
        // show() has no effect if rootView is null, but the page still becomes currentPage.
        show();
        PlatformActivity.currentPage = this;
    }

    public void show() {
        if (rootView != null) {
            isShow = true;
            // System bars are hidden before setContentView, and the window is set to fill the
            // screen after it.
            hideBottomUIMenu(activity.getWindow());
            activity.setContentView(rootView);
            initWindow();
        }
    }

    public Activity getContext() {
        return this.activity;
    }

    @Override
    public void onClick(View view) {

    }

    protected void onClose() {
        activity.finish();
    }

    protected void initWindow() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }
    // 隐藏虚拟底部导航
    protected void hideBottomUIMenu(Window window) {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            // On API levels strictly between HONEYCOMB and KITKAT, only the navigation bar is
            // hidden. From KITKAT on, the immersive flags hide both bars and keep the layout
            // stable.
            View v = window.getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = window.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    protected void showMainView() {
        // Paired with hideMainView, this hides the page during background logins and shows it
        // again on failure without replacing the content view.
        rootView.setVisibility(View.VISIBLE);
    }

    protected void hideMainView() {
        rootView.setVisibility(View.GONE);
    }

    // Activity 返回结果时调用
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 显示加载层
     */
    protected void showLoading() {
        showLoading("");

    }

    protected void showLoading(int time) {
        // Closes after time milliseconds, in addition to the HttpClient.NET_TIMEOUT close that
        // showLoading(String) schedules.
        showLoading("");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeLoading();
            }
        }, time);
    }

    protected void showLoading(String string) {
        // Any current dialog is closed first, so loadingDialog refers to at most one dialog.
        closeLoading();
        View view = inflater.inflate(findLayoutID("gamesdk_toast_style"), null);
        final ImageView imageView = (ImageView) view.findViewById(findID("gamesdk_dialog_loading"));
        TextView textView = (TextView) view.findViewById(findID("gamesdk_toast_text"));
        imageView.setVisibility(View.VISIBLE);
        // One full turn about the centre every 2000 ms, repeated forever.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(2000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotation);
        if (string != null)
            textView.setText(string);
        loadingDialog = new Dialog(activity, findStyleID("gamesdk_dialog_style"));
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams attributes = loadingDialog.getWindow().getAttributes();
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The dialog is 45% of the screen width and is placed from the left edge at half the
        // remaining space. For example, a 1080-pixel-wide screen gives width 486 and x = (1080 -
        // 486) / 2 = 297, which centres it.
        attributes.width = (int) (Page.screenWidth * 0.45f);
        loadingDialog.getWindow().setGravity(Gravity.LEFT | Gravity.CENTER);
        attributes.x = (Page.screenWidth - attributes.width) / 2;

        loadingDialog.getWindow().setAttributes(attributes);
        loadingDialog.show();
        // This timed close is not tied to this dialog: when it fires, it closes whatever
        // loadingDialog holds at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeLoading();
            }
        }, HttpClient.NET_TIMEOUT);
    }

    protected void closeLoading() {
        // Does nothing when no dialog is open. The field is cleared, so repeated calls and the
        // delayed closes become no-ops, and any exception from cancel is printed and swallowed.
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
