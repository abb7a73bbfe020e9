/*
 * Handles a tap on one of four option views in a settings row. The chosen index is stored on the
 * activity and in its preferences, and the row is highlighted again.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.IdRes;

/** 设置选项：行由容器的 tag 决定，选项由 id 决定；保存后重新高亮 */
final class OptionClickListener implements View.OnClickListener {
	static final int[] OPTIONS = { IdRes.option_first, IdRes.option_second,
			IdRes.option_third, IdRes.option_fourth };
	final BookSettingActivity activity;

	OptionClickListener(BookSettingActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		View row = (View) v.getParent();
		int index = 0;
		// v must be one of the four option views. option_third, for example, yields index 2.
		while (OPTIONS[index] != v.getId()) {
			index++;
		}
		String key;
		// A row tagged neither "size" nor "color" is taken as the background row.
		if ("size".equals(row.getTag())) {
			key = "text_size";
			activity.textSizeIndex = index;
			activity.highlightTextSizes(row, OPTIONS, index);
		} else if ("color".equals(row.getTag())) {
			key = "text_color";
			activity.textColorIndex = index;
			activity.highlightTextColors(row, OPTIONS, index);
		} else {
			key = "bg";
			activity.backgroundIndex = index;
			activity.highlightBackgrounds(row, OPTIONS, index);
		}
		// commit writes synchronously under the key text_size, text_color or bg.
		activity.preferences.edit().putInt(key, index).commit();
	}
}
