/*
 * Scrolls the reader's text view so that the first line of the current page is at the top, taking
 * that line as pageIndex times linesPerPage.
 */
package com.lorrazo.xps.activity;

import android.text.Layout;

/**
 * 显示 pageIndex 页：把正文滚动到该页在整章排版中的首行。整章的排版保持不变，
 * savePosition 和 findPageForPosition 读取其中的行。
 */
final class PageUpdateTask implements Runnable {
	final BookReader reader;

	PageUpdateTask(BookReader reader) {
		this.reader = reader;
	}

	public void run() {
		Layout layout = reader.textView.getLayout();
		int line = reader.pageIndex * reader.linesPerPage;
		if (layout != null && line >= 0 && line < layout.getLineCount()) {
			reader.textView.scrollTo(0, layout.getLineTop(line));
		}
	}
}
