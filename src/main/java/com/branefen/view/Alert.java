/*
 * Wraps a Dialog built from a layout looked up by resource name, with a title, two text lines, a
 * content container and positive, negative and close buttons. Every optional part starts hidden,
 * and each setter or add method reveals its own part. Screen size is measured once into static
 * fields shared by all instances; showDialog uses it to make the window 55% of the screen wide and
 * to centre it. Button clicks go to an Alert.OnClickListener that receives this Alert. Adding both
 * action buttons places them left and right, while a single one is centred.
 */
package com.branefen.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branefen.utils.Utils;

public class Alert {
	private TextView title;
	private TextView txtFirst, txtSecond;
	private Button btnPositive, btnNegative, btnClose;
	private LinearLayout container;
	private Context context;
	private View rootView;
	private Dialog dialog;
	/**
	 * -1 marks "not yet measured"; being static, the first Alert built measures the screen for all
	 * later ones.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;

	public Alert(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(
				Utils.findResID(context, "gamesdk_dialog_alert", "layout"),
				null);

		txtFirst = (TextView) rootView.findViewById(Utils.findResID(context,
				"gamesdk_alert_first_text", "id"));
		txtSecond = (TextView) rootView.findViewById(Utils.findResID(context,
				"gamesdk_alert_second_text", "id"));

		container = (LinearLayout) rootView.findViewById(Utils.findResID(
				context, "gamesdk_alert_content_container", "id"));

		btnPositive = (Button) rootView.findViewById(Utils.findResID(context,
				"gamesdk_alert_positive", "id"));
		btnNegative = (Button) rootView.findViewById(Utils.findResID(context,
				"gamesdk_alert_negative", "id"));
		btnClose = (Button) rootView.findViewById(Utils.findResID(context,
				"gamesdk_alert_close", "id"));
		title = (TextView) rootView.findViewById(Utils.findResID(context,
				"gamesdk_alert_title", "id"));

		// Hidden until a matching set or add method makes each one visible.
		txtFirst.setVisibility(View.GONE);
		txtSecond.setVisibility(View.GONE);
		btnPositive.setVisibility(View.GONE);
		btnNegative.setVisibility(View.GONE);
		btnClose.setVisibility(View.GONE);

		dialog = new Dialog(context, Utils.findResID(context,
				"gamesdk_dialog_style", "style"));
		dialog.setContentView(rootView);
		// Touches outside do not close it; the back key still can unless setCancelable(false) is
		// called.
		dialog.setCanceledOnTouchOutside(false);

		// Measuring runs while screenWidth is still -1, which is only until the first measurement
		// stores a value.
		if (screenWidth == -1 || screenHeight == 1) {
			DisplayMetrics dm = new DisplayMetrics();
			// 获取屏幕宽度
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			d.getMetrics(dm);

			DisplayMetrics dm2 = new DisplayMetrics();
			// getRealMetrics reports the full display including system bars; if it throws an
			// Exception, the getMetrics values from above are used instead.
			try {
				wm.getDefaultDisplay().getRealMetrics(dm2);
				screenHeight = dm2.heightPixels;
				screenWidth = dm2.widthPixels;
			} catch (Exception e) {
				screenHeight = dm.heightPixels;
				screenWidth = dm.widthPixels;
			}
		}

	}

	public void show() {
		dialog.show();
	}

	public void hide() {
		dialog.hide();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setCancelable(boolean flag) {
		dialog.setCancelable(flag);
	}

	/**
	 * Each call appends another view, so repeated calls stack content; setTitleText afterwards
	 * makes the title visible again.
	 */
	public void setContentView(View view) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		container.addView(view, lp);
		hideTitle();
	}

	public void setTitleText(String title) {
		this.title.setVisibility(View.VISIBLE);
		this.title.setText(title);
	}

	public void hideTitle() {
		title.setVisibility(View.GONE);
	}

	public void showTitle() {
		title.setVisibility(View.VISIBLE);
	}

	public void setFirstText(String text) {
		txtFirst.setVisibility(View.VISIBLE);
		txtFirst.setText(text);
	}

	public void setSecondText(String text) {
		txtSecond.setVisibility(View.VISIBLE);
		txtSecond.setText(text);
	}

	public void setClose(boolean isShow) {
		setClose(isShow, null);
	}

	/**
	 * With a null listener the close button dismisses the dialog; with a listener, dismissing is
	 * left to that listener.
	 */
	public void setClose(boolean isShow, final OnClickListener listener) {
		btnClose.setVisibility(isShow ? View.VISIBLE : View.GONE);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(Alert.this, v);
				else
					dismiss();
			}
		});
	}

	/**
	 * Clicking with a null listener does nothing, and the dialog is not dismissed automatically.
	 */
	public void addPositive(String text, final OnClickListener listener) {
		btnPositive.setVisibility(View.VISIBLE);
		btnPositive.setText(text);
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(Alert.this, v);
			}
		});

		// The layout depends on call order: a first button is centred, and adding the second
		// switches both to side-by-side placement.
		if (btnNegative.getVisibility() == View.VISIBLE) {
			layoutOnSide();
		} else {
			layoutOnCenter(btnPositive);
		}
	}

	public void addNegative(String text, final OnClickListener listener) {
		btnNegative.setVisibility(View.VISIBLE);
		btnNegative.setText(text);
		btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(Alert.this, v);
			}
		});

		if (btnPositive.getVisibility() == View.VISIBLE) {
			layoutOnSide();
		} else {
			layoutOnCenter(btnNegative);
		}
	}

	public interface OnClickListener {
		void onClick(Alert dlg, View v);
	}

	/**
	 * Casts to RelativeLayout.LayoutParams, so the buttons' parent must be a RelativeLayout;
	 * margins are zeroed so the button sits exactly centred.
	 */
	private void layoutOnCenter(View v) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		lp.rightMargin = 0;
		lp.leftMargin = 0;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	}

	/**
	 * 平分左侧和右侧
	 */
	private void layoutOnSide() {
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) btnPositive.getLayoutParams();
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) btnNegative.getLayoutParams();
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		// Equalises outer margins using the larger one: left 10 and right 16 become 16 on both
		// sides.
		int margin = Math.max(lp1.leftMargin, lp2.rightMargin);
		lp1.leftMargin = margin;
		lp2.rightMargin = margin;
		btnPositive.setLayoutParams(lp1);
		btnNegative.setLayoutParams(lp2);
	}

	/**
	 * Unlike show, this sizes the window first: with screenWidth 1920 the width is 1056 and x is
	 * (1920-1056)/2 = 432, centring it horizontally.
	 */
	public void showDialog() {
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = (int) (screenWidth * .55f);
		// LEFT gravity makes lp.x an offset from the left edge, while CENTER_VERTICAL centres the
		// window vertically.
		dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lp.x = (screenWidth - lp.width) / 2;
		dialog.getWindow().setAttributes(lp); 
		dialog.show();
	}

}
