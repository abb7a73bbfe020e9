/*
 * Click listener bound to one BookReader. Any click on its view finishes that reader.
 */
package com.lorrazo.xps.activity;

import android.view.View;

/** 导航条右侧按钮关闭阅读器 */
final class NavBarClickListener implements View.OnClickListener {
	final BookReader reader;

	NavBarClickListener(BookReader reader) {
		this.reader = reader;
	}

	public void onClick(View v) {
		reader.finish();
	}
}
