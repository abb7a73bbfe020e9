/*
 * Runs one IXDataProcess on a background thread and posts the outcome to the main looper. There
 * the listener gets either the process's flag or an XException.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Looper;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;

/**
 * 在后台为一个数据执行处理，并在主线程把结果报告给监听器
 */
public class XPSDataThread extends Thread {

	private final IXDataProcess process;
	private final XPSData data;
	private final XPSDataListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public XPSDataThread(IXDataProcess process, XPSData data, XPSDataListener listener) {
		this.process = process;
		this.data = data;
		this.listener = listener;
	}

	@Override
	public void run() {
		XException error = null;
		try {
			// A false result is reported as a failure with code 65540. Only XException is caught,
			// so any other exception ends the thread without a callback.
			if (!process.processData(data, this)) {
				error = new XException(65540, "No data processed");
			}
		} catch (XException e) {
			error = e;
		}
		final XException result = error;
		handler.post(new Runnable() {
			public void run() {
				if (result == null) {
					listener.dataDidFinish(process.getDataProcessFlag(data));
				} else {
					listener.dataDidFail(result);
				}
			}
		});
	}
}
