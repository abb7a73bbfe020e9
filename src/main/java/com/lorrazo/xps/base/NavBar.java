/*
 * Wraps the nav bar view, with its title and right-button text views looked up once in the
 * constructor; the setters change text, background, visibility and the click handler in place.
 */
package com.lorrazo.xps.base;

import android.view.View;
import android.widget.TextView;

import com.lorrazo.xps.IdRes;

/**
 * 屏幕顶部的导航条：标题和右侧按钮
 */
public class NavBar {

	final View view;
	final TextView title;
	final TextView rightButton;

	NavBar(View view) {
		this.view = view;
		title = view.findViewById(IdRes.nav_title);
		rightButton = view.findViewById(IdRes.nav_right);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	/**
	 * The button is made visible only here, so a screen that never calls this keeps the visibility
	 * the layout gives it.
	 */
	public void setRightButton(String text, int icon) {
		rightButton.setText(text);
		rightButton.setBackgroundResource(icon);
		rightButton.setVisibility(View.VISIBLE);
	}

	public void setOnButtonClickListener(View.OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}
}
