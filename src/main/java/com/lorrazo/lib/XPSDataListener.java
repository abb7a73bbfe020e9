/*
 * Receives one data run's outcome: a success id or the failure.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * 数据处理结果的监听器，在主线程调用
 */
public interface XPSDataListener {

	void dataDidFinish(int id);

	void dataDidFail(XException e);
}
