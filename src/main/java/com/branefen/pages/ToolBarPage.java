/*
 * Base for pages drawn inside a shared template that has a title, back and close buttons, and a
 * container the subclass fills. onCreate inflates the template, sizes its first child to a
 * fraction of the screen, and binds the toolbar buttons. Subclasses then call initView to add
 * their own layout into that container, so initView needs onCreate to have run first. Back
 * forwards to the previous page; close runs onClose and reports -2 "cancel" to the login callback
 * when one is registered.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branefen.callback.LoginCallBack;
import com.branefen.lib.GamePlatform;

public class ToolBarPage extends Page{
	
	protected LinearLayout mLayoutContainer;
	protected View mBtnPrev;
	protected View mBtnClose;
	protected TextView mTxtTitle;

	public ToolBarPage(Activity activity, Page prevPage, Bundle param) {
		super(activity, prevPage,param);
	}

	public ToolBarPage(Activity activity, Page prevPage) {
		super(activity, prevPage);
	}
	
	public ToolBarPage(Activity activity) {
		super(activity,null);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		rootView = (ViewGroup) inflater.inflate(findLayoutID("gamesdk_template"), null);
		mLayoutContainer = (LinearLayout) findViewById("gamesdk_id_layout_container");
		// Must follow the rootView assignment, because contentLayout reads the template's first
		// child.
		contentLayout();
		mBtnPrev = findViewById("gamesdk_id_template_prev");
		mBtnClose = findViewById("gamesdk_id_template_close");
		mTxtTitle = (TextView) findViewById("gamesdk_id_template_title");
		
		mBtnPrev.setOnClickListener(this);
		mBtnClose.setOnClickListener(this);
		
		// A page opened with no previous page has nothing to go back to; setPrevPage shows the
		// button once one is set.
		if(prevPage == null){
			mBtnPrev.setVisibility(View.GONE);
		}
	}
	
	protected void contentLayout(){
		// The first child's layout params must be FrameLayout params, or the cast below throws
		// ClassCastException.
		View content =  rootView.getChildAt(0);
		int width,height;
		width=getContentWidth();
		height=getContentHeight();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
		params.width=width;
		params.height=height;
		params.gravity=Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Centres horizontally by margin, since gravity is LEFT. For example, screenWidth 1080 at
		// 0.68 gives width 734 and a margin of (1080 - 734) / 2 = 173.
		params.leftMargin = (screenWidth - width) / 2;
		content.setLayoutParams(params);
		rootView.postInvalidate();
	}
	
	@Override
	protected void initView(int resid) {
		View view = inflater.inflate(resid, null);
		// Both default to MATCH_PARENT, so the subclass layout fills the container unless
		// contentLayoutWidth or contentLayoutHeight is overridden.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(contentLayoutWidth(), contentLayoutHeight());
		mLayoutContainer.addView(view, params);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if(view == mBtnPrev){
			forward();
		}else if(view == mBtnClose){
			onClose();
		}
	}
	
	@Override
	protected void onClose() {
		super.onClose();
		LoginCallBack mLoginCallBack = GamePlatform.getInstance().getLoginCallBack();
		if(mLoginCallBack != null){
			// Sent only when a login callback is registered with GamePlatform.
			mLoginCallBack.callback(-2, "cancel", "", null);
		}
	}
	
	@Override
	public void onForward(int code, Bundle param) {
		super.onForward(code, param);
	}
	
	@Override
	public void setPrevPage(Page page) {
		super.setPrevPage(page);
		if(page != null){
			mBtnPrev.setVisibility(View.VISIBLE);
		}
	}
	
	
	protected int getContentWidth(){
		// The int cast truncates, so 1080 * 0.68 = 734.4 becomes 734.
		return (int)(screenWidth*getScaleWidth());
	}
	
	protected int getContentHeight(){
		return (int)(screenHeight*getScaleHeight());
	}
	
	protected float getScaleWidth(){
		return 0.68f;
	}
	
	protected float getScaleHeight(){
		return 0.85f;
	}
	
	protected int contentLayoutWidth(){
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}
	
	protected int contentLayoutHeight(){
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

}
