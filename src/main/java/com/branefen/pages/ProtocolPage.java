/*
 * Shows a dialog-sized page with two web views for the terms and the privacy policy. The player
 * must accept both before continuing, unless the page is in show-only mode, where it is just for
 * reading. start() asks the login server for the current protocol state. From the reply, the page
 * either forwards at once with an agree or error result code, or shows itself and loads both URLs.
 * The enter button saves the server's version under "protocol_version", so a later check against
 * the same version can skip the page.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branefen.callback.LoginCallBack;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.lib.GamePlatform;
import com.branefen.utils.Constant;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;

import org.json.JSONObject;

public class ProtocolPage extends ToolBarPage {
	
	private WebView mWeb1;
	private WebView mWeb2;
	private Button mBtnEnter;
	private LinearLayout mProtocolLeft;
	private LinearLayout mProtocolRight;
	private ImageView mProtocolLeftCheck;
	private ImageView mProtocolRightCheck;
	/**
	 * Read from the "onlyShow" parameter; true means read-only, with no accept checkboxes and no
	 * cancel report on close.
	 */
	private boolean mOnlyShow;
	/**
	 * Version from the server reply; null until the response arrives, and written to preferences
	 * when enter is pressed.
	 */
	private String mProtocolVersion;

	public ProtocolPage(Activity activity, Page prevPage, Bundle param) {
		super(activity, prevPage,param);
	}

	public ProtocolPage(Activity activity, Page prevPage) {
		super(activity, prevPage);
	}

	public ProtocolPage(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		initView("gamesdk_protocol");
		mTxtTitle.setText(findStringID("gamesdk_string_protocol_hint"));
		// Bundle.getBoolean gives false for a missing key, so the page defaults to the accept
		// flow.
		mOnlyShow=getParameter().getBoolean("onlyShow");
		// Show-only mode hides the parent rows of both checkboxes and enables the button, since
		// nothing needs to be ticked.
		if(mOnlyShow){
			mBtnEnter.setText(findStringID("gamesdk_string_got_it"));
			mBtnEnter.setEnabled(true);
			((View)mProtocolLeft.getParent()).setVisibility(View.GONE);
			((View)mProtocolRight.getParent()).setVisibility(View.GONE);
		}else{
			mBtnEnter.setText(findStringID("gamesdk_string_enter_game"));
		}
	}
	
	@Override
	public void start() {
		// The page stays hidden here; show() is called only from the network callback when the
		// protocol must be displayed.
		getProtocol();
	}
	
	@Override
	protected void initView(int resid) {
		super.initView(resid);
		
		mBtnEnter=(Button) findViewById("gamesdk_id_protocol_enter");
		mWeb1=(WebView) findViewById("gamesdk_id_protocol_web1");
		mWeb2=(WebView) findViewById("gamesdk_id_protocol_web2");
		mProtocolLeft=(LinearLayout) findViewById("gamesdk_id_protocol_left");
		mProtocolRight=(LinearLayout) findViewById("gamesdk_id_protocol_right");
		mProtocolLeftCheck=(ImageView) findViewById("gamesdk_id_protocol_left_check");
		mProtocolRightCheck=(ImageView) findViewById("gamesdk_id_protocol_right_check");
		mBtnEnter.setOnClickListener(this);
		mProtocolLeft.setOnClickListener(this);
		mProtocolRight.setOnClickListener(this);
		
		// Hidden after the toolbar setup regardless of prevPage, but a later setPrevPage with a
		// non-null page makes it visible again.
		mBtnPrev.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// Handled before super.onClick so ToolBarPage.onClose and its -2 "cancel" report do not
		// run. The accept flow finishes the activity and reports -3 "pro_cancel", while show-only
		// mode just steps back.
		if(view==mBtnClose){
			if(!mOnlyShow){
				activity.finish();
				LoginCallBack mLoginCallBack = GamePlatform.getInstance().getLoginCallBack();
				if(mLoginCallBack != null){
					mLoginCallBack.callback(-3, "pro_cancel", "", null);
				}
				return;
			}else{
				forward();
				return;
			}
		}
		
		super.onClick(view);
		
		if(view == mBtnEnter){
			// Saved in show-only mode too, so reading the page also records the current version.
			Utils.saveSp(activity, "protocol_version", mProtocolVersion);
			forward(Constant.RESULTCODE_PROTOCOL_AGREE);
		}else if(view == mProtocolLeft){
			mProtocolLeftCheck.setSelected(!mProtocolLeftCheck.isSelected());
			// Recomputed on every toggle, so unticking either box disables the button again.
			mBtnEnter.setEnabled(mProtocolLeftCheck.isSelected() && mProtocolRightCheck.isSelected());
		}else if(view == mProtocolRight){
			mProtocolRightCheck.setSelected(!mProtocolRightCheck.isSelected());
			mBtnEnter.setEnabled(mProtocolLeftCheck.isSelected() && mProtocolRightCheck.isSelected());
		}
	}
	
	private void getProtocol(){
		HttpParams params = new HttpParams();
		// Both are sent empty.
		params.put("version", "");
		params.put("token", "");
		HttpClient.defaultClient().httpGet(activity, Urls.BASE_LOGIN_URL + Urls.user_agree, Utils.generateParams(params),new HttpCallback(){
			@Override
			public void onResponse(int statusCode, String result) {
				try{
					JSONObject json = new JSONObject(result);
					int errornu = json.getInt("errornu");
					// A non-zero errornu shows the server's errordesc text and reports the error
					// result code instead of showing the page.
					if(errornu != 0){
						Utils.showToast(activity, json.getString("errordesc"));
						forward(Constant.RESULTCODE_PROTOCOL_ERROR);
					}else{
						JSONObject data = json.getJSONObject("data");
						int status = data.getInt("status");
						mProtocolVersion=data.getString("version");
						String agreeUrl = data.getString("agreeUrl");
						String privacyUrl = data.getString("privacyUrl");
						// With server version "2" and stored "2", the accept flow forwards at
						// once. Show-only mode still shows the page, because the version test is
						// ANDed with !mOnlyShow. status 0 skips in both modes.
						String localAgreeVersion=Utils.getSp(activity, "protocol_version", "");
						// Skip the page when disabled or the current version was already accepted
						if(status == 0 || (mProtocolVersion.equals(localAgreeVersion) && !mOnlyShow)){
							forward(Constant.RESULTCODE_PROTOCOL_AGREE);
						}else{
							show();
							mWeb1.loadUrl(agreeUrl);
							mWeb2.loadUrl(privacyUrl);
						}
					}
				}catch(Exception e){
					// Any parse failure, such as a missing field or non-JSON body, ends with a
					// generic error toast and the error result code.
					e.printStackTrace();
					Utils.showToast(activity, findStringID("gamesdk_string_error"));
					forward(Constant.RESULTCODE_PROTOCOL_ERROR);
				}
			}
		});
	}

	@Override
	protected float getScaleWidth() {
		// Wider than the toolbar default of 0.68 of screen width.
		return 0.85f; 
	}
	
	@Override
	protected float getScaleHeight() {
		return 0.85f;
	}

}
