/*
 * Base data item: an id fixed at construction, plus extension properties that any holder may
 * replace.
 */
package com.lorrazo.info;

import com.lorrazo.xlib.data.JsonPropSet;

/**
 * 数据：标识和扩展属性
 */
public class XPSData {

	/** 扩展属性，未加载时为 null */
	public JsonPropSet extProps = null;
	private final String dataId;

	public XPSData(String dataId) {
		this.dataId = dataId;
	}

	public String getDataId() {
		return dataId;
	}
}
