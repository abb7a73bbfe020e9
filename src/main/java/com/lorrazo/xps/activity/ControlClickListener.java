/*
 * Routes clicks on the reader's control panel to the catalog dialog, the bookmarks, the settings
 * screen or a page flip.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.view.View;

import com.lorrazo.xps.IdRes;

/** 阅读器控制面板上的按钮 */
final class ControlClickListener implements View.OnClickListener {
	final BookReader reader;

	ControlClickListener(BookReader reader) {
		this.reader = reader;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.bt_book_catalog) {
			// The catalog dialog, id 3, opens only after the chapters have loaded.
			if (reader.chapters != null) {
				reader.showDialog(3);
			}
		} else if (id == IdRes.bt_book_add_mark) {
			BookReader.addPosition(reader, false);
		} else if (id == IdRes.bt_book_marks) {
			BookReader.showBookmarks(reader);
		} else if (id == IdRes.bt_book_setting) {
			reader.startActivityForResult(new Intent(reader, BookSettingActivity.class), 1);
		} else {
			// Only bt_book_next flips forward. bt_book_prev and any other view flip back.
			BookReader.flipPage(reader, id == IdRes.bt_book_next);
		}
	}
}
