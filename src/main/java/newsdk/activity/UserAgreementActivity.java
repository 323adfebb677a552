/*
 * Shows a user agreement page in a WebView and then either reports acceptance back to native code
 * or opens the game's launcher activity. onCreate reads platform/game_config.json to build
 * agreement_url. With an agreeVersion extra, it loads the given agreeUrl directly. Otherwise
 * getUserAgreement asks the server for the current version and compares it with the one stored by
 * setAgreementVersion under files/sdk/agreement. Accept stores the version. Refuse offers to exit
 * the process, and the back key is ignored.
 */
package newsdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import newsdk.easyndk.AndroidNDKHelper;
import com.platform.pi.https.HttpRequest;
import com.platform.pi.https.HttpRequestListener;
import com.platform.pi.https.HttpResult;
import com.platform.sdklib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import newsdk.base.BTLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreementActivity extends Activity implements View.OnClickListener {
	private Button accept, refuse;
	/**
	 * Static, so every instance shares it; it only schedules the delayed close of the loading
	 * dialog.
	 */
	protected static Handler handler = new Handler();
	/**webview html*/
	private WebView webview;
	/**
	 * Stays empty if the config cannot be read; the request URL is then only the query string.
	 */
	public String agreement_url = "";
	private FrameLayout rootView;
	/**
	 * True on the server-check path, where accepting opens the launcher. False when started with
	 * an agreeVersion extra, where accepting sends a native callback instead.
	 */
	private boolean startMainOnAccept = true;
	private String agreeUrl;
	private String user;
	private View dialogView;
	private String agreeVersion;
	private Dialog loddingDialog = null;

	/**
	 * Read from the config; it picks the endpoint path here and the button background in setViews.
	 */
	public String gn = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("user_agreement");
		agreeUrl = getIntent().getStringExtra("agreeUrl");
		agreeVersion = getIntent().getStringExtra("agreeVersion");
		// Any failure here, such as a missing file or key, leaves gn and agreement_url at their
		// empty defaults.
		try (InputStream is = getAssets().open("platform/game_config.json")) {
			byte buff[] = new byte[is.available()];
			is.read(buff);
			JSONObject jo = new JSONObject(new String(buff));
			gn = jo.getString("gn");
			String host = jo.getString("host");
			if (gn.equals("sanguo")) {
				agreement_url = host + "/phone/getagreeversion/getagreeversion";
			} else {
				agreement_url = host + "/phone/helper/getagreeversion";
			}
		} catch (Exception e) {
			BTLog.w("useragreement","unable to open game_config.json file");
			e.printStackTrace();
		}

		setViews();


		// Kept hidden until it is known that the agreement must be shown.
		dialogView.setVisibility(View.GONE);
		// On this path the layout is inflated and bound a second time, so the view fields refer to
		// the new views before the page is loaded.
		if (agreeVersion != null) {
			setContentView("user_agreement");
			setViews();
			webview.loadUrl(agreeUrl);
			showLoddingDialog();
			(((View) accept.getParent())).setVisibility(View.VISIBLE);
			accept.setEnabled(true);
			startMainOnAccept = false;
		} else {
			// If the metadata lookup fails, js stays empty and getUserAgreement sends an empty pl.
			JSONObject js = new JSONObject();
			try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String plfm = appInfo.metaData.getString("pl");
				BTLog.d("useragreement"," pl == "+ plfm);
				js.put("pl",plfm);
			} catch (JSONException | PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			getUserAgreement(js);
		}
	}

	protected void setViews() {

		// Views are looked up by resource name; a name missing from the layout yields id 0 and a
		// null view.
		dialogView=this.findViewById("gamesdk_agreement_dialogview");
		/**外层的FrameLayout*/
		rootView=(FrameLayout)this.findViewById("gamesdk_agreementdialog");
		/**我不同意*/
		refuse = (Button) this.findViewById("gamesdk_agreement_refuse");
		/**我同意*/
		accept = (Button) this.findViewById("gamesdk_agreement_accept");
		/**用户协议内容*/
		webview = (WebView) this.findViewById("gamesdk_agreement_webview");
		/**设置按钮背景色*/

		if(gn.equals("sanguo") || gn.equals("cp") || gn.equals("xsg") || gn.equals("rd")){
			refuse.setBackgroundResource(findDrawableID("gamesdk_selector_btn"));
			accept.setBackgroundResource(findDrawableID("gamesdk_selector_btn"));
		}
		else{
			refuse.setBackgroundResource(R.drawable.gamesdk_shape_delete_button);
			accept.setBackgroundResource(R.drawable.gamesdk_shape_delete_button);
		}
		// Accept stays disabled until a caller decides the agreement page must be shown.
		accept.setEnabled(false);

		Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向


		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		// A landscape screen gets a 400dp-wide box, for example 800px at density 2.0. A portrait
		// screen gets full width, and any other orientation keeps WRAP_CONTENT.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			params.width=dip2px(this,400);

		}else if(ori == Configuration.ORIENTATION_PORTRAIT){
			params.width = LayoutParams.MATCH_PARENT;
		}
		rootView.setLayoutParams(params);

		refuse.setOnClickListener(this);
		accept.setOnClickListener(this);

		// Removes these named JavaScript interfaces from the WebView before any page is loaded.
		webview.removeJavascriptInterface("searchBoxJavaBridge_");
		webview.removeJavascriptInterface("accessibility");
		webview.removeJavascriptInterface("accessibilityTraversal");
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setAllowFileAccess(false);
		onSetWebSettings(webSettings);

		/**
		 * 清除网页访问留下的缓存
		 * 由于内核缓存是全局的因此这个方法不仅仅针对webview
		 */
		webview.clearCache(true);
		//设置webview加载网页监听事件
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Closes the loading dialog as soon as the page finishes, before the timeout
				// posted in showLoddingDialog.
				if (newProgress == 100) {
					closeLoddingDialog();
				}
			}
		});
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return super.shouldOverrideUrlLoading(view, url);
			}


			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void onSetWebSettings(WebSettings settings){
		/**
		 * 设置是否支持JavaScript，为了让页面效果更丰富和友好，一般都会启用JavaScript。
		 */
		settings.setJavaScriptEnabled(true);
		// Together with clearCache, the agreement page is fetched fresh on every load.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// setMixedContentMode only exists from API 21, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}


	}

	/**
	 * Resolves the layout by name through findResID; an unknown name gives id 0.
	 */
	public void setContentView(String resName) {
		super.setContentView(findLayoutID(this, resName));
	}

	public View findViewById(String resName) {
		return super.findViewById(findID(resName));
	}

	/**重写onClick()定义接口方法*/
	@Override
	public void onClick(View view) {
		Intent intent =new Intent();
		// The refuse dialog cannot be dismissed by touch or back; confirming finishes and ends the
		// process, while cancelling only closes the dialog.
		if (view ==refuse) {
			/**实例化-启动-再创建一个AlertDialog对象   */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示").setMessage("是否退出游戏?");
			builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
				/**确认*/
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
					System.exit(0);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				/**取消*/
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setCancelable(false);
			builder.show();
		} else if (view == accept) {
			// The stored version is what getUserAgreement compares against later, so the same
			// version is not shown again.
			saveAgreement(agreeVersion);
			if (!startMainOnAccept) {
				// Sends {"functionName":"getUserAgreement","result":1} through receiveCallBack,
				// then closes without opening the launcher.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("functionName", "getUserAgreement");
					jsonObject.put("result", 1);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
				finish();
			} else {
				startToMain();
			}
		}
	}

	/**
	 * Left empty so back does nothing; only the two buttons leave this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**show loadding Dialog*/
	protected void showLoddingDialog(){
		// Built once and reused on later calls.
		if(loddingDialog==null){
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(findLayoutID(this,"gamesdk_loadding"), null);
			loddingDialog=new Dialog(this,findStyleID(this,"gamesdk_dialog_style"));
			loddingDialog.setContentView(v);
			loddingDialog.setCanceledOnTouchOutside(false);
		}
		loddingDialog.show();
		// Each show also posts an automatic close after HttpClient.NET_TIMEOUT milliseconds, in
		// case the page never reaches 100%.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeLoddingDialog();
			}
		}, HttpClient.NET_TIMEOUT);
	}

	//close loadding Dialog
	protected void closeLoddingDialog(){
		// Does nothing if the dialog was never created.
		if(loddingDialog!=null){
			loddingDialog.cancel();
		}
	}

	/**
	 * getIdentifier gives 0 for an unknown name, and 0 is also returned if it throws.
	 */
	public static int findResID(Context context, String name, String type) {
		int res = 0;
		try {
			res = context.getResources().getIdentifier(name, type,
					context.getPackageName());
		} catch (Exception e) {
			BTLog.i("useragreement","can't find resource");
		}
		return res;
	}

	public static int findLayoutID(Context context, String name) {
		return findResID(context, name, "layout");
	}

	public static int findStyleID(Context context, String name) {
		return findResID(context, name, "style");
	}

	public int findDrawableID(String name){
		return findResID(this,name,"drawable");
	}

	protected int findID(String name){
		return findResID(this,name,"id");
	}

	public void saveAgreement(String version) {
		setAgreementVersion(this.getApplicationContext(), version);
	}

	public static void setAgreementVersion(Context context, String value)  {
		// This writes files/sdk/agreement, replacing its previous content. The sdk directory is
		// only created in getAgreementVersion, so it must exist before this write succeeds.
		File agreeFilePath = new File(context.getFilesDir() + "/sdk/agreement");
		BTLog.d("useragreement", String.valueOf(agreeFilePath));
		try {
			OutputStream os = new FileOutputStream(agreeFilePath);
			os.write(value.getBytes());
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getUserAgreement(JSONObject prms) {
		String pl = prms.optString("pl");
		BTLog.d("useragreement", "getpl:" + pl);
		HttpParams params = new HttpParams();
		params.put("pl", pl);
		params.put("os", "android");
		String url = agreement_url;
		// The query string is appended with '?' or, if agreement_url already has a query, with
		// '&'. For example, ".../phone/helper/getagreeversion" becomes ".../getagreeversion?"
		// followed by the pl and os params.
		url += url.contains("?") ? "&" : "?";
		url += params.toUrlString();

		HttpRequest request = new HttpRequest(new HttpRequestListener() {
			@Override
			public void onResult(HttpResult result) {
				if (result.code == HttpResult.TASK_RESULT_OK) {
					try {
						// The response's "data" field is itself a JSON string holding status,
						// version and agreeUrl.
						String agreeString = new JSONObject(result.obj.toString()).getString("data");
						JSONObject data = new JSONObject(agreeString);
						int status = data.optInt("status");
						agreeVersion = data.optString("version");
						agreeUrl = data.optString("agreeUrl");
						String localAgreeVersion = getAgreementVersion(getApplicationContext());
						BTLog.d("useragreement", "status:" + status + "version:" + agreeVersion);
						// Status 0 or a matching stored version skips the page. For example,
						// stored "3" and server "3" opens the launcher, while server "4" shows the
						// agreement.
						if (status == 0 || agreeVersion.equals(localAgreeVersion)) {
							startToMain();
						} else {
							/**显示协议页面*/
							dialogView.setVisibility(View.VISIBLE);
							webview.loadUrl(agreeUrl);
							showLoddingDialog();
							(((View) accept.getParent())).setVisibility(View.VISIBLE);
							accept.setEnabled(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						startToMain();
					}

				} else {
					startToMain();
				}
			}
		});
		request.execute(url, "", "GET");
	}

	public static String getAgreementVersion(Context context) {
		File agreeFilePath = new File(context.getFilesDir() + "/sdk/agreement");
		BTLog.d("useragreement", String.valueOf(agreeFilePath));
		// When the file is missing, the directory and an empty file are created and "" is
		// returned, so on first run only status 0 or an empty server version can skip the page.
		if (agreeFilePath.exists()) {
			try {
				InputStream is = new FileInputStream(agreeFilePath);
				byte buff[] = new byte[is.available()];
				is.read(buff);
				is.close();
				return new String(buff);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File sdkDir = agreeFilePath.getParentFile();
				if (!sdkDir.exists()) {
					sdkDir.mkdirs();
				}
				agreeFilePath.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public void startToMain(){
		Class clz = null;
		try {
			// The class name comes unchanged from the contents of the launcherclass asset.
			clz = Class.forName(getActivityMsg());
		} catch (ClassNotFoundException e) {
			BTLog.e("useragreement", "activity not found:" +getActivityMsg());
			e.printStackTrace();
		}
		Intent intent=new Intent(this,clz);
		startActivity(intent);
		// Finishing removes the agreement screen from the back stack once the launcher has
		// started.
		dialogView.setVisibility(View.GONE);
		finish();
	}

	private String getActivityMsg(){
		String launcherClassName = null;
		try {
			InputStream is = getAssets().open("platform/launcherclass");
			byte buff[] = new byte[is.available()];
			is.read(buff);
			launcherClassName = new String(buff);
			is.close();
		} catch (Exception e) {
			BTLog.e("useragreement","unable to open launcherclass file");
			e.printStackTrace();
		}

		return launcherClassName;
	}

	public static int dip2px(Context context, float dpValue) {
		Resources resources = context.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		float density = displayMetrics.density;   // 密度比率
		// For example, 400dp at density 1.5 gives 600.5, which truncates to 600px.
		return (int)(dpValue*density+0.5f);       // 0.5 的作用是四舍五入
	}
}
