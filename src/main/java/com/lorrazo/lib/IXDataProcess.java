package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;

/**
 * 由 XPSDataThread 在后台执行的数据处理
 */
public interface IXDataProcess {

	/**
	 * @return true: 已处理; false: 没有可处理的数据
	 */
	boolean processData(XPSData data, XPSDataThread loader) throws XException;

	/** 处理完成后报告给监听器的标识 */
	int getDataProcessFlag(XPSData data);
}
