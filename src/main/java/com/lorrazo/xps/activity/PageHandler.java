/*
 * Main-looper Handler that reacts to any message, ignoring its content: while the reader's active
 * flag is set it dismisses dialog 90003 and calls BookReader.startReading; otherwise the message
 * is dropped.
 */
package com.lorrazo.xps.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** 图书加载完成：关闭等待框并开始阅读，阅读器已离开时不做处理 */
final class PageHandler extends Handler {
	final BookReader reader;

	PageHandler(BookReader reader) {
		// Bound to the main looper, so the dialog and reading start run on the UI thread even when
		// the message is sent from another thread.
		super(Looper.getMainLooper());
		this.reader = reader;
	}

	@Override
	public void handleMessage(Message msg) {
		if (reader.active) {
			reader.dismissDialog(90003);
			BookReader.startReading(reader);
		}
	}
}
