/*
 * Runnable that calls BookReader.relayoutPages on the reader it holds, whenever it is run.
 */
package com.lorrazo.xps.activity;

/** 屏幕方向改变后重新分页 */
final class OrientationChangeTask implements Runnable {
	final BookReader reader;

	OrientationChangeTask(BookReader reader) {
		this.reader = reader;
	}

	public void run() {
		BookReader.relayoutPages(reader);
	}
}
