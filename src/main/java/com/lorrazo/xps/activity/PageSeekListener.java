/*
 * Turns seek bar movement into BookReader.showPage calls, using the bar's progress directly as the
 * zero-based page index; the touch start and stop callbacks do nothing.
 */
package com.lorrazo.xps.activity;

import android.widget.SeekBar;

/** 拖动 SeekBar 显示对应的页 */
final class PageSeekListener implements SeekBar.OnSeekBarChangeListener {
	final BookReader reader;

	PageSeekListener(BookReader reader) {
		this.reader = reader;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set from code with setProgress arrives with fromUser false and is skipped, so
		// it cannot call showPage again.
		if (fromUser) {
			reader.showPage(progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
