/*
 * An EditText that shows a ListView in a PopupWindow anchored under itself. The adapter, divider,
 * background and item-click setters all forward to that list. drop and close show and hide the
 * popup and record that state in mShowing, which isShowing reports. mInit is only stored and
 * returned for callers; nothing in the class reads it.
 */
package com.branefen.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.branefen.utils.DensityUtils;

/**
 * 可下拉列表的EditText
 */
public class DropEditText extends EditText {

	private PopupWindow mPopup;// 容器视图
	/**
	 * Built during construction, so setAdapter and the other list setters work before the popup
	 * exists.
	 */
	private ListView mPopView = new DropListView(getContext(), this);// 列表视图
	private boolean mInit;// 是否初始化了
	private boolean mShowing; // 是否正在显示

	public DropEditText(Context context) {
		super(context);
	}

	public DropEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DropEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The popup is created on the first layout; drop called before that point would hit a null
		// field.
		if (mPopup == null) {
			mPopup = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopup.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			// Outside touches combined with the non-null transparent background allow a tap
			// outside the popup to dismiss it.
			mPopup.setOutsideTouchable(true);
		}
	}

	/**
	 * 添加列表数据
	 * 
	 * @param adapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		mPopView.setAdapter(adapter);
	}

	/**
	 * 显示列表项
	 */
	public void drop() {
		mPopup.showAsDropDown(this, 0, 0);
		mShowing = true;
	}

	/**
	 * 关闭列表项
	 */
	public void close() {
		// dismiss is skipped when not marked as showing, and the flag is cleared either way.
		if (mShowing)
			mPopup.dismiss();
		mShowing = false;
	}

	// ------- OnItemClickListener，Divider，Background等 -------

	/**
	 * 设置列表间的分隔线
	 * 
	 * @param drawable
	 */
	public void setDivider(Drawable drawable) {
		mPopView.setDivider(drawable);
		// Divider height is fixed at the pixel value DensityUtils.dp2px returns for 1.0f, whatever
		// drawable is passed.
		mPopView.setDividerHeight(DensityUtils.dp2px(getContext(), 1.0f));
	}

	/**
	 * 设置容器的背景
	 * 
	 * @param resid
	 */
	public void setBackground(int resid) {
		// Overloads View.setBackground by parameter type; it styles the dropdown list, not this
		// EditText.
		mPopView.setBackgroundResource(resid);
	}

	/**
	 * 设置列表项的OnItemClickListener事件
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mPopView.setOnItemClickListener(listener);
	}

	/**
	 * 是否初始化了
	 * 
	 * @param init
	 *            true->初始化 false->未初始化
	 */
	public void setInit(boolean init) {
		// Only stored here; callers decide what initialized means and read it back through isInit.
		this.mInit = init;
	}

	public boolean isInit() {
		return mInit;
	}

	public boolean isShowing() {
		return mShowing;
	}

}
