/*
 * Hosts a web page given by the "url" parameter, with footer buttons for back, forward, refresh
 * and close, a spinning loading indicator, and a JavaScript bridge named "android". Each
 * navigation passes through onShouldOverrideUrlLoading, which can close the page or hand certain
 * URLs to other apps. When the page asks for a file, the WebView's callback is stored in one of
 * two fields and an image picker is launched with REQ_CHOOSE. onActivityResult then delivers the
 * chosen file Uri to that callback and clears the field. Because new requests are taken only while
 * the field is empty, one pick is pending at a time.
 */
package com.branefen.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.branefen.callback.WebCallBack;
import com.branefen.http.HttpClient;
import com.branefen.lib.GamePlatform;
import com.branefen.utils.Constant;
import com.branefen.utils.Utils;
import com.branefen.view.Alert;
import com.branefen.view.WebView;

import java.io.File;

@SuppressLint("NewApi")
public class WebPage extends Page {

	protected WebView webView;
	private RelativeLayout webViewGoBack;
	private RelativeLayout webViewClose;
	private RelativeLayout webViewForward;
	private RelativeLayout webViewRefresh;
	private LinearLayout navigation_bar;
	private ImageView progress;
	private View loading;
	private String url="";
	private GamePlatform platform;
	/**
	 * Single-Uri callback from openFileChooser; non-null only while a pick is pending, and cleared
	 * in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Array-form callback from onShowFileChooser, with the same pending-pick rule as
	 * mUploadMessage.
	 */
	private ValueCallback<Uri[]> mValueCallback;
	/**
	 * Matches the picker result back to this page in onActivityResult.
	 */
	private static final int REQ_CHOOSE = 2183;

	public WebPage(Activity activity) {
		super(activity,null);
	}

	public WebPage(Activity activity, Page prevPage) {
		super(activity, prevPage);
	}
	
	public WebPage(Activity activity, Page prevPage, Bundle param) {
		super(activity, prevPage, param);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate() {
		super.onCreate();
		initView("gamesdk_web");
		platform = GamePlatform.getInstance();
		url = getParameter().getString("url");
		WebSettings webSettings = webView.getSettings();
		onSetWebSettings(webSettings);
		// true also clears disk cache files, so the page is fetched fresh.
		webView.clearCache(true);
		// Hidden after 1500 ms, when progress reaches 100, or after HttpClient.NET_TIMEOUT,
		// whichever comes first.
		this.showLoading(1500);
		webView.addJavascriptInterface(new JsInterface(), "android");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(newProgress == 100){
                	closeLoading();
                }
            }
			public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true commits to calling filePathCallback later. Returning false, when
				// permission is missing or a pick is already pending, stores nothing and leaves
				// the request to default handling.
				if(verifyStoragePermission() && mValueCallback==null){
					mValueCallback = filePathCallback;
					selectImage();
					return true;
				}
				return false;
			}
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
				// The result is not checked, so the picker opens even after the permission alert
				// is shown.
				verifyStoragePermission();
				if (mUploadMessage == null) {
					mUploadMessage = uploadMsg;
					selectImage();
				}
			}
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            	 openFileChooser(uploadMsg, acceptType);
            }
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				return WebPage.this.onShouldOverrideUrlLoading(view, url);  
			}
			@Override
			public void onReceivedSslError(android.webkit.WebView view,SslErrorHandler handler, SslError error) {
				WebPage.this.onReceivedSslError(view, handler, error);
			}
		});

		// A null or empty url leaves the view blank.
		if(!Utils.isEmptyOrNull(url)){
			webView.loadUrl(url);
		}
		
		webView.setListener(new WebView.OnScrollListener(){
			
			@Override
			public void onScrollUp() {
			}
			
			@Override
			public void onScrollDown() {
			}
			
		});
	}
	private boolean verifyStoragePermission(){
		boolean result=true;
		// Runtime permissions exist only from API 23, so lower versions keep result true. On
		// denial, the method returns false at once while the alert stays up; one button dismisses
		// it and the other opens app settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permission = ActivityCompat.checkSelfPermission(activity,  android.Manifest.permission.READ_EXTERNAL_STORAGE);
			if (permission != PackageManager.PERMISSION_GRANTED) {
				result=false;
				final Alert alert = new Alert(activity);
				alert.setFirstText("您当前没有访问相册的权限");
				alert.addPositive("取消", new Alert.OnClickListener(){
					@Override
					public void onClick(Alert dialog, View view) {
						alert.dismiss();
					}
				});
				alert.addNegative("去授权", new Alert.OnClickListener(){
					@Override
					public void onClick(Alert dialog, View view) {
						alert.dismiss();
						simpleSetting();
					}
				});
				alert.showDialog();
			}
		}
		return result;
	}
	public  void simpleSetting() {
		Intent intent = new Intent();
		try {
			// Needed when the context cannot start an activity in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
			}
			activity.startActivity(intent);
		} catch (Exception e) {
			// Falls back to the general settings screen if the app details screen cannot be
			// started.
			activity.startActivity(new Intent("android.settings.SETTINGS"));
		}

	}
	protected final void selectImage() {  
		// Picks from external image storage, wrapped in a system chooser; the result comes back
		// through onActivityResult with REQ_CHOOSE.
		Intent innerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		innerIntent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);  
		activity.startActivityForResult(wrapperIntent, REQ_CHOOSE);
	} 
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void onSetWebSettings(WebSettings webSettings) {
		// JavaScript is required for the "android" bridge.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.supportMultipleWindows();
		webSettings.setBuiltInZoomControls(true); 
		webSettings.setNeedInitialFocus(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); 
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			// On API 21 and later, HTTP resources inside HTTPS pages are blocked.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
	}

	protected boolean onShouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself. Only the final branch lets
		// it load.
		boolean overrideUrlLoading = true;
		hideBottomUIMenu(activity.getWindow());
		// Checked first, so a URL carrying both "isclose=1" and "t_jumpBrowser=1" closes the page
		// instead of opening a browser.
		if(url.contains("isclose=1")){
			forward();
		} else if (url.startsWith("mqqwpa://")) {
			try {
				// If no app handles the mqqwpa scheme, the exception is logged and the page stays
				// where it was.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(url.contains("t_jumpBrowser=1")){
			// Only the marker text is removed, so a URL ending in "?t_jumpBrowser=1" is opened
			// with a bare trailing "?".
			Uri uri = Uri.parse(url.replace("t_jumpBrowser=1", ""));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}else{
			overrideUrlLoading = false;
		}
		return overrideUrlLoading;
	}
	protected void onReceivedSslError(android.webkit.WebView view,
			SslErrorHandler handler, SslError error) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
		String message = getString("gamesdk_string_ssl_certificate_error");
		// Unlisted error kinds keep the generic certificate message.
		switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				message = getString("gamesdk_string_ssl_notyetvalid");
				break;
			case SslError.SSL_EXPIRED :
				message = getString("gamesdk_string_ssl_expired");
				break;
			case SslError.SSL_IDMISMATCH:
				message = getString("gamesdk_string_ssl_idmismatch");
				break;
			case SslError.SSL_UNTRUSTED:
				message = getString("gamesdk_string_ssl_untrusted");
				break;
		}
		message += getString("gamesdk_string_ssl_error_continue");
		builder.setTitle(getString("gamesdk_string_ssl_certificate_error"));
		builder.setMessage(message);
		// Either button cancels the request, so the page does not continue past a certificate
		// error.
		builder.setPositiveButton(getString("gamesdk_string_confirm"),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		builder.setNegativeButton(getString("gamesdk_string_cancel"),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		builder.create().show();
	}
	/**
	 * Empty hooks for subclasses. onGoBack and onGoForward run just before the WebView navigates.
	 */
	protected void onGoBack() {
		
	}
	
	protected void onGoForward() {
		
	}
	
	protected void onFinish() {
		
	}
	
	@Override
	protected void initView(String resName) {
		// The parent inflates the layout; the lookups below depend on it.
		super.initView(resName);
		webView = (WebView) findViewById("gamesdk_webview");
		webViewGoBack = (RelativeLayout) findViewById("gamesdk_footerbar_goback");
		webViewClose = (RelativeLayout) findViewById("gamesdk_footerbar_close");
		webViewRefresh = (RelativeLayout) findViewById("gamesdk_footerbar_refresh");
		webViewForward = (RelativeLayout) findViewById("gamesdk_footerbar_go_forward");
		navigation_bar = (LinearLayout) findViewById("gamesdk_webview_navigation_bar");
		
		webViewGoBack.setOnClickListener(this);
		webViewClose.setOnClickListener(this);
		webViewForward.setOnClickListener(this);
		webViewRefresh.setOnClickListener(this);
		
		loading = findViewById("gamesdk_loading");
		progress = (ImageView) findViewById("gamesdk_loading_progress");

	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == webViewGoBack) {
			onGoBack();
			webView.goBack();
			hideBottomUIMenu(activity.getWindow());
		} else if (view == webViewRefresh) {
			webView.reload();
			hideBottomUIMenu(activity.getWindow());
		} else if (view == webViewForward) {
			onGoForward();
			webView.goForward();
			hideBottomUIMenu(activity.getWindow());
		} else if (view == webViewClose) {
			// Leaves the page first, then reports 0 to the web callback if one is registered.
			forward();
			doClose();
		}
	}
	
	protected void doClose(){
		// Does nothing when no web callback is registered.
		WebCallBack webCallBack = platform.getWebCallBack();
		if(webCallBack != null){
			webCallBack.callback(0);
		}
	}
	
	@Override
	protected void showLoading() {
		showLoading("");
	}
	
	@Override
	protected void showLoading(int closeTime) {
		// Schedules two hides: one after closeTime, and one after HttpClient.NET_TIMEOUT from
		// showLoading(String). closeLoading only sets GONE, so the second call has no further
		// effect.
		showLoading("");
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				closeLoading();
			}
		}, closeTime);
		
	}
	
	@Override
	protected void showLoading(String text) {
		loading.setVisibility(View.VISIBLE);
		// Rotates about its own centre, one turn per 2000 ms, repeating indefinitely.
		Animation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(2000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(RotateAnimation.INFINITE);
		progress.startAnimation(anim);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				closeLoading();
			}
			
		}, HttpClient.NET_TIMEOUT);
	}
	
	@Override
	protected void closeLoading() {
		loading.setVisibility(View.GONE);
	}
	
	@Override
	public void forward() {
		// A page opened with no previous page finishes the whole activity instead of stepping
		// back.
		if(prevPage == null){
			activity.finish();
		}else{
			super.forward();
		}
	}
	
	/**
	 * Methods annotated with JavascriptInterface are called on a WebView background thread, so
	 * each hands its work to the UI thread.
	 */
	private class JsInterface {

		@JavascriptInterface
		public void onClose() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					forward();
				}
			});
		}

		@JavascriptInterface
		public void onBind(final String result) {
			System.out.println("onBind:" + result);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString("result", result);
					// Passes the page's raw string to the previous page under "result" with the
					// bind result code.
					forward(Constant.RESULTCODE_BIND_PANDA, bundle);
				}
			});
		}
	}
	// Resolves the picked image to a file Uri, or null if no file path is found
	private Uri afterChosePic(Intent data) {
		// A file-scheme Uri is used as is; any other is resolved through the DATA column of its
		// first row. The result is null when there is no row or no path.
		Uri uri = null;
		if (data != null) {
			Uri result = data == null ? null : data.getData();
			if (result != null && result.getScheme().equals("file")) {
				uri = result;
			} else if (result != null) {
				String[] proj = {MediaStore.Images.Media.DATA};
				Cursor cursor =activity.getContentResolver().query(data.getData(), proj, null, null, null);
				if (cursor != null) {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					String img_path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
					cursor.close();
					if (img_path != null) {
						uri = android.net.Uri.fromFile(new File(img_path));  
					}
				} 
			}
		}
		return uri;
	} 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel releases whichever callback is pending, whatever the request code, so the
		// page's file input is freed and the next pick can start.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
			if (mValueCallback != null) {
			    mValueCallback.onReceiveValue(null);
			    mValueCallback = null;
			}
		} else if (requestCode == REQ_CHOOSE && (mUploadMessage != null || mValueCallback != null)) {
			// The single-Uri callback takes priority. The array form gets null instead of an empty
			// array when no path resolves, and both fields are cleared afterwards.
			Uri uri=afterChosePic(data);
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(uri);
			} else if (mValueCallback != null) {
				mValueCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
			}
			mUploadMessage = null;
			mValueCallback=null;
		}
	}
	

}
