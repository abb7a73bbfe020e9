/*
 * Cancel listener bound to one BookReader. It clears the reader's active flag and then finishes
 * it.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

/** 取消等待框时关闭阅读器 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final BookReader reader;

	DialogCancelListener(BookReader reader) {
		this.reader = reader;
	}

	public void onCancel(DialogInterface dialog) {
		reader.active = false;
		reader.finish();
	}
}
