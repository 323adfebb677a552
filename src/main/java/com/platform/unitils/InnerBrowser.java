/*
 * Shows a web page in a floating panel laid over the current activity and reports its events as
 * JSON through AndroidNDKHelper. openCustomWebView checks the JSON parameters, sets the open flag
 * and has createFloatView inflate the panel, attach it to the activity root, configure the WebView
 * and load the URL. closeCustomWebView detaches and destroys it, and may finish the activity. The
 * shared instance holds the WebView, panel and flag, so a second open is ignored until a close.
 * The host must forward onActivityResult, for file picks, and onPause/onResume.
 */
package com.platform.unitils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.platform.sdklib.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import newsdk.easyndk.AndroidNDKHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class InnerBrowser extends FunctionBase {

    /**
     * Single shared instance, created on the first getInstacne call and reused afterwards.
     */
    private static InnerBrowser _instance;
    private FrameLayout rootView = null;
    private WebView syswv; //全局webview
    private LinearLayout mFloatLayout;
    private ImageView webview_close_imageview;
    private ImageView webborderImageView;
    /**
     * Set from the "exclusive" parameter on open. Any nonzero value makes an internal close finish
     * the activity. It is reset to 0 only then, so a later open without that parameter keeps the
     * old value.
     */
    public int exclusive = 0;
    private FrameLayout vedioFull;
    private View vedioCustomView; // 视频播放的view

    /**
     * Blocks a second open. It is set only after the parameters pass validation and is cleared by
     * closeCustomWebView.
     */
    private boolean isOpenBrowser = false;

    private final static int REQUEST_CODE_PICK_IMAGE = 0;

    public InnerBrowser(Activity activity) {
        super(activity);
    }

    /**
     * Reuses one instance but always rebinds it to the given activity, so dialogs, intents and the
     * root view come from the latest caller.
     */
    public static InnerBrowser getInstacne(Activity activity) {
        if (_instance == null) {
            _instance = new InnerBrowser(activity);
        }

        _instance.activity = activity;
        return _instance;
    }

    public void openCustomWebView(JSONObject prms) {
        System.out.println("InnerBrowser openCustomWebView");

        if (isOpenBrowser) {
            return;
        }

        System.out.println(prms);

        //webframe布局
        String url = prms.optString("url");
        // optInt yields 0 for a missing or non-numeric key, so absent sizes and offsets pass the
        // negative checks below as 0.
        int webW = prms.optInt("webW");
        int webH = prms.optInt("webH");
        int webPx = prms.optInt("webPx");
        int webPy = prms.optInt("webPy");
        String showCloseBtn = prms.optString("showCloseBtn");
        String showBg = prms.optString("showBg");
        String _exclusive = prms.optString("exclusive");

        // A missing URL, showBg or showCloseBtn (optString gives "") or any negative size or
        // offset drops the request without a callback.
        if ("".equals(url) || webW < 0 || webH < 0 || webPx < 0 || webPy < 0
                || "".equals(showBg) || "".equals(showCloseBtn)) {
            return;
        }

        // A non-numeric exclusive value makes parseInt throw NumberFormatException here, before
        // the browser is marked open.
        if (!"".equals(_exclusive)) {
            exclusive = Integer.parseInt(_exclusive);
        }

        isOpenBrowser = true;
        createFloatView(url, webW, webH, webPx, webPy, showCloseBtn, showBg);
    }

    public void closeCustomWebView(JSONObject prms) {
        System.out.println("InnerBrowser closeCustomWebView");

        // When nothing is open the call does nothing, so repeated closes send no extra "close"
        // callback.
        if (isOpenBrowser) {
            // The panel is detached from the root before the WebView is destroyed. A "close"
            // callback with errornu "0" and no URL parameters follows.
            removeLastCustomWebLayout();
            syswv.destroy();
            browserCallBack("close", "0", null);
            isOpenBrowser = false;

            // A null prms marks a close from inside the panel (the close button or a close=1
            // link). Only those finish the activity when exclusive is nonzero; a caller passing
            // JSON just closes the panel.
            if (exclusive != 0 && prms == null) {
                System.out.println("InnerBrowser closeCustomWebView finish activity");
                activity.finish();
                exclusive = 0;
            }
        }
    }

    @SuppressLint("NewApi")
    private void createFloatView(final String url, final int webW, final int webH, final int webPx, final int webPy, final String showCloseBtn, final String showBg) {
        LayoutInflater inflater = activity.getLayoutInflater();
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.systemweb, null);
        vedioFull = (FrameLayout) mFloatLayout
                .findViewById(R.id.btwebview_video_full);
        vedioFull.setVisibility(View.GONE);
        // Width and height are raw pixel sizes, and webPx/webPy become left and top margins. For
        // example, 600, 400, 20, 30 puts a 600x400 panel 20 px right and 30 px down from the
        // root's top-left corner.
        FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(webW, webH);
        framelayout_params.gravity = Gravity.LEFT | Gravity.TOP;
        framelayout_params.leftMargin = webPx;
        framelayout_params.topMargin = webPy;

        mFloatLayout.setLayoutParams(framelayout_params);

        // mFloatLayout must already be inflated and given its layout params before this call adds
        // it to the activity root.
        addCustomWebLayout();

        syswv = (WebView) mFloatLayout.findViewById(R.id.system_webview);
        webview_close_imageview = (ImageView) mFloatLayout.findViewById(R.id.webview_close_imageview);
        webborderImageView = (ImageView) mFloatLayout.findViewById(R.id.webborderImageView);
        // Only the string "0" hides the close button or the border image; any other value keeps
        // them visible.
        if (showCloseBtn.equals("0")) {
            webview_close_imageview.setVisibility(View.GONE);
        }
        if (showBg.equals("0")) {
            webborderImageView.setVisibility(View.GONE);
        }

        // 设置屏幕配置
        WebSettings webSettings = syswv.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        syswv.setBackgroundColor(Color.TRANSPARENT);
        // Drops any JavaScript interfaces registered under these three names.
        syswv.removeJavascriptInterface("searchBoxJavaBridge_");
        syswv.removeJavascriptInterface("accessibility");
        syswv.removeJavascriptInterface("accessibilityTraversal");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        syswv.loadUrl(url);
        // The "open" callback carries the start URL's query parameters. It is sent right after
        // loading starts, not when the page finishes.
        browserCallBack("open", "0", paramToMap(url));

        // Immersive full-screen flags go on the WebView only when the close button is shown and
        // the screen is in landscape.
        if (showCloseBtn.equals("1")) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                syswv.setSystemUiVisibility(uiOptions);
            }
        }

        syswv.setWebViewClient(new WebViewClient() {

            // 根据url中的标记决定关闭、重载或交给外部应用打开
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation first reports "urlChange" with the new URL's query parameters,
                // before any marker below is acted on.
                browserCallBack("urlChange", "0", paramToMap(url));
                // Markers are checked in this order, so a URL holding both close=1 and reload=1
                // closes the panel.
                if (url.contains("close=1")) {
                    closeCustomWebView(null);
                } else if (url.contains("reload=1")) {
                    view.loadUrl(url);
                    return true;
                } else if (url.startsWith("mqqwpa:")) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.contains("t_jumpBrowser=1")) {
                    url = url.replace("t_jumpBrowser=1", "");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Every branch that returns gives true, so the WebView never loads on its own.
                // URLs without a marker are loaded here into the same view.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Only when the global platform type is PLATFORMTYPE_GOOGLE does a dialog let the
                // user proceed or cancel. Otherwise the default WebViewClient handling applies,
                // which cancels the load.
                if (PlatformType.platformType == PlatformType.PLATFORMTYPE_GOOGLE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("SSL Error");
                    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.create().show();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

        });

        webview_close_imageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeCustomWebView(null);
            }
        });

        syswv.setWebChromeClient(webChromeClient);

    }

    /**
     * Pending file-chooser callbacks: mUploadMsg for the openFileChooser paths, mValueCallback for
     * onShowFileChooser. Each is answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMsg;
    private ValueCallback<Uri[]> mValueCallback;
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is held until onActivityResult. The chooser offers images only,
            // whatever the page's accept types are, and returning true tells the WebView the
            // request is handled.
            mValueCallback = filePathCallback;
            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent,
                    "请选择要上传的图片"), REQUEST_CODE_PICK_IMAGE);
            return true;
        }

        // These overloads carry no @Override. All of them end in the two-argument version, which
        // ignores acceptType.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            mUploadMsg = uploadMsg;
            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent,
                    "请选择要上传的图片"), REQUEST_CODE_PICK_IMAGE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }


        // The alert is confirmed at once and true returned, so page alerts never show and the
        // page's script goes on.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // 不显示网页的alert弹框
            result.confirm();
            return true;
        }

        // Reverses onShowCustomView: it takes the stored view out of vedioFull, hides vedioFull
        // and shows the WebView's parent again.
        @SuppressLint("NewApi")
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            vedioFull.removeView(vedioCustomView);
            vedioFull.setVisibility(View.GONE);

            ((View) syswv.getParent()).setVisibility(View.VISIBLE);

        }

        // The page's full-screen view takes the panel's place: the WebView's parent is hidden and
        // the view goes into vedioFull. The CustomViewCallback is not kept.
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            vedioCustomView = view;
            vedioFull.setVisibility(View.VISIBLE);
            ((View) syswv.getParent()).setVisibility(View.GONE);
            vedioFull.addView(vedioCustomView); // 将视频播放的view 加进video布局

        }


    };


    /**
     * 添加Web标签到当前activity
     */
    private void addCustomWebLayout() {
        // rootView is kept so removeLastCustomWebLayout detaches the panel from the same parent.
        // If either value is null, the panel is not attached.
        rootView = getRootView();
        if (rootView != null && mFloatLayout != null) {
            rootView.addView(mFloatLayout);
        }
    }

    /**
     * 关闭当前Web标签
     */
    private void removeLastCustomWebLayout() {
        if (rootView != null && mFloatLayout != null) {
            rootView.removeView(mFloatLayout);
        }
    }

    /**
     * Must be called from the host activity. A cancel answers both pending callbacks with null and
     * clears them, so the block after it finds nothing left to answer.
     */
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null ;
        // 说明：resultCode会在按下回退键时返回0
        if (resultCode == Activity.RESULT_CANCELED) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if(mValueCallback!=null){
                mValueCallback.onReceiveValue(null);
                mValueCallback = null;
            }
        }

        try{
            // On success the chosen URI goes to mUploadMsg if set, otherwise as a one-element
            // array to mValueCallback. Any exception is printed and swallowed.
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                // 此处的RESULT_OK是系统自定义得一个常量
                if (intent != null && resultCode == activity.RESULT_OK) {
                    result = intent.getData();
                }
                if (mUploadMsg != null) {
                    mUploadMsg.onReceiveValue(result);
                    mUploadMsg = null;

                } else if (mValueCallback != null) {
                    mValueCallback.onReceiveValue(new Uri[]{result});
                    mValueCallback = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Forwarded from the host activity's lifecycle. Before the first open there is no WebView, and
     * these calls do nothing.
     */
    public void onPause() {
        if (syswv != null) {
            syswv.onPause();
        }
    }

    public void onResume() {
        if (syswv != null) {
            syswv.onResume();
        }
    }

    /**
     * Only goBack, reload and goForward act; other or missing actions, or no WebView yet, do
     * nothing.
     */
    public void doCustomWebViewAction(JSONObject prms) {
        String action = prms.optString("action");
        if (syswv != null) {
            if ("goBack".equals(action)) {
                syswv.goBack();
            } else if ("reload".equals(action)) {
                syswv.reload();
            } else if ("goForward".equals(action)) {
                syswv.goForward();
            }
        }
    }

    /**
     * Splits the text after the first '?' on '&', then each pair on '=', keeping only pairs with a
     * value. For example, "h/p?a=1&b=&c=2" gives {a=1, c=2}, and "a=b=c" maps a to b. A later
     * duplicate key wins, and a '?' at position 0, or no '?', gives an empty map.
     */
    public Map<String, String> paramToMap(String paramStr) {
        Map<String, String> resMap = new HashMap<String, String>();
        int index = paramStr.indexOf("?");

        if (index > 0) {
            String[] pairs = paramStr.substring(index + 1).split("&");
            for (String s : pairs) {
                String[] kv = s.split("=");
                if (kv.length > 1) {
                    resMap.put(kv[0], kv[1]);
                }
            }
        }
        return resMap;
    }

    /**
     * URL parameters are written first, so the fixed keys ActionType "29", errornu and sdkAction
     * overwrite any parameter of the same name. A JSONException is printed and the message is
     * still sent.
     */
    public void browserCallBack(String action, String errornu, Map<String, String> urlparams) {
        JSONObject jsonObject = new JSONObject();

        try {

            if (urlparams != null) {
                Iterator iter = urlparams.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    jsonObject.put(key, value);
                }
            }

            jsonObject.put("ActionType", "29");
            jsonObject.put("errornu", errornu);
            jsonObject.put("sdkAction", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);

    }
}
